/*
 * Creates the UMP-backed consent platform and, through reflection, a Material bottom-sheet dialog
 * holding the consent layout. Because only reflection is used, the Material library is needed only
 * when createBottomSheetDialog runs, and if it is absent, Class.forName throws
 * ClassNotFoundException to the caller.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R

object ConsentPlatformFactory {

    fun createPlatform(context: Context): ConsentControllerBase {
        return UmpConsentPlatform(context)
    }

    @Suppress("DEPRECATION")
    fun createBottomSheetDialog(activity: Activity): Dialog {
        val bottomSheetClass =
            Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
        val constructor = bottomSheetClass.getConstructor(Context::class.java)
        val dialog = constructor.newInstance(activity) as Dialog
        // The dialog cannot be cancelled, and dragging is disabled below, so the user cannot
        // dismiss it with back, an outside tap or a swipe.
        bottomSheetClass.getMethod("setCancelable", Boolean::class.javaPrimitiveType)
            .invoke(dialog, false)
        bottomSheetClass.getMethod("setDismissWithAnimation", Boolean::class.javaPrimitiveType)
            .invoke(dialog, true)
        bottomSheetClass.getMethod("setContentView", Int::class.javaPrimitiveType)
            .invoke(dialog, R.layout.cas_consent_layout)

        // The behavior is reached through the getBehavior getter, and its class is resolved from
        // the returned instance.
        val behavior = bottomSheetClass.getMethod("getBehavior").invoke(dialog)
        val behaviorClass = behavior.javaClass
        behaviorClass.getMethod("setDraggable", Boolean::class.javaPrimitiveType)
            .invoke(behavior, false)
        behaviorClass.getMethod("setState", Int::class.javaPrimitiveType).invoke(behavior, 3)
        return dialog
    }
}
