package com.velvovik.mediation.bidding

import org.json.JSONObject

/**
 * One bid of an OpenRTB response: the raw bid object, its price, markup and currency, and its
 * notice URLs with the auction macros filled in.
 */
class BidResponse(
    bid: JSONObject?,
    val seat: String,
    val bidId: String,
    val currency: String,
    val price: Double,
    val adm: String
) {
    /** The raw bid object. */
    val json: JSONObject? = bid

    /**
     * Null when there is no bid object, or when its crid field is missing or empty.
     */
    val creativeID: String?
        get() = json?.optString("crid")?.takeIf { it.isNotEmpty() }

    /** A bid known only by its price. */
    constructor(price: Double) : this(null, "", "", "USD", price, "")

    /** A bid object whose price is given apart, for a request of the id. */
    constructor(data: JSONObject, priceEncrypted: Double, requestID: String) : this(
        data, "", requestID, "USD", priceEncrypted, data.optString("adm")
    )

    /**
     * Built from nurl with AUCTION_LOSS set to 0. Null when the bid has no nurl.
     */
    fun createWinNoticeUrl(price: Double): String? = noticeUrl("nurl", price, 0)

    /**
     * Built from burl with AUCTION_LOSS set to 0. Null when the bid has no burl.
     */
    fun createBillingUrl(price: Double): String? = noticeUrl("burl", price, 0)

    /**
     * Built from lurl with the reason filled into AUCTION_LOSS.
     */
    fun createLossNoticeUrl(reason: Int, price: Double): String? = noticeUrl("lurl", price, reason)

    /** The markup with the auction macros filled in. */
    fun applyMacros(markup: String, floor: Double, price: Double, extra: String): String {
        // Prices are written with Double.toString, so 1.5 fills in as 1.5 and 2 as 2.0.
        // AUCTION_MIN_TO_WIN takes the floor.
        var result = markup
            .replace("\${AUCTION_PRICE}", price.toString())
            .replace("\${AUCTION_MIN_TO_WIN}", floor.toString())
            .replace("\${AUCTION_ID}", bidId)
            .replace("\${AUCTION_BID_ID}", json?.optString("id") ?: "")
            .replace("\${AUCTION_IMP_ID}", json?.optString("impid") ?: "")
            .replace("\${AUCTION_SEAT_ID}", seat)
            .replace("\${AUCTION_CURRENCY}", currency)
        // The extra text is appended after the replacement, so macros inside it stay as they are.
        if (extra.isNotEmpty()) result += extra
        return result
    }

    private fun noticeUrl(name: String, price: Double, reason: Int): String? {
        // A missing or empty notice field gives null.
        val url = json?.optString(name)?.takeIf { it.isNotEmpty() } ?: return null
        // Notice URLs always get 0.0 for AUCTION_MIN_TO_WIN. AUCTION_LOSS is filled in only here,
        // never in markup.
        return applyMacros(url, 0.0, price, "").replace("\${AUCTION_LOSS}", reason.toString())
    }
}
