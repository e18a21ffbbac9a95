package com.velvovik.adapters.madex

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import dortanex.tech.core.AdPayload
import dortanex.tech.core.BannerListener
import dortanex.tech.core.DortanexCore
import dortanex.tech.unfiled.AdException
import java.util.concurrent.ConcurrentHashMap

/**
 * A Madex banner (ad type 2); its view is the SDK's BannerView of the placement. Callbacks about
 * another placement are ignored.
 */
internal class BannerAdLoader(
    request: MediationBannerAdRequest
) : MediationAdBase(), MediationBannerAd, MediationAdLoader, BannerListener {

    // Pending load request, cleared once the load has finished
    private var request: MediationBannerAdRequest? = request

    init {
        sourceId = 21
        unitId = request.unitId
        costPerMille = request.floor
        // Replaces any older loader of the same placement, which then skips the SDK destroy.
        latest[unitId] = this
    }

    /**
     * A null payload or placement never matches.
     */
    private fun isOwn(payload: AdPayload?) = payload?.placementName == unitId

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        // Throws when the SDK has no banner view for the placement.
        val view = DortanexCore.getBannerView(unitId) ?: throw IllegalStateException("Madex banner view is released")
        view.layoutParams = request.createAdLayout()
        return view
    }

    /**
     * A new load of the placement answers with the SDK's same banner view, so only the newest
     * loader of the placement destroys the SDK's banner.
     */
    override fun destroy() {
        super.destroy()
        // remove(key, value) removes only while this loader is still the registered one.
        if (latest.remove(unitId, this)) DortanexCore.destroyAd(DortanexCore.BANNER, unitId)
    }

    override fun onBannerLoaded(payload: AdPayload?) {
        if (!isOwn(payload)) return
        val request = request ?: return
        // Cleared first, so only the first load callback of this load reports.
        this.request = null
        request.onSuccess(this)
    }

    override fun onBannerLoadFailed(payload: AdPayload?, error: AdException?) {
        if (!isOwn(payload)) return
        val request = request ?: return
        this.request = null
        request.onFailure(ErrorMapper.toAdError(error))
    }

    /** The mediation reports the banner shown itself when it adds the view. */
    override fun onBannerShown(payload: AdPayload?) {
    }

    override fun onBannerShowFailed(payload: AdPayload?, error: AdException?) {
        // Show failures go to the listener, not to the finished request.
        if (isOwn(payload)) listener?.onAdFailedToShow(this, ErrorMapper.toAdError(error))
    }

    /** Left empty because no dismiss is reported for banners. */
    override fun onBannerClosed(payload: AdPayload?) {
    }

    override fun onBannerImpression(payload: AdPayload?) {
        if (isOwn(payload)) listener?.onAdImpression(this)
    }

    companion object {
        /**
         * Newest loader of each placement, keyed by unit ID.
         */
        private val latest = ConcurrentHashMap<String, BannerAdLoader>()
    }
}
