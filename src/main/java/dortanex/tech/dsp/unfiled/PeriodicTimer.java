/*
 * One main-looper handler owns the schedule. Each tick reposts itself before calling onPeriod, so
 * a cancel made inside onPeriod removes that repost and stops the timer.
 */
package dortanex.tech.dsp.unfiled;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onPeriod on the main thread every period until cancelled; the first call comes after
 * firstDelayPeriods periods.
 */
public abstract class PeriodicTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long periodMs;
    private final int firstDelayPeriods;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, periodMs);
            onPeriod();
        }
    };

    protected PeriodicTimer(long periodMs, int firstDelayPeriods) {
        this.periodMs = periodMs;
        // Values below one are raised to one, so 0 or -2 gives a first call after one period.
        this.firstDelayPeriods = Math.max(1, firstDelayPeriods);
    }

    public void start() {
        // Restarting drops the pending tick, so only one chain of ticks runs.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, periodMs * firstDelayPeriods);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }

    protected abstract void onPeriod();
}
