/*
 * Builds a full-screen translucent popup that shows a native ad's assets below a header holding
 * the host app's icon, the app's name and an arrow. createContentView stacks a dimmed overlay, a
 * vertical card, the header from createHeader and a rounded white panel. The panel holds a
 * CASNativeView bound to the ad. The arrow starts disabled, and the header has no click listener
 * until a task posted on the main thread after BasePopup's delay runs enableDismiss.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize
import kotlin.math.roundToInt

internal class NativeAdInfoPopup(
    activity: Activity,
    adContent: MediationNativeAdContent
) : BasePopup(activity, adContent, 3_000L, android.R.style.Theme_Translucent_NoTitleBar) {

    override fun createContentView(): View {
        val metrics = context.resources.displayMetrics
        val overlay = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // An alpha of 70 out of 255 dims the screen behind the card to roughly 27 percent
            // black.
            setBackgroundColor(Color.argb(70, 0, 0, 0))
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        // The inset is 15 percent of the screen width. At 1080 px wide it is 162 px, so the header
        // is 918 px wide and its 162 px left margin puts it flush with the right edge.
        val sideInset = (metrics.widthPixels * 0.15f).toInt()

        val header = createHeader(metrics).apply {
            layoutParams = LinearLayout.LayoutParams(
                metrics.widthPixels - sideInset,
                WRAP_CONTENT
            ).apply {
                // dp values in this file are rounded by adding 0.5 and truncating; 6 dp at density
                // 3 gives 18.5, so the gap under the header is 18 px.
                setMargins(sideInset, 0, 0, (6 * metrics.density + 0.5f).toInt())
            }
        }
        val panel = FrameLayout(context).apply {
            // Zero height with weight 1 lets the panel take all the vertical space left under the
            // header.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f)
            background = GradientDrawable().apply {
                val cornerRadius = (14 * metrics.density + 0.5f).toInt().toFloat()
                setCornerRadius(cornerRadius)
                setColor(Color.WHITE)
            }
            // Clipping to the outline keeps the ad assets inside the panel's 14 dp rounded
            // corners.
            clipToOutline = true
        }

        val assets = CASNativeView(context).apply {
            // The template size is the screen size converted to dp; for example, 1080 by 2340 px
            // at density 3 gives 360 by 780.
            adTemplateSize = AdSize.getInlineBanner(
                (metrics.widthPixels / metrics.density).roundToInt(),
                (metrics.heightPixels / metrics.density).roundToInt()
            )
            // The ad is bound while the view is being built, before the view is attached to any
            // parent.
            renderer.bind(this, adContent, 0, true)
            // 5 dp; at density 3 this gives 15 px.
            val padding = (5f * metrics.density).roundToInt()
            setPadding(padding, padding, padding, padding)
        }

        panel.addView(assets, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        card.addView(header)
        card.addView(panel)
        overlay.addView(card)
        return overlay
    }

    private fun createHeader(metrics: DisplayMetrics): LinearLayout {
        // cornerRadii takes x and y radii for top-left, top-right, bottom-right and bottom-left,
        // in that order, so only the left corners are rounded; the right edge stays square where
        // the header meets the screen edge.
        val cornerRadius = (18 * metrics.density + 0.5f).toInt().toFloat()
        val headerBackground = GradientDrawable().apply {
            setColor(Color.argb(235, 245, 245, 245))
            cornerRadii = floatArrayOf(
                cornerRadius, cornerRadius,
                0f, 0f,
                0f, 0f,
                cornerRadius, cornerRadius
            )
        }

        val container = LinearLayout(context)
        container.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = headerBackground
            val padding = (10 * metrics.density + 0.5f).toInt()
            setPadding(
                (12 * metrics.density + 0.5f).toInt(),
                padding,
                (4 * metrics.density + 0.5f).toInt(),
                padding
            )
        }

        val applicationInfo = context.applicationInfo
        // If the icon cannot be read, only the icon is left out; the title and the arrow are still
        // added.
        try {
            val appIcon = context.packageManager.getApplicationIcon(applicationInfo)
            val iconView = ImageView(context)
            iconView.setImageDrawable(appIcon)
            val iconSize = (22 * metrics.density + 0.5f).toInt()
            val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
            iconParams.rightMargin = (10 * metrics.density + 0.5f).toInt()
            container.addView(iconView, iconParams)
        } catch (t: Throwable) {
            // The header is shown without the app icon
        }

        // If the label cannot be read, the title is set to an empty string.
        val applicationName = try {
            context.packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (t: Throwable) {
            ""
        }

        val titleView = TextView(context)
        titleView.text = applicationName
        titleView.setTextColor(Color.BLACK)
        titleView.setTextSize(16f)
        titleView.setMaxLines(1)
        // Zero width with weight 1 lets the title fill the space between the icon and the arrow,
        // and maxLines 1 keeps a long name on a single line.
        val titleParams = LinearLayout.LayoutParams(
            0, WRAP_CONTENT, 1f
        )
        container.addView(titleView, titleParams)

        val blueColor = Color.rgb(26, 115, 232)
        val indicator = ImageView(context)
        indicator.setImageResource(R.drawable.cas_ip_ic_arrow_right)
        // SRC_IN tints the arrow's opaque pixels solid blue and keeps its shape.
        indicator.setColorFilter(blueColor, PorterDuff.Mode.SRC_IN)
        indicator.isEnabled = false
        // The arrow keeps a right margin of 10 percent of the screen width, for example 108 px at
        // 1080 px.
        val indicatorInset = (metrics.widthPixels * 0.1f).toInt()
        val iconSize = (26 * metrics.density + 0.5f).toInt()
        val indicatorParams = LinearLayout.LayoutParams(iconSize, iconSize)
        indicatorParams.leftMargin = (8 * metrics.density + 0.5f).toInt()
        indicatorParams.rightMargin = indicatorInset
        container.addView(indicator, indicatorParams)

        // The header becomes clickable only after the delay
        CASHandler.main(delay.toInt()) {
            enableDismiss(indicator, container)
        }
        return container
    }

    private fun enableDismiss(arrowIcon: ImageView, header: LinearLayout) {
        // The posted task can run after the popup has closed, so it checks isShowing before
        // enabling the arrow or the header click.
        if (!isShowing) return
        arrowIcon.isEnabled = true
        header.setOnClickListener(this)
    }
}
