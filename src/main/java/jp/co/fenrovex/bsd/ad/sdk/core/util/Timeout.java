package jp.co.fenrovex.bsd.ad.sdk.core.util;

/**
 * クラス定義: タイムアウト判定
 *
 * 生成した時点から指定時間が経過したかどうかを返す。
 */
public class Timeout {

    /** Duration of a Timeout made without one, in milliseconds. */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    private final long mStart;
    private final long mTimeout;

    public Timeout() {
        this(DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * @param timeoutMillis 経過を判定する時間(ミリ秒)
     */
    public Timeout(int timeoutMillis) {
        // The monotonic clock is used, so a change of the wall clock cannot end or stretch a wait.
        mStart = System.nanoTime() / 1000000L;
        mTimeout = timeoutMillis;
    }

    /**
     * @return true=生成から指定時間が経過した
     */
    public boolean over() {
        return System.nanoTime() / 1000000L - mStart >= mTimeout;
    }

    /**
     * {@link #over()} と同じ。
     */
    public boolean isOver() {
        return over();
    }
}
