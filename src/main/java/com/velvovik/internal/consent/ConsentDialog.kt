package com.velvovik.internal.consent

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import com.velvovik.sdk.android.R

/**
 * The bundled bottom sheet on cas_design_bottom_sheet_dialog, used when Material's
 * BottomSheetDialog is not in the app. The content sits at the bottom of the coordinator and a tap
 * on touch_outside cancels a cancelable dialog.
 */
class ConsentDialog(activity: Activity) : Dialog(activity) {

    /** Slides the sheet out before dismissing. */
    var dismissWithAnimation = false
    /**
     * Null until initBehavior runs.
     */
    var behavior: Behavior? = null
    private var sheet: View? = null
    private var cancelable = true

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Must run after setContentView. Behavior attaches its touch listener to the sheet on
     * creation, and before that the sheet is null, so no dragging would be set up.
     */
    fun initBehavior() {
        behavior = Behavior()
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        // Kept here for the outside tap and the drag release to read.
        cancelable = flag
    }

    override fun setContentView(layoutResID: Int) {
        // The bundled sheet layout becomes the content view, and the given layout is inflated into
        // its coordinator.
        super.setContentView(R.layout.cas_design_bottom_sheet_dialog)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // A full-screen transparent window, so touch_outside covers everything around the
            // sheet.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val coordinator = requireViewById<FrameLayout>(R.id.coordinator)
        // Inflated against the coordinator without attaching, then added with its own
        // bottom-gravity params.
        val content = layoutInflater.inflate(layoutResID, coordinator, false)
        coordinator.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        )
        sheet = content
        requireViewById<View>(R.id.touch_outside).setOnClickListener {
            if (cancelable && isShowing) cancel()
        }
    }

    override fun dismiss() {
        val view = sheet
        // Animates only when the sheet is laid out (height above 0) and showing; otherwise it
        // dismisses at once.
        if (dismissWithAnimation && view != null && view.height > 0 && isShowing) {
            // Cleared before the slide, so a dismiss during the animation closes at once instead
            // of starting another one.
            dismissWithAnimation = false
            view.animate().translationY(view.height.toFloat())
                .withEndAction { super.dismiss() }
            return
        }
        super.dismiss()
    }

    /**
     * The sheet's behaviour: [isDraggable] lets the user drag the sheet down to cancel it, and
     * [setState] 3 expands it, any other state hides it and dismisses the dialog.
     */
    inner class Behavior {
        var isDraggable = true
        private var downY = 0f

        init {
            sheet?.setOnTouchListener(::onTouch)
        }

        fun setState(state: Int) {
            val view = sheet ?: return
            if (state == 3) {
                // State 3 slides the sheet back to its resting position.
                view.animate().translationY(0f)
            } else {
                dismiss()
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun onTouch(view: View, event: MotionEvent): Boolean {
            if (!isDraggable) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = event.rawY
                // Only downward drags move the sheet; an upward drag is clamped at 0.
                MotionEvent.ACTION_MOVE -> view.translationY = maxOf(0f, event.rawY - downY)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    if (cancelable && view.translationY > view.height / 2f) cancel() else setState(3)
            }
            return true
        }
    }
}
