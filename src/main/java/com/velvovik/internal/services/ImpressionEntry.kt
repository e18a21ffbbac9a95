package com.velvovik.internal.services

import com.velvovik.mediation.core.MediationAd

/** A loaded ad kept by the impression store until it is shown or expires. */
internal class ImpressionEntry(
    @JvmField val ad: MediationAd,
    @JvmField val expiresAt: Long
)
