/*
 * Runs a signal-based bid against an HTTP endpoint. requestBid resets state and gets signal data
 * either from cache or from the adapter; onSignalAdSuccess then posts fetchBid to the IO thread,
 * which posts the subclass's JSON and hands the reply to handleResponse. A valid reply stores the
 * BidResponse, sets the request floor to the bid price, puts the ad markup on the request, sets a
 * five-minute expiry and finishes the load. After the auction, loadAdContent sends win and billing
 * notices and loads the markup, or noticeLoss sends a loss notice. Both end in destroyAd, which
 * clears the bid state on this unit and on the request.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.logChunked
import com.velvovik.internal.noBidReason
import com.velvovik.internal.parseBidResponse
import com.velvovik.internal.bidding.source.YandexBidRequest
import com.velvovik.internal.content.AdFetchError
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.AdUnitData
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal abstract class BidSignalAd(
    data: AdUnitData,
    request: ContentAdRequest,
    @JvmField val endpoint: String
) : BidAdBase(data, request), MediationAdSignalCallback {

    /**
     * Set by requestBid, passed to parseBidResponse and sent as cas_bid_auction_id on a win;
     * cleared by destroyAd.
     */
    @JvmField
    var auctionId: String = ""

    /**
     * Kept between bids so cache_signals can reuse it; an empty value means nothing is cached.
     */
    @JvmField
    var signalData: String = ""

    @JvmField
    var bidResponse: BidResponse? = null

    /**
     * Fixed at 1, and the setter below ignores new values; setCreativeId is ignored too, since the
     * creative id is read from bidResponse.
     */
    final override fun getRevenuePrecision(): Int = 1

    override fun getCreativeId(): String? = bidResponse?.creativeID

    final override fun setRevenuePrecision(precision: Int) {
        // Ignore
    }

    override fun setCreativeId(creativeId: String?) {
        // Ignore
    }

    /**
     * True only when an adapter is attached and its config sets bid_track above 0; gates the
     * tracking tasks created in requestBid, onAdLoadSuccess, loadAdContent and noticeLoss.
     */
    fun isBidTrackEnabled(): Boolean {
        val adapter = request.adapter
        return adapter != null && adapter.config.getIntParameter("bid_track", 0) > 0
    }

    /**
     * Expired when there is no markup, when no expiry is set (0), or once the expiry time has
     * passed.
     */
    final override fun isExpired(): Boolean = getBidResponse() == null
            || expireTime == 0L || expireTime < System.currentTimeMillis()

    /**
     * Clears the bid on both this unit and the shared request, including the request floor, before
     * the base clean-up.
     */
    final override fun destroyAd() {
        expireTime = 0
        auctionId = ""
        signalData = ""
        bidResponse = null
        request.bidResponse = null
        request.floor = 0.0
        super.destroyAd()
    }

    /**
     * A shown ad or one without markup is never cached. An expiry of 0 counts as still valid here.
     * A passed expiry notifies the listener, then sends a loss notice with reason 2, and
     * noticeLoss also destroys the bid.
     */
    final override fun isAdCached(): Boolean {
        if (getBidResponse() == null || isAdShown()) {
            return false
        }
        val expire = expireTime == 0L || expireTime > System.currentTimeMillis()
        if (!expire) {
            try {
                getListener()?.onAdExpired(this)
            } catch (e: Throwable) {
                debug("Expire ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            noticeLoss(2, 0.0, 33)
            return false
        }
        return true
    }

    /**
     * Only error code 0 can be replaced by empty signals. When empty_signals equals 1 (it defaults
     * to 1 for source ids 15 and 25 and to 0 otherwise), the bid goes ahead with an empty signal
     * string. Every other case fails the load.
     */
    final override fun onSignalAdFailure(error: AdError) {
        if (error.code == 0) {
            val settings = data.source.settings()
            val defSignals = when (data.source.id) {
                15, 25 -> 1
                else -> 0
            }
            if (settings.getIntParameter("empty_signals", defSignals) == 1) {
                debug("Apply empty signal data", Log.VERBOSE)
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    /**
     * Makes this unit the request's load callback and stamps the start time before posting
     * fetchBid, so the request's elapsedTime later counts from here.
     */
    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        request.run {
            setLoadCallback(this@BidSignalAd)
            timestamp = System.currentTimeMillis()
            CASHandler.postIO { fetchBid(this@BidSignalAd) }
        }
    }

    /**
     * When bid_track is on, sends a tracking task that carries the request latency. After the base
     * success handling, the ad reference is dropped.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (isBidTrackEnabled()) {
            MainAdFactory.createTask(18, this.request.casId)?.apply {
                attachRequest(this@BidSignalAd.request)
                val latency = this@BidSignalAd.request.elapsedTime
                writer.name("latency")
                writer.value(latency)
                CASHandler.work(this)
            }
        }
        super.onAdLoadSuccess(request, ad)
        this.ad = null
    }

    /**
     * Called for a winning bid with the clearing price and the network that set it.
     */
    override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        // Only a higher price replaces the stored clearing price and its network.
        if (this.price < price) {
            this.price = price
            this.priceSourceId = networkId
        }
        status = 10
        // With no usable clearing price, this falls back to 80% of the request floor, e.g. a floor
        // of 2.00 yields 1.60.
        if (this.price < 0.0001) {
            this.price = this.request.floor * 0.8
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            val format = SdkSettings.priceFormat
            val floor = "$" + format.format(this.request.floor)
            val clearing = "$" + format.format(this.price)
            val source = MediationSdkFactory.getNetwork(this.priceSourceId).name
            debug("Won notice $floor, clearing price $clearing from $source", Log.DEBUG)
        }
        // Win and billing URLs are built with the final price. The win notice is sent at once,
        // while the billing request is not run here; it is stored on the content request as
        // cas_bid_bill.
        val bid = bidResponse
        if (bid != null) {
            bid.createWinNoticeUrl(this.price)?.let {
                TrackingRequest(newRequestBuilder(it), this).run()
            }
            bid.createBillingUrl(this.price)?.let {
                debug("Create billing url: $it", Log.VERBOSE)
                request.setParameter("cas_bid_bill", TrackingRequest(newRequestBuilder(it), this, 2000))
            }
            request.setParameter("cas_bid_crid", getCreativeId())
            val markup = getBidResponse()
            // Replaces the markup with a copy whose macros are filled with the floor and the
            // clearing price.
            if (markup != null) {
                (request as ContentAdRequest).bidResponse =
                    bid.applyMacros(markup, this.request.floor, this.price, "")
            }
        }
        request.setParameter("cas_bid_auction_id", auctionId)
        if (isBidTrackEnabled()) {
            MainAdFactory.createTask(19, this.request.casId)?.apply {
                attachRequest(this@BidSignalAd.request)
                CASHandler.work(this)
            }
        }
        // Binds this unit's data to the content request and restarts its timeout from load_timeout
        // seconds before loading; the default of 50 gives 50000 ms.
        val contentRequest = request as ContentAdRequest
        contentRequest.unit = data
        val timeout = data.source.settings().getIntParameter("load_timeout", 50) * 1000
        contentRequest.cancelJob()
        CASHandler.post(timeout, contentRequest)
        request.loadAdContent()
        // Bid state is cleared only after the content request has taken the markup.
        destroyAd()
    }

    /**
     * Runs on the IO thread; any failure, including one while building the JSON, ends in
     * handleError.
     */
    private fun fetchBid(bidAd: BidSignalAd) {
        try {
            bidAd.debug("Fetch bid", Log.DEBUG)
            val json = bidAd.buildBidJson()
            val builder = bidAd.newRequestBuilder(bidAd.endpoint)
            HttpRequests.postJson(builder, json, bidAd.isGzipEnabled())
            bidAd.handleResponse(HttpRequests.execute(builder, bidAd))
        } catch (e: Throwable) {
            bidAd.handleError(e)
        }
    }

    @Throws(JSONException::class)
    abstract fun buildBidJson(): String

    /**
     * Bid floor from the adapter config in cents, otherwise from the request floor.
     */
    fun getBidFloor(): Double {
        val adapter = request.adapter
        if (adapter != null) {
            val configFloor = adapter.config.getIntParameter("bid_floor", -1)
            if (configFloor >= 0) {
                return configFloor / 100.0
            }
        }
        val requestFloor = request.floor
        var result = 0.01
        if (requestFloor > 0.01) {
            result = Math.floor(requestFloor * 100.0) / 100.0
        } else if (SdkSettings.isTestMode) {
            result = 0.0
        }
        return result
    }

    /**
     * Request bodies are gzipped for every bidder except YandexBidRequest.
     */
    open fun isGzipEnabled(): Boolean = this !is YandexBidRequest

    /**
     * Resets the previous result and fails at once with code 10 when no endpoint is configured.
     */
    final override fun requestBid(mainRequest: ContentAdRequest, auctionId: String, floor: Double) {
        error = null
        bidResponse = null
        status = 10
        if (endpoint.isEmpty()) {
            onAdLoadFailure(request, AdError(10, "Endpoint not set"))
            return
        }
        request.floor = floor
        this.auctionId = auctionId
        request.onRequestReady(mainRequest)

        if (isBidTrackEnabled()) {
            MainAdFactory.createTask(17, this.request.casId)?.apply {
                attachRequest(this@BidSignalAd.request)
                CASHandler.work(this)
            }
        }

        // Cached signals are reused only when cache_signals is 1. Otherwise they are cleared, and
        // the adapter is initialized to deliver fresh ones through the signal callback.
        if (signalData.isNotEmpty() && data.source.settings()
                .getIntParameter("cache_signals", 0) == 1
        ) {
            debug("Apply signal data from cache", Log.VERBOSE)
            onSignalAdSuccess(signalData)
        } else {
            signalData = ""
            request.run {
                setSignalCallback(this@BidSignalAd)
                initAdapter()
            }
        }
    }

    /**
     * Bid, tracking, win and loss requests are all built here, so they carry the same identifying
     * headers. The device user agent and country code are added only when known.
     */
    open fun newRequestBuilder(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
            .header("User-Agent", "CAS/4.5 (+https://sdk.example/mediation)")

        SdkSettings.deviceInfo.userAgent?.let {
            builder.addHeader("X-Device-User-Agent", it)
        }
        SdkSettings.geoInfo.countryCode?.let {
            builder.addHeader("X-Country-Code", it)
        }
        return builder
    }

    /** Signal data that the bidder returns with its bid, kept for the next request. */
    open fun extractSignalData(bid: BidResponse): String? = null

    /**
     * Empty markup is treated as absent, so handleResponse fails the bid with code 7.
     */
    open fun getAdMarkup(bid: BidResponse): String? {
        val adm = bid.adm
        if (adm.isEmpty()) {
            return null
        }
        return adm
    }

    /**
     * By default ignores the raw body and uses the bid's adm.
     */
    open fun getAdMarkupForBody(bid: BidResponse, body: String): String? {
        return getAdMarkup(bid)
    }

    /**
     * Connectivity and timeout failures become NO_CONNECTION. SSL and routing failures become code
     * 0 with the exception's class name, and other IO errors become code 0 with their text.
     * Anything else becomes an AdFetchError.
     */
    fun handleError(error: Throwable) {
        if (SdkSettings.isDebugEnabled && error is IOException) {
            debug("(D) Network error ${Log.getStackTraceString(error)}", Log.DEBUG)
        }
        val e = when (error) {
            // No access to the network
            is UnknownHostException,
            is ConnectException,
            is ConnectionShutdownException,
            is InterruptedIOException,
            is TimeoutException -> AdError.NO_CONNECTION
            // SSL issue or problem establishing connection with server
            is SSLException,
            is NoRouteToHostException -> AdError(0, error.javaClass.simpleName)
            is IOException -> AdError(0, "$error")
            // Other error
            else -> AdFetchError("Fetch bid failed", error)
        }
        request.onFailure(e)
    }

    /**
     * Reads the body first, then checks in order. A 204 is no fill. Other non-200 codes fail with
     * 10 for 4xx and 0 otherwise, e.g. 404 gives 10 and 503 gives 0. An empty body is also no
     * fill.
     */
    open fun handleResponse(response: Response) {
        try {
            val body = HttpRequests.readBody(response)
            if (response.code == 204) {
                // No fill
                request.onFailure(AdError.NO_FILL)
                return
            }
            if (response.code != 200) {
                var code = if (response.code < 400 || response.code >= 500) {
                    0
                } else 10
                request.onFailure(AdError(code, "Invalid Bid request ${response.code} $body"))
                return
            }
            if (body.isNullOrEmpty()) {
                debug("Bid Response with empty json body", Log.VERBOSE)
                request.onFailure(AdError.NO_FILL)
                return
            }

            logChunked("Response", body)
            // A body that is not a JSON object throws, and the catch routes that to handleError.
            val parsedResponse = JSONTokener(body).nextValue() as JSONObject
            val response = parsedResponse.parseBidResponse(auctionId)
            // When no bid can be parsed, the load fails with the reason read from the response.
            if (response == null) {
                request.onFailure(
                    AdError(
                        0,
                        parsedResponse.noBidReason()
                    )
                )
                return
            }

            bidResponse = response
            extractSignalData(response)?.let { signalData = it }

            // The bid price becomes the request floor, which loadAdContent later uses for macros
            // and for the fallback win price.
            request.floor = response.price
            // A price under 0.001 fails as a missing price, except in test mode, where the floor
            // is set to 1.0 instead.
            if (response.price < 0.001) {
                if (SdkSettings.isTestMode) {
                    // Mock test mode Price
                    request.floor = 1.0
                } else {
                    failBid(9)
                    return
                }
            }

            request.bidResponse = getAdMarkupForBody(response, body)

            if (getBidResponse().isNullOrEmpty()) {
                failBid(7)
                return
            }
            // An empty currency is accepted; any value other than USD fails with code 10.
            if (response.currency.isNotEmpty() && response.currency != "USD") {
                failBid(10)
                return
            }

            // The bid stays valid for five minutes, that is 300000 ms from now.
            expireTime = System.currentTimeMillis() + (5 * 60 * 1000)
            request.finishLoad(this, null)
        } catch (e: Throwable) {
            handleError(e)
        }
    }

    /**
     * Does nothing without a bid and leaves a shown ad alone. Otherwise it sends the loss notice
     * with the reason and the winning price, then destroys the bid.
     */
    override fun noticeLoss(reason: Int, price: Double, winner: Int) {
        val bid = bidResponse ?: return
        if (isAdShown()) {
            debug("Operation Notice Loss not applied", Log.DEBUG)
            return
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            val source = MediationSdkFactory.getNetwork(winner).name
            val lost = SdkSettings.priceFormat.format(price)
            debug("Loss notice reason $reason, won $source:\$$lost", Log.DEBUG)
        }
        bid.createLossNoticeUrl(reason, price)?.let {
            TrackingRequest(newRequestBuilder(it), this).run()
        }

        if (isBidTrackEnabled()) {
            MainAdFactory.createTask(20, request.casId)?.apply {
                attachRequest(this@BidSignalAd.request)
                CASHandler.work(this)
            }
        }
        destroyAd()
    }
}
