/*
 * Elapsed time is the total banked at each pause plus the uptime since the last resume, so paused
 * spans never count. start resets and resumes; pause banks the time and unschedules the tick.
 * cancel marks the timer finished, so only a new start revives it. The tick runs on the main
 * looper, and the public methods change the same fields without locking, so they belong on that
 * thread.
 */
package dortanex.tech.dsp.unfiled;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that can pause and resume, which CountDownTimer cannot. It
 * ticks every TICK_MS with the time left and the time elapsed, then finishes once.
 */
public abstract class AdTimer {
    private static final long TICK_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long duration;
    private long elapsedBeforeResume;
    private long resumedAt;
    private boolean started;
    private boolean running;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = getElapsed();
            // A zero or negative duration finishes on the first tick. Finishing always reports a
            // last tick of 0 left and the full duration elapsed, even when the clock overshot.
            if (elapsed >= duration) {
                running = false;
                finished = true;
                onTick(0, duration);
                onFinish();
            } else {
                onTick(duration - elapsed, elapsed);
                // onTick may have cancelled or paused this timer.
                if (running) {
                    // The delay never passes the end: with 30 ms left the timer waits 30 ms
                    // instead of TICK_MS.
                    handler.postDelayed(this, Math.min(TICK_MS, duration - elapsed));
                }
            }
        }
    };

    protected AdTimer(long duration) {
        this.duration = duration;
    }

    protected long getElapsed() {
        // uptimeMillis stops in deep sleep, so time with the device asleep does not count as
        // elapsed.
        return elapsedBeforeResume + (running ? SystemClock.uptimeMillis() - resumedAt : 0);
    }

    public void start() {
        // Dropping any pending tick first means a restart never leaves two tick chains running.
        cancel();
        elapsedBeforeResume = 0;
        started = true;
        finished = false;
        resume();
    }

    public void pause() {
        if (!running) {
            return;
        }
        elapsedBeforeResume = getElapsed();
        running = false;
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (!started || running || finished) {
            return;
        }
        running = true;
        resumedAt = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    public void cancel() {
        running = false;
        finished = true;
        handler.removeCallbacks(tick);
    }

    protected abstract void onTick(long remaining, long elapsed);

    protected abstract void onFinish();
}
