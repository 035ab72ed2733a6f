package canon.sdk.rendering;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Times one rendering: start begins a run, lap and stop mark points in it, report writes each
 * point with the time since the previous one and since the start.
 */
public class StopWatchLogger {

    private static final String TAG = "StopWatchLogger";

    private static final StopWatchLogger INSTANCE = new StopWatchLogger();

    private String mName = "";
    private long mStart;
    private final List<String> mLabels = new ArrayList<>();
    private final List<Long> mTimes = new ArrayList<>();

    public static StopWatchLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Begins a new run; the points of the previous run are dropped.
     */
    public synchronized void start(String name) {
        mName = name;
        mLabels.clear();
        mTimes.clear();
        mStart = SystemClock.elapsedRealtime();
    }

    public synchronized void lap(String label) {
        mLabels.add(label);
        mTimes.add(SystemClock.elapsedRealtime());
    }

    public synchronized void stop(String label) {
        lap(label);
    }

    public synchronized void report() {
        long previous = mStart;
        for (int i = 0; i < mLabels.size(); i++) {
            long time = mTimes.get(i);
            SDKCustomLog.d(TAG, mName + " " + mLabels.get(i) + ": +" + (time - previous) + "ms (" + (time - mStart) + "ms)");
            previous = time;
        }
    }
}
