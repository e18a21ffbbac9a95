package com.velvovik.internal.content.nativead

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.velvovik.mediation.MediationNativeAdContent

/**
 * A full-screen dialog over the activity about one native ad. Its view comes from
 * createContentView; a click on a view that the popup listens to closes it.
 */
internal abstract class BasePopup(
    activity: Activity,
    @JvmField val adContent: MediationNativeAdContent,
    @JvmField val delay: Long,
    themeRes: Int
) : Dialog(activity, themeRes), View.OnClickListener {

    abstract fun createContentView(): View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, so createContentView runs once per dialog, the first time it is
        // shown.
        setContentView(createContentView())
    }

    /**
     * Any listened view closes the popup, whatever it is.
     */
    override fun onClick(v: View) {
        dismiss()
    }
}
