package stubs;

import android.os.SystemClock;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Stand-in for the device's running clock: under Robolectric {@link SystemClock} stands still
 * unless something advances it, so the SDK's timeouts (Timeout, Handler delays) would never
 * expire. While started, a daemon thread keeps SystemClock in step with real time.
 */
public final class RealClock {

    private static Thread sThread;

    private RealClock() {
    }

    public static synchronized void start() {
        if (sThread != null) {
            return;
        }
        sThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long last = System.nanoTime();
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    long millis = (now - last) / 1000000L;
                    if (millis > 0) {
                        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
                        last += millis * 1000000L;
                    }
                }
            }
        }, "real clock");
        sThread.setDaemon(true);
        sThread.start();
    }

    public static synchronized void stop() {
        if (sThread != null) {
            sThread.interrupt();
            sThread = null;
        }
    }
}
