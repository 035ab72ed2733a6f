package canon.sdk.rendering;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Time limit of a discovery. It ticks every period and, once the limit is reached, stops the search,
 * so that the search completes and reports the end instead of being restarted.
 */
public class CGAPTimer {

    private Timer mTimer;

    private long mStartNanos;

    /** Milliseconds from Start to the last tick, kept after the timer stops. */
    private volatile float mElapsedTime = 0;

    /**
     * Starts measuring.
     * @param msec time limit in milliseconds.
     * @param period tick in milliseconds.
     * @param search the search to stop at the limit.
     */
    public synchronized void Start(final float msec, int period, final CGAPSearchPrinter search) {
        Stop();
        mStartNanos = System.nanoTime();
        mElapsedTime = 0;
        mTimer = new Timer("CGAPTimer", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mElapsedTime = (System.nanoTime() - mStartNanos) / 1000000f;
                if (mElapsedTime >= msec) {
                    cancel();
                    search.stop();
                }
            }
        }, period, period);
    }

    /** Stops the ticks; the elapsed time stays as last measured. */
    public synchronized void Stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * @return milliseconds elapsed from Start to the last tick.
     */
    public float getElapsedTime() {
        return mElapsedTime;
    }
}
