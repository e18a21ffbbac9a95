package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Holds the media content (image or video) of a native ad. The native issue joins its
 * R.styleable.CASMediaView attributes (maxWidth, maxHeight) and its measuring by [aspectRatio].
 */
class CASMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Scale type given to image content. */
    var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    /** Width to height ratio of the content; 0 when unknown. */
    var aspectRatio: Float = 0f
}
