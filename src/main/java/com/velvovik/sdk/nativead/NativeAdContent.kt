package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/** A loaded native ad: its assets, its information and its impression listener. */
abstract class NativeAdContent {
    abstract val contentInfo: AdContentInfo

    abstract var onImpressionListener: OnAdImpressionListener?

    abstract val isExpired: Boolean

    abstract val headline: String?

    abstract val body: String?

    abstract val callToAction: String?

    abstract val advertiser: String?

    abstract val store: String?

    abstract val price: String?

    abstract val adLabel: String?

    abstract val reviewCount: String?

    abstract val starRating: Double?

    abstract val icon: Drawable?

    abstract val iconUri: Uri?

    abstract val mediaImage: Drawable?

    abstract val mediaImageUri: Uri?

    abstract val mediaContentAspectRatio: Float

    abstract val hasImageContent: Boolean

    abstract val hasVideoContent: Boolean

    /** Releases the ad and unbinds it from its view. */
    abstract fun destroy()
}
