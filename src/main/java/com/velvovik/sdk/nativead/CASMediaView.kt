package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.sdk.android.R

/**
 * Holds the media content (image or video) of a native ad. Its height follows the width by
 * [aspectRatio], within the maxWidth and maxHeight of R.styleable.CASMediaView.
 */
class CASMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Scale type given to image content. */
    var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    /** Width to height ratio of the content; 0 when unknown. */
    var aspectRatio: Float = 0f
        set(value) {
            field = value
            requestLayout()
        }

    private var maxWidth = 0
    private var maxHeight = 0

    init {
        val values = context.obtainStyledAttributes(attrs, R.styleable.CASMediaView)
        maxWidth = values.getDimensionPixelSize(R.styleable.CASMediaView_maxWidth, 0)
        maxHeight = values.getDimensionPixelSize(R.styleable.CASMediaView_maxHeight, 0)
        values.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        if (maxWidth in 1 until width) width = maxWidth
        if (aspectRatio <= 0f || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // e.g. 320 px wide at 16:9 gives 180 px; a lower maxHeight narrows the width to keep the ratio.
        var height = (width / aspectRatio).toInt()
        if (maxHeight in 1 until height) {
            height = maxHeight
            width = (height * aspectRatio).toInt()
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }
}
