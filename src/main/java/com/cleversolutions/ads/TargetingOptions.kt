package com.cleversolutions.ads

import android.location.Location
import com.velvovik.mediation.MediationTargeting

/** What the app tells about its user for ad targeting (CAS.targetingOptions). */
class TargetingOptions : MediationTargeting {
    var userID: String? = null

    /** 0 when unknown. */
    var age: Int = 0

    /** 0 unknown, 1 male, 2 female. */
    var gender: Int = 0

    var location: Location? = null

    /**
     * Null and an empty set are separate values here.
     */
    var keywords: Set<String>? = null

    /**
     * When set, AppLovin native loaders pass it on as the content_url extra.
     */
    var contentUrl: String? = null
}
