/*
 * A RelativeLayout that holds a banner and scales itself to fit its parent, or the screen. On
 * attach it sizes its first child to 336 by 50 dp and registers a BannerPreDrawListener, which
 * removes itself and calls applyScale once the view has a size. Size changes and setScalePercent
 * re-register that listener through requestRecalc. applyScale limits the requested percent by the
 * largest scale the available space allows, and pivots on the edge named by the layout gravity so
 * that edge stays put.
 */
package dortanex.tech.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class BannerView extends RelativeLayout {

    private static final int BASE_WIDTH_DP = 320;
    private static final int BASE_HEIGHT_DP = 50;
    private static final int EXTRA_PADDING_DP = 16;

    private static final int MIN_SCALE_PERCENT = 75;
    private static final int MAX_SCALE_PERCENT = 200;

    /**
     * The requested scale as a percent of the base size. setScalePercent keeps it within 75 to
     * 200.
     */
    private int scalePercent = DEFAULT_SCALE_PERCENT;
    private static final int DEFAULT_SCALE_PERCENT = 100;
    /**
     * A single instance is reused, so every add and remove call targets the same listener object.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new BannerPreDrawListener(this);

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from BannerPreDrawListener once width and height are nonzero. It uses the parent's
     * size, or the screen's when there is no parent or the parent has not been laid out yet.
     */
    final void applyScale() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int targetW = dpToPx(BASE_WIDTH_DP + EXTRA_PADDING_DP);
        int targetH = dpToPx(BASE_HEIGHT_DP);

        View parent = (View) getParent();
        int availW = (parent != null && parent.getWidth() > 0)
                ? parent.getWidth()
                : dm.widthPixels;
        int availH = (parent != null && parent.getHeight() > 0)
                ? parent.getHeight()
                : dm.heightPixels;

        // Example at density 3 with 1080 by 1920 px available: the target is 1008 by 150 px, so
        // maxByWidth is about 1.07 and maxByHeight is 12.8. A request of 150% therefore ends at
        // about 1.07.
        float maxByWidth = (float) availW / targetW;
        float maxByHeight = (float) availH / targetH;

        float maxScale = Math.min(maxByWidth, maxByHeight);

        float requested = scalePercent / 100f;

        // clamp applies max last, so maxScale wins over the 0.75 floor when space is tight. For
        // example, a maxScale of 0.6 gives 0.6.
        float scale = clamp(requested, 0.75f, maxScale);

        int gravity = resolveGravity(getLayoutParams());
        // The pivot is taken from the unscaled width and height, so the anchored edge keeps its
        // position as the scale changes.
        float[] pivot = computePivot(gravity, getWidth(), getHeight());
        setPivotX(pivot[0]);
        setPivotY(pivot[1]);

        setScaleX(scale);
        setScaleY(scale);
    }

    private static float clamp(float v, float min, float max) {
        return Math.min(max, Math.max(min, v));
    }

    private float[] computePivot(int gravity, int w, int h) {
        // START and END are turned into LEFT and RIGHT for the current layout direction; vertical
        // gravity needs no such step.
        int horiz = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vert = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        float px = 0f, py = 0f;

        switch (horiz) {
            case Gravity.RIGHT:
                px = w;
                break;
            case Gravity.CENTER_HORIZONTAL:
                px = w / 2f;
                break;
            case Gravity.LEFT:
            // A missing or unmatched horizontal gravity pivots on the left edge, and the vertical
            // switch below likewise falls back to the top edge.
            default:
                px = 0f;
                break;
        }

        switch (vert) {
            case Gravity.BOTTOM:
                py = h;
                break;
            case Gravity.CENTER_VERTICAL:
                py = h / 2f;
                break;
            case Gravity.TOP:
            default:
                py = 0f;
                break;
        }

        return new float[]{px, py};
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }


    /**
     * Only FrameLayout and LinearLayout params carry gravity here. RelativeLayout params or null
     * params fall back to bottom center.
     */
    private int resolveGravity(ViewGroup.LayoutParams lp) {
        if (lp instanceof FrameLayout.LayoutParams) {
            return ((FrameLayout.LayoutParams) lp).gravity;
        } else if (lp instanceof LinearLayout.LayoutParams) {
            return ((LinearLayout.LayoutParams) lp).gravity;
        }

        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A banner that is not visible skips child sizing and listener registration. Only a later
        // size change or setScalePercent call queues a scale for it.
        if (getVisibility() != VISIBLE) {
            return;
        }

        // Only the first child is fixed to the base size. Scaling is then applied to this
        // container, not to the child.
        if(getChildCount() > 0) {
            View child = getChildAt(0);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = dpToPx(BASE_WIDTH_DP + EXTRA_PADDING_DP);
            lp.height = dpToPx(BASE_HEIGHT_DP);
            child.setLayoutParams(lp);
        }

        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A banner that had no size yet at its pre-draw pass is scaled once it has one.
        requestRecalc();
    }

    @Override
    public void onDetachedFromWindow() {
        // The removal is guarded by isAlive because ViewTreeObserver throws IllegalStateException
        // when it is no longer alive.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        super.onDetachedFromWindow();
    }

    public void setScalePercent(int scalePercent) {
        // Out-of-range input is pinned: 50 becomes 75 and 300 becomes 200. An unchanged value
        // returns early without queueing a recalculation.
        int clamped = (int) clamp(scalePercent, MIN_SCALE_PERCENT, MAX_SCALE_PERCENT);
        if (clamped == this.scalePercent) {
            return;
        }
        this.scalePercent = clamped;
        requestRecalc();
    }

    /**
     * Before attach, nothing is queued; onAttachedToWindow registers the listener and picks up the
     * stored percent then.
     */
    private void requestRecalc() {
        if (isAttachedToWindow()) {
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            invalidate();
        }
    }
}
