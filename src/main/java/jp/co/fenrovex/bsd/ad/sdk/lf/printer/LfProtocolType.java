package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;

public class LfProtocolType {

    private static final int FUNCTION_PRINT = 2;
    private static final int FUNCTION_SCAN = 3;

    /**
     * Maps a device's protocol set to the print protocol value: set 1 gives 0 and set 2 gives 3.
     * Any other set throws IllegalArgumentException, so an unrecognised device must be handled by
     * the caller.
     */
    public static int getProtocolPrinting(String deviceId) {
        int protocolSet = ProtocolType.getProtocolSet(deviceId);

        switch (protocolSet) {
            case 1:
                return getProtocolType1(FUNCTION_PRINT);

            case 2:
                return getProtocolType2(FUNCTION_PRINT);
        }

        throw new IllegalArgumentException("unknown protocol");
    }

    private static int getProtocolType1(int function) {
        switch (function) {
            case FUNCTION_PRINT:
                return ProtocolType.BJNP;
            case FUNCTION_SCAN:
                return ProtocolType.BJNP;
        }

        throw new IllegalArgumentException("unknown function");
    }

    /**
     * Unlike set 1, print and scan map to different values here (3 and 2).
     */
    private static int getProtocolType2(int function) {
        switch (function) {
            case FUNCTION_PRINT:
                return ProtocolType.PORT9100;
            case FUNCTION_SCAN:
                return ProtocolType.CHMP;
        }

        throw new IllegalArgumentException("unknown function");
    }
}
