package com.velvovik.mediation

/** The parsed settings of an ad unit. */
class MediationSettings(val values: Map<String, Any?>)
