/*
 * A single-method listener that receives the AdContentInfo of each ad impression.
 */
package com.velvovik.sdk

fun interface OnAdImpressionListener {
    fun onAdImpression(ad: AdContentInfo)
}
