package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader

/** An ad of the obsolete adapter API; it loads itself. */
abstract class MediationAgent : MediationAdBase(), MediationAdLoader
