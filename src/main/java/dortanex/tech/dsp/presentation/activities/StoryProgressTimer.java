package dortanex.tech.dsp.presentation.activities;

import android.widget.ProgressBar;

import java.util.ArrayList;

import dortanex.tech.dsp.unfiled.AdTimer;

/**
 * Runs the stories left, one period each: the current story's bar fills, each period that ends
 * before the last completes its story, and the end of the last one is the ad's time up.
 */
public final class StoryProgressTimer extends AdTimer {
    final InterstitialAdActivity activity;
    final long storyDuration;
    final long period;
    private int completed = 0;

    public StoryProgressTimer(InterstitialAdActivity activity, long storyDuration, int storyCount, long period) {
        // Period 5000 and 3 stories give 15000 ms; each factor is at least 1.
        super(Math.max(1, period) * Math.max(1, storyCount));
        this.activity = activity;
        this.storyDuration = Math.max(1, storyDuration);
        this.period = Math.max(1, period);
    }

    @Override
    protected void onTick(long remaining, long elapsed) {
        // A boundary completes a story only while time remains; the last one is left to onFinish.
        // Period 5000 and 3 stories: stories end at 5000 and 10000, then onTimeUp at 15000. One
        // story per tick, and that tick leaves the bars alone.
        if (elapsed >= (completed + 1) * period && remaining > 0) {
            completed++;
            activity.onStoryCompleted();
            return;
        }
        ArrayList<?> bars = InterstitialAdActivity.getProgressBars(activity);
        int index = activity.getCurrentIndex();
        // The bar is skipped when the index has no bar.
        if (index < bars.size()) {
            // Elapsed 7500 with one story done and period 5000 gives 2500; over a storyDuration of
            // 5000 that fills the bar to 50, capped at 100.
            long inStory = elapsed - completed * period;
            ((ProgressBar) bars.get(index)).setProgress((int) Math.min(100, inStory * 100 / storyDuration));
        }
    }

    @Override
    protected void onFinish() {
        activity.onTimeUp();
    }
}
