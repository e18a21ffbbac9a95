/*
 * Loads a Yso banner and hands its view to mediation. A successful onLoad immediately calls
 * bannerShow with this object as callback, and only onDisplay resolves the request, keeping the
 * shown view. pendingRequest is cleared on the first outcome, so each request gets at most one
 * result. createView must follow onDisplay, since it returns the stored view.
 */
package com.velvovik.adapters.ysonetwork

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.YNManager
import com.ysocorp.ysonetwork.YsoNetwork
import com.ysocorp.ysonetwork.enums.YNEnumActionError

/**
 * Banner ad implementation for Yso SDK.
 * Implements ActionLoad / ActionDisplay directly instead of going through
 * [YsoInterstitialLoader].
 */
@Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
class YsoBannerLoader(request: MediationBannerAdRequest) : MediationAdBase(),
    MediationBannerAd, MediationAdLoader, YNManager.ActionLoad, YNManager.ActionDisplay {

    private var bannerView: View? = null
    /**
     * Non-null until a success, a load failure or an undisplayed close has been reported for this
     * request.
     */
    private var pendingRequest: MediationBannerAdRequest? = request

    init {
        sourceId = 25
        unitId = request.unitId
        setCostPerMille(request.floor)
        setRevenuePrecision(1)
    }

    /**
     * A failed load reports the mapped error. A successful one starts showing the banner straight
     * away, and the request stays pending until the banner view is displayed.
     */
    override fun onLoad(error: YNEnumActionError) {
        val request = pendingRequest ?: return
        if (error !== YNEnumActionError.None) {
            pendingRequest = null
            request.onFailure(casErrorFromYso(error))
            return
        }

        // Without a UI context this returns with nothing reported here and the request still
        // pending.
        val activity = request.requireUIContext() ?: return
        YsoNetwork.bannerShow(unitId, this, activity)
    }

    override fun onDisplay(view: View) {
        val request = pendingRequest ?: return
        pendingRequest = null
        bannerView = view
        request.forBannerAd().onSuccess(this)
    }

    override fun onClose(displayed: Boolean, rewarded: Boolean) {
        // Before display this fails the pending request; after success it reports a failed show to
        // the listener instead.
        if (!displayed) {
            val request = pendingRequest
            if (request != null) {
                request.onFailure(AdError.NOT_READY)
                pendingRequest = null
                return
            }

            listener?.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun onClick() {
        listener?.onAdClicked(this)
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Throws if onDisplay has not stored a view yet.
        val view = bannerView!!
        view.layoutParams = request.createAdaptiveAdLayout()
        listener.onAdImpression(this)
        return view
    }
}
