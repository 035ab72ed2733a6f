package canon.sdk.rendering;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes timed lines for the rendering and image-processing steps: start marks the beginning, lap
 * and stop log the time since then. Lines go to Logcat and, once initialize has run, are
 * appended to a file in the log directory.
 */
public class PerformanceLogger {

    private static final String TAG = "PerformanceLogger";
    private static final String LOG_FILE_NAME = "performance.log";

    private static final PerformanceLogger INSTANCE = new PerformanceLogger();

    private long mStart = SystemClock.elapsedRealtime();
    private File mLogFile;

    public static PerformanceLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Sends later lines to the log directory as well.
     */
    public synchronized void initialize(Activity activity) throws IOException {
        FileUtil.createDirIfNotExist(FileUtil.getLogDir(activity), activity);
        mLogFile = new File(FileUtil.getLogDir(activity), LOG_FILE_NAME);
    }

    public synchronized void start(String message) {
        mStart = SystemClock.elapsedRealtime();
        write(message, 0);
    }

    public synchronized void lap(String message) {
        write(message, SystemClock.elapsedRealtime() - mStart);
    }

    public synchronized void stop(String message) {
        write(message, SystemClock.elapsedRealtime() - mStart);
    }

    private void write(String message, long elapsed) {
        final String line = elapsed + "ms " + message;
        SDKCustomLog.d(TAG, line);
        if (mLogFile == null) {
            return;
        }
        // A failed write loses only the file copy of the line; the Logcat line is already out.
        try (FileWriter writer = new FileWriter(mLogFile, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            SDKCustomLog.printStackTrace(e);
        }
    }
}
