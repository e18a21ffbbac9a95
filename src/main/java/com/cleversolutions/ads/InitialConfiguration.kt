package com.cleversolutions.ads

/**
 * The result of a manager's initialization, given to [InitializationListener]. [error] is null on
 * success; [errorCode] is 0 on success and otherwise an [AdError] code (10 for a configuration
 * error).
 */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean,
    val errorCode: Int
)
