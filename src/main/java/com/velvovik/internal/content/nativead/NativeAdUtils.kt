/*
 * Builds a small AdChoices icon view for an ad's casId and sends its clicks to the AdChoices
 * handler in SdkSettings. No icon is created when the casId is null or empty or the drawable
 * cannot be loaded.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.velvovik.internal.services.SdkSettings
import com.velvovik.sdk.android.R

internal object NativeAdUtils {

    fun createAdChoicesIcon(context: Context, casId: String?): ImageView? {
        if (casId.isNullOrEmpty()) return null

        val resources = context.resources
        val logo = ResourcesCompat.getDrawable(resources, R.drawable.cas_ad_choices, context.theme)
            ?: return null

        val dm = resources.displayMetrics
        // Converts 15 dp to pixels, rounded by adding 0.5: density 2.0 gives 30 px, density 1.5
        // gives 23 px.
        val size = (15 * dm.density + 0.5f).toInt()
        val logoView = ImageView(context)
        logoView.scaleType = ImageView.ScaleType.FIT_CENTER
        logoView.setImageDrawable(logo)
        logoView.tag = "ad_choices"
        logoView.setOnClickListener {
            onAdChoicesClicked(casId, it)
        }
        // FrameLayout parameters match a FrameLayout parent directly.
        logoView.layoutParams = FrameLayout.LayoutParams(size, size)
        return logoView
    }

    fun onAdChoicesClicked(casId: String, view: View) {
        SdkSettings.adChoicesHandler.openAdChoices(casId)
    }
}
