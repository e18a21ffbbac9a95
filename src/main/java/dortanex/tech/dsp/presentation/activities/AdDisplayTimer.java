package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdTimer;

/**
 * Timer of a whole paged ad: it reports each tick to the pager and the end as displayed.
 */
public final class AdDisplayTimer extends AdTimer {
    final CreativePagerActivity activity;
    final long duration;

    public AdDisplayTimer(CreativePagerActivity activity, long duration, int count, long period) {
        // Runs for every page, with at least one: duration 5000 and count 3 give 15000 ms.
        super(duration * Math.max(1, count));
        this.activity = activity;
        this.duration = duration;
    }

    @Override
    protected void onTick(long remaining, long elapsed) {
        // Each tick reports one page's duration, not the total.
        activity.onTimerTick(remaining, duration);
    }

    @Override
    protected void onFinish() {
        activity.onAdDisplayed();
    }
}
