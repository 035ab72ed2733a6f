package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.util.Log;

/**
 * クラス定義: ログ出力
 *
 * Logcat に一つのタグで出力する。呼び出し元のクラス名とメソッド名をメッセージの前に付ける。
 */
public class Mes {

    private static final String TAG = "IjSdk";

    public static void d(String msg) {
        Log.d(TAG, format(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, format(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, format(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, format(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, format(msg));
    }

    /**
     * Puts the calling class and method before the message, as "Class#method(line) msg". Many
     * callers pass "", so the place is the only thing such a line tells.
     */
    private static String format(String msg) {
        // The first frame outside this class below Thread.getStackTrace is the caller; the frames
        // above it differ between VMs.
        boolean inMes = false;
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            boolean isMes = Mes.class.getName().equals(frame.getClassName());
            if (isMes) {
                inMes = true;
            } else if (inMes) {
                String className = frame.getClassName();
                className = className.substring(className.lastIndexOf('.') + 1);
                return className + "#" + frame.getMethodName() + "(" + frame.getLineNumber() + ") " + msg;
            }
        }
        return String.valueOf(msg);
    }
}
