/*
 * Abstract ConstraintLayout base for the ad screens' action button. Every constructor calls the
 * subclass's inflateLayout right after super, and the code-only constructor passes null attrs.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Action button of the ad screens (close, next, skip) that can show a progress.
 */
public abstract class ActionButton extends ConstraintLayout
{
    public ActionButton(Context context)
    {
        super(context);
        // inflateLayout runs during super construction, before subclass field initialisers, so it
        // must not depend on them.
        inflateLayout(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout(context, attrs);
    }

    public abstract void inflateLayout(Context context, AttributeSet attrs);

    public abstract void setProgress(int percent);
}
