/*
 * Callbacks a banner view sends its listener: loaded, failed with an AdError, presented with
 * impression info, clicked.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

/** Events of a [CASBannerView]. */
interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)

    fun onAdViewFailed(view: CASBannerView, error: AdError)

    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler)

    fun onAdViewClicked(view: CASBannerView)
}
