package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize

/**
 * A view that loads and shows banner ads. The banner issue joins it to BannerAdContent, which
 * reads the bannerSize attribute of R.styleable.CASBannerView.
 */
class CASBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    fun getSize(): AdSize = TODO("joined by the banner issue")

}
