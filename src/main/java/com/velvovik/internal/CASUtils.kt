/*
 * Small helpers used across the SDK cover class lookup by name, JSON parsing for string arrays,
 * bid responses and no-bid reasons, and AdSize to pixel layout params. They also cover view and
 * window tweaks, chunked verbose logging and event dispatch. Several helpers run their work inside
 * SdkSettings.debugError with a message naming the step. Size helpers convert dp to px by
 * multiplying by display density and adding 0.5 before truncating.
 */
@file:JvmName("CASUtils")

package com.velvovik.internal

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdSize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Deprecated("This function was a bug and will be removed soon.")
@Suppress("NOTHING_TO_INLINE")
inline fun DebugUnit.print(level: Int, message: String) {
    debug(message, level)
}

/**
 * Any Throwable, not only a missing class, yields null, and Class.forName also initializes the
 * class it finds.
 */
fun findClassOrNull(name: String): Class<*>? = try {
    Class.forName(name)
} catch (ignored: Throwable) {
    null
}

/**
 * Returns null when the key is absent or its value is not a JSONArray.
 */
fun JSONObject.optStringArray(name: String): Array<String>? = (opt(name) as? JSONArray)?.run {
    SdkSettings.debugError("Opt Array failed for name $name") {
        Array(length()) { i -> getString(i) }
    }
}

fun AdSize.toLayoutParams(context: Context): ViewGroup.LayoutParams {
    val metrics = context.resources.displayMetrics
    // Heights of 250dp and more are limited to the medium rectangle height
    val heightDp = if (height < 250) height else AdSize.MEDIUM_RECTANGLE.height
    val density = metrics.density
    // Heights under 250dp are kept as is; for example 320x50 at density 2.75 gives 880.5 truncated
    // to 880 px wide and 138 px high.
    return ViewGroup.LayoutParams(
        (width * density + 0.5f).toInt(),
        (heightDp * density + 0.5f).toInt()
    )
}

/**
 * Fills the parent width; the height comes from the adaptive size.
 */
fun AdSize.toAdaptiveLayoutParams(context: Context): ViewGroup.LayoutParams {
    val density = context.resources.displayMetrics.density
    return ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        (height * density + 0.5f).toInt()
    )
}

fun AdSize.presetLayoutParams(context: Context, preset: Int): ViewGroup.LayoutParams {
    val metrics = context.resources.displayMetrics
    // Presets 0, 1 and 2 pick fixed sizes, and any other value keeps the receiver's own size.
    val size = when (preset) {
        0 -> AdSize.BANNER
        1 -> AdSize.LEADERBOARD
        2 -> AdSize.MEDIUM_RECTANGLE
        else -> this
    }
    return ViewGroup.LayoutParams(
        (size.width * metrics.density + 0.5f).toInt(),
        (size.height * metrics.density + 0.5f).toInt()
    )
}

@Throws(JSONException::class)
fun JSONObject.parseBidResponse(auctionId: String): BidResponse? {
    val root = this
    // An empty object or one without seatbid gives null.
    if (root.length() == 0) return null
    val seatBids = root.optJSONArray("seatbid") ?: return null
    var seat: String
    var bid: JSONObject
    for (i in 0 until seatBids.length()) {
        val seatbid = seatBids.getJSONObject(i)
        seat = seatbid.optString("seat")
        val bidArray = seatbid.optJSONArray("bid") ?: continue
        // A bid array holding one entry is taken whatever its impid; otherwise impid must equal
        // auctionId, and the first such bid in seatbid order wins.
        for (bidPos in 0 until bidArray.length()) {
            bid = bidArray.getJSONObject(bidPos)
            // Skip if not matched ID or Has Empty Value
            if (bid.length() != 0 && (bidArray.length() == 1 || bid.optString("impid") == auctionId)) {
                // A missing cur defaults to USD and a missing price to 0.0.
                return BidResponse(bid,
                    seat,
                    root.optString("bidid"),
                    root.optString("cur", "USD"),
                    bid.optDouble("price", .0),
                    bid.optString("adm"))
            }
        }
    }
    return null
}

/**
 * The key is the length plus the lowercased last char, e.g. "Abc" gives "3c".
 */
fun String.lengthAndLastCharKey() = if (isEmpty()) "" else (length.toString() + last().lowercaseChar())

fun JSONObject.noBidReason(): String {
    // A missing or unlisted nbr, including the 0 that optInt returns for a missing key, gives "No
    // bid".
    return when (optInt("nbr")) {
        1 -> "Technical Error"
        2 -> "Invalid Request"
        3 -> "Known Web Spider"
        4 -> "Suspected Non-Human Traffic"
        5 -> "Cloud, Data center, or Proxy IP"
        6 -> "Unsupported Device"
        7 -> "Blocked Publisher or Site"
        8 -> "Unmatched User"
        9 -> "Daily Reader Cap Met"
        10 -> "Daily Domain Cap Met"
        else -> "No bid"
    }
}

fun View.removeFromParent() {
    SdkSettings.debugError("Remove View from parent failed") {
        (parent as? ViewGroup)?.removeView(this)
    }
}

fun Window?.hideSystemBars() {
    SdkSettings.debugError("Hide System bars failed") {
        val window = this!!
        WindowCompat.getInsetsController(window, window.decorView)?.also {
            // The bars stay hidden but can be revealed briefly by a swipe.
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}

private const val chunkSize = 3000
fun DebugUnit.logChunked(name: String, body: String) {
    // Skips all work unless dev logs are enabled and the body is non-empty.
    if (!MediationAdFactory.isDevLogsEnabled || body.isEmpty()) return
    // A 7000-char body logs as three lines of 3000, 3000 and 1000 chars.
    body.chunked(chunkSize).forEach {
        debug("(D) $name: $it", Log.VERBOSE)
    }
}

/** Dispatch safe and remove all events. */
inline fun CASEvent<*>.dispatchAndClear() {
    // Root is captured before clear(), so the old chain is still walked after the event is
    // emptied.
    var event: CASEvent.Node? = root
    clear()
    while (event != null) {
        // next is read before the node runs, and a failing runnable or failed cast is logged
        // without stopping the loop.
        val next = event.next
        try {
            (event.value as Runnable).run()
        } catch (x: Throwable) {
            Log.e("CAS", "From event", x)
        }
        event = next
    }
}
