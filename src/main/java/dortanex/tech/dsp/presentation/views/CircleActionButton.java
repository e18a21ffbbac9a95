/*
 * A round action button with an optional circular progress ring, built on ActionButton with its
 * own inflated layout. setSize sizes the outer view, its container and the inner button in dp, and
 * setProgress shows or hides the ring and a background overlay by percent. The overlay is loaded
 * only in inflateLayout, so setProgress depends on that having run first.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import dortanex.tech.dsp.R;

public class CircleActionButton extends ActionButton
{
    /**
     * Background placed behind the ring while progress is non-zero; set once in inflateLayout and
     * reused on every setProgress call.
     */
    private Drawable overlay;

    public CircleActionButton(Context context)
    {
        super(context);
    }

    public CircleActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CircleActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts dp to pixels with the given density and rewrites only the height of the view's
     * existing layout params; setting them back makes the view request a new layout.
     */
    private void applyHeight(View view, int dps, float density)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ViewUtils.Helper.dpToPx(dps, density);
        view.setLayoutParams(layoutParams);
    }

    private void applyWidth(View view, int dps, float density)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewUtils.Helper.dpToPx(dps, density);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Width and height get the same dp value, so the view becomes square before any rounding by
     * its drawables.
     */
    private void applySize(View view, int dps, float density)
    {
        applyWidth(view, dps, density);
        applyHeight(view, dps, density);
    }

    /**
     * The outer view and container get size plus padding while the inner button gets only size,
     * leaving padding dp of room for the ring; setSize(8, 2) gives a 10 dp outer view and an 8 dp
     * button.
     */
    public void setSize(int size, int padding)
    {
        Resources resources = getResources();
        // Density is pixels per dp, so one dp is 3 px at density 3.0.
        float density = resources.getDisplayMetrics().density;

        int trueSize = size + padding;
        applySize(this, trueSize, density);
        applySize(findViewById(R.id.action_button_container), trueSize, density);
        applySize(findViewById(R.id.action_btn), size, density);
    }

    @Override
    public void inflateLayout(Context context, AttributeSet attrs)
    {
        LayoutInflater.from(context).inflate(R.layout.circle_action_button_layout, this, true);
        overlay = ContextCompat.getDrawable(context, R.drawable.action_button_overlay);
    }

    /**
     * Fixed 14 dp of padding, so setButtonSize(40) makes the outer view 54 dp.
     */
    public void setButtonSize(int size)
    {
        setSize(size, 14);
    }

    @Override
    public void setProgress(int percent)
    {
        // Clamps into 0..100, so 150 becomes 100 and -5 becomes 0.
        int clamped = Math.min(percent, 100);  // 0 - 100
        clamped = Math.max(0, clamped);  // 0 - 100

        ConstraintLayout container = findViewById(R.id.action_button_container);
        ProgressBar progressBar = findViewById(R.id.action_progress_bar);
        // Exactly zero removes the overlay and hides the ring; GONE also frees the ring's layout
        // space.
        if (percent == 0)
        {
            container.setBackground(null);
            progressBar.setVisibility(GONE);
        }
        else
        {
            container.setBackground(overlay);
            progressBar.setVisibility(VISIBLE);
        }

        // The clamped value is set in both branches, so a hidden ring still holds the current
        // progress.
        progressBar.setProgress(clamped);
    }
}
