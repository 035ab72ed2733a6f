package jp.co.fenrovex.bsd.ad.sdk.core.job;

/**
 * Job processing error.
 */
public class JobError {

    /**
     * No error.
     */
    public static final int NONE = 0;

    /**
     * Printer is busy.
     */
    public static final int BUSY = 1;

    /**
     * There is no paper left to print.
     */
    public static final int NO_PAPER = 2;

    /**
     * Paper is jammed.
     */
    public static final int PAPER_JAM = 3;

    /**
     * Cover is open.
     */
    public static final int COVER_OPEN = 4;

    /**
     * Settings are invalid.
     */
    public static final int INVALID_SETTINGS = 5;

    /**
     * Network error.
     */
    public static final int NETWORK_ERROR = 6;

    /**
     * Printer status cannot be determined.
     */
    public static final int CHECK_PRINTER = 7;

    /**
     * Unknown error.
     */
    public static final int UNKNOWN = 8;
}
