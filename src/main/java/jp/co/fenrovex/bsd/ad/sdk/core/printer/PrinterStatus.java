/*
 * Holds one printer state reading: a state code (IDLE to UNKNOWN, or RESPONSE_NG), an error
 * number, an optional support code and optional ink information. Every shorter constructor chains
 * to the four-argument one, which sets error to 0 and the support code and ink array to null when
 * they are not given. Fields never change after construction.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

public class PrinterStatus {
    /**
     * Kept separate from the state codes 1 to 6 so that it cannot be confused with any of them.
     */
    public static final int RESPONSE_NG = 0xFFFF;
    public static final int IDLE = 1;
    public static final int PROCESSING = 2;
    public static final int CANCELING = 3;
    public static final int SUSPENDED = 4;
    public static final int ERROR = 5;
    public static final int UNKNOWN = 6;

    private final int mStatus;
    private final int mError;
    private final String mSupportCode;
    /**
     * The array is stored and returned as given, so the caller and this object share it.
     */
    private final CLSSInkInfo[] mInkInfos;

    public PrinterStatus(final int status) {
        this(status, 0, null);
    }

    /**
     * status with remaining ink information
     *
     * @param status printer status
     * @param inkInfos ink information
     */
    public PrinterStatus(final int status, final CLSSInkInfo[] inkInfos) {
        this(status, 0, null, inkInfos);
    }

    public PrinterStatus(final int status, final int error) {
        this(status, error, null);
    }

    public PrinterStatus(final int status, final int error, final String supportCode) {
        this(status, error, supportCode, null);
    }

    public PrinterStatus(final int status, final int error, final String supportCode, final CLSSInkInfo[] inkInfos) {
        mStatus = status;
        mError = error;
        mSupportCode = supportCode;
        mInkInfos = inkInfos;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getError() {
        return mError;
    }

    public String getSupportCode() {
        return mSupportCode;
    }

    public CLSSInkInfo[] getInkInfos() {
        return mInkInfos;
    }
}
