package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdTimer;

/**
 * Timer of one page of a paged ad: the action button shows its progress, and the end turns the
 * page.
 */
public final class PageTimer extends AdTimer {
    final CreativePagerActivity activity;
    final long duration;

    public PageTimer(CreativePagerActivity activity, long duration, int count, long period) {
        // Runs for every page, with at least one: duration 5000 and count 3 give 15000 ms.
        super(duration * Math.max(1, count));
        this.activity = activity;
        this.duration = duration;
    }

    @Override
    protected void onTick(long remaining, long elapsed) {
        // Progress against one page: elapsed 2500 of 5000 gives 50. Duration is at least 1 in the
        // division, so 0 cannot divide by zero.
        activity.setAdProgress((int) (elapsed * 100 / Math.max(1, duration)));
    }

    @Override
    protected void onFinish() {
        // The end of the timer turns the page.
        activity.scheduleNextPage();
    }
}
