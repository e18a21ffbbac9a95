package com.velvovik.internal.mediation

/**
 * Another name for MediationUnitInfo; both are the same type.
 */
internal typealias AdUnitData = MediationUnitInfo
