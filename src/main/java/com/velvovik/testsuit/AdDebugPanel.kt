/*
 * Reports ad events for one ad type to the developer. Each callback shows a toast, and the last
 * paid ad's network, price and creative go into a text line. An optional checklist dialog shows
 * which lifecycle events have fired. The fullscreen callbacks OR a bit into a shared flag word,
 * and an open dialog is rebuilt on every later nonzero change so its checkmarks track the flags.
 * attachInfoView must run first, because it supplies the context that the toasts, the dialog and
 * saving the info line depend on. It then calls restoreLastInfo, which shows the saved line and
 * decides whether to open the dialog.
 */
package com.velvovik.testsuit

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView

internal class AdDebugPanel(private val adType: AdType) : AdPaidCallback,
    AdViewListener, DialogInterface.OnClickListener {

    /**
     * Set only by attachInfoView; until then it is null and showAdInfo skips saving to
     * preferences.
     */
    private var context: Context? = null
    private var infoView: TextView? = null
    /**
     * Bit 1 is set by enableLifecycle; bits 2 through 0x40 record Shown, Impression, Click,
     * Completed, Closed and Failed, in the order of the dialog items. Zero means there is nothing
     * to show.
     */
    private var eventFlags = 0
    private var lifecycleDialog: AlertDialog? = null

    /**
     * A nonzero value redraws the dialog only when one is already open; the first opening happens
     * in restoreLastInfo. Zero never touches the dialog.
     */
    private fun setEventFlags(value: Int) {
        eventFlags = value
        if (value != 0) {
            lifecycleDialog?.let {
                showLifecycleDialog(context!!)
            }
        }
    }

    fun enableLifecycle(): AdDebugPanel {
        setEventFlags(1)
        return this
    }

    private fun showAdInfo(ad: AdStatusHandler) {
        val text = StringBuilder()
        text.append(ad.network)
        when (ad.priceAccuracy) {
            // Accuracy 0 is a floor price and 1 a bid; any other value prints no price at all.
            0 -> text.append("(floor:$").append(TestSuitUtils.getPriceFormat().format(ad.cpm)).append(")")
            1 -> text.append("(bid:$").append(TestSuitUtils.getPriceFormat().format(ad.cpm)).append(")")
            else -> text.append("(unknown $)")
        }
        ad.creativeIdentifier?.let {
            text.append(" Id:").append(it)
        }
        val textInfo = text.toString()
        // Mode 0 is private storage, and the key pairs with restoreLastInfo, so each ad type keeps
        // its own last line across restarts.
        context?.getSharedPreferences("casTestSuitLastInfo", 0)
            ?.edit()
            ?.putString("ad_" + adType.toFlag(), textInfo)
            ?.apply()

        infoView?.text = textInfo
    }

    private fun showToast(message: String, isLong: Boolean) {
        Log.w("CAS", "[Debugger] $message")
        Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    private fun showLifecycleDialog(context: Context) {
        val items = arrayOf("Shown", "Impression", "Click", "Completed", "Closed", "Failed")
        // Item i reads bit i + 1, so flags of 7 check Shown and Impression and leave the rest
        // unchecked; the enable bit 1 has no item.
        val checkedItems = BooleanArray(items.size) { i ->
            (eventFlags and (1 shl (i + 1))) != 0
        }
        // Closing the previous dialog before building a new one keeps a single dialog on screen as
        // events arrive.
        lifecycleDialog?.dismiss()
        lifecycleDialog = AlertDialog.Builder(context)
            .setTitle("Ads lifecycle")
            .setMultiChoiceItems(items, checkedItems, null)
            .setPositiveButton("OK", this)
            .setNegativeButton("Don't show again", this)
            .show()
    }

    fun restoreLastInfo(context: Context) {
        infoView?.text = context.getSharedPreferences("casTestSuitLastInfo", 0)
            .getString("ad_" + adType.toFlag(), "Not found")

        // The dialog opens only when some flag is set and the user has not chosen to hide it;
        // otherwise the flags are cleared so later events start from zero.
        if (eventFlags == 0 || TestSuitUtils.isLifecycleHidden()) {
            setEventFlags(0)
        } else {
            showLifecycleDialog(context)
        }
    }

    fun attachInfoView(context: Context, infoParent: ViewGroup) {
        this.context = context
        val view = TextView(context)
        infoView = view
        view.gravity = Gravity.CENTER_HORIZONTAL
        view.setTextIsSelectable(true)
        infoParent.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        restoreLastInfo(context)
    }

    override fun onShown(ad: AdStatusHandler) {
        setEventFlags(eventFlags or 2)
        showToast("${adType.name} Ad Shown " + ad.network, false)
    }

    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        setEventFlags(eventFlags or 4)
        showAdInfo(ad)
    }

    override fun onComplete() {
        setEventFlags(eventFlags or 0x10)
        showToast("${adType.name} Ad Completed", false)
    }

    override fun onClicked() {
        setEventFlags(eventFlags or 8)
        showToast("${adType.name} Ad Clicked", false)
    }

    override fun onClosed() {
        setEventFlags(eventFlags or 0x20)
        showToast("${adType.name} Ad Closed", false)
    }

    override fun onShowFailed(message: String) {
        setEventFlags(eventFlags or 0x40)
        showToast("${adType.name} Show failed: $message", true)
    }

    /**
     * Banner callbacks only toast or show info; they never change the lifecycle flags.
     */
    override fun onAdViewLoaded(view: CASBannerView) {
        showToast("AdView Loaded", false)
    }

    override fun onAdViewFailed(view: CASBannerView, error: AdError) {
        showToast("AdView Failed: " + error.message, true)
    }

    override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
        showAdInfo(info)
        showToast("AdView Shown " + info.network, false)
    }

    override fun onAdViewClicked(view: CASBannerView) {
        showToast("AdView Clicked", false)
    }

    /**
     * Either button closes the dialog and clears the flags; only the negative one also hides the
     * dialog for later restores. Clearing the field means later events no longer redraw a dialog
     * until restoreLastInfo opens one.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            TestSuitUtils.setLifecycleHidden(true)
        }
        dialog?.dismiss()
        lifecycleDialog = null
        setEventFlags(0)
    }
}
