package canon.sdk.rendering;

import android.util.Log;

/**
 * Logging for the plugin and its rendering classes, over Logcat.
 */
public class SDKCustomLog {

    private static final String TAG = "CordovaPrinter";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Writes the throwable and its stack trace to Logcat at error level.
     */
    public static void printStackTrace(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
