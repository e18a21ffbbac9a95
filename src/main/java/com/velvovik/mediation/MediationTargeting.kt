package com.velvovik.mediation

/** Targeting options of the ad requests. */
interface MediationTargeting
