package com.cleversolutions.ads

/** Content of the last-page ad, shown after the waterfall; [destinationURL] must not be empty. */
class LastPageAdContent(val destinationURL: String)
