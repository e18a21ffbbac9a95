package com.velvovik.mediation.core

/** What an adapter returns from loadAd: an ad that loads itself, or a loader. */
interface MediationAdLoader
