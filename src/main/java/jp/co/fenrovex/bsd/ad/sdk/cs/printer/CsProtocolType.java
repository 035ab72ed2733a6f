/*
 * Maps a printer address to the protocol constant for printing or for scanning. Each public method
 * first asks ProtocolType.getProtocolSet for the address's set number. A private switch for that
 * set then picks the constant for the function: set 1 gives BJNP for both print and scan, and set
 * 2 gives PORT9100 for print and CHMP for scan. Any other set number or function code throws
 * IllegalArgumentException.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;

public class CsProtocolType {

    public static int getProtocolPrinting(String ipAddress) {
        switch (ProtocolType.getProtocolSet(ipAddress)) {
            case 1:
                return getProtocolType1(FUNCTION_PRINT);

            case 2:
                return getProtocolType2(FUNCTION_PRINT);

            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    public static int getProtocolScanning(String ipAddress) {
        switch (ProtocolType.getProtocolSet(ipAddress)) {
            case 1:
                return getProtocolType1(FUNCTION_SCAN);

            case 2:
                return getProtocolType2(FUNCTION_SCAN);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    private static int getProtocolType1(int function) {
        switch (function) {
            case FUNCTION_PRINT:
                return ProtocolType.BJNP;

            case FUNCTION_SCAN:
                return ProtocolType.BJNP;

            default:
                throw new IllegalArgumentException("unknown function");
        }
    }

    private static int getProtocolType2(int function) {
        switch (function) {
            case FUNCTION_PRINT:
                return ProtocolType.PORT9100;

            case FUNCTION_SCAN:
                return ProtocolType.CHMP;

            default:
                throw new IllegalArgumentException("unknown function");
        }
    }

    /**
     * These function codes pass only between the public methods and the private per-set lookups,
     * and they serve only as switch labels.
     */
    private static final int FUNCTION_PRINT = 2;
    private static final int FUNCTION_SCAN = 3;
}
