/*
 * A square action button whose progress fills its background. setProgress clamps the percent to
 * 0..100 and sets the level of the clip layer inside the button's layered background. The button's
 * background must be a LayerDrawable holding a ClipDrawable under progress_layer, or the casts
 * throw.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

import dortanex.tech.dsp.R;

public class SquareActionButton extends ActionButton
{
    public SquareActionButton(Context context)
    {
        super(context);
    }

    public SquareActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void inflateLayout(Context context, AttributeSet attrs)
    {
        LayoutInflater.from(context).inflate(R.layout.square_action_button_layout, this, true);
    }

    @Override
    public void setProgress(int percent)
    {
        percent = Math.min(percent, 100);  // 0 - 100
        percent = Math.max(0, percent);  // 0 - 100

        // For example, 37 percent gives level 3700 of 10000, clipping the layer to 37 percent.
        int level = percent * 100;  // ClipDrawable level range is 0 - 10000

        Button actionButton = findViewById(R.id.action_btn);
        LayerDrawable drawable = (LayerDrawable)actionButton.getBackground();
        ClipDrawable progressDrawable = (ClipDrawable)drawable.findDrawableByLayerId(R.id.progress_layer);
        progressDrawable.setLevel(level);
    }
}
