/*
 * Flips a view between visible and invisible with a 200 ms alpha fade. The intended state is
 * tracked in its own flag rather than read from the view.
 */
package dortanex.tech.dsp.presentation;

import android.content.Context;
import android.view.View;

/**
 * Shows and hides a view in turn, fading it.
 */
public final class VisibilityToggle {
    private static final long FADE_MS = 200;

    final View target;
    final Context context;
    private boolean visible;

    public VisibilityToggle(View target, Context context, boolean initiallyVisible) {
        this.target = target;
        this.context = context;
        this.visible = initiallyVisible;
        target.setVisibility(initiallyVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void toggle() {
        visible = !visible;
        // Cancelling a running fade also drops a pending hide's end action. A hide reversed
        // mid-fade therefore does not turn the view invisible afterwards, and a show always
        // restarts from alpha 0.
        target.animate().cancel();
        if (visible) {
            target.setAlpha(0f);
            target.setVisibility(View.VISIBLE);
            target.animate().alpha(1f).setDuration(FADE_MS).start();
        } else {
            target.animate().alpha(0f).setDuration(FADE_MS)
                    .withEndAction(() -> target.setVisibility(View.INVISIBLE)).start();
        }
    }
}
