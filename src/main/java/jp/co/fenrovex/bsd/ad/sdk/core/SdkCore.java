package jp.co.fenrovex.bsd.ad.sdk.core;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * SDK の初期化
 */
public class SdkCore {

    /** Native library that holds the CLSS, CHMP and layout methods. */
    private static final String LIBRARY_NAME = "ijsdkcore";

    private static boolean sInitialized = false;

    /**
     * ネイティブライブラリを読み込む。二度目以降は何もしない。
     * <p>
     * A library that cannot be loaded is only logged: each native call then fails with
     * UnsatisfiedLinkError, which the wrappers turn into CLSS_Exception.
     */
    public static synchronized void initializeSdk() {
        if (sInitialized) {
            return;
        }
        try {
            System.loadLibrary(LIBRARY_NAME);
            sInitialized = true;
        } catch (UnsatisfiedLinkError e) {
            Mes.e("load library error: " + e);
        }
    }
}
