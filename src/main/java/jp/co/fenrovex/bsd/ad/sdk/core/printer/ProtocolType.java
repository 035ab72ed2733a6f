package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Protocol's constant class
 */
public class ProtocolType {
    /**
     * BJNP
     */
    public static final int BJNP = 0;
    /**
     * SNMP
     */
    public static final int SNMP = 1;
    /**
     * CHMP
     */
    public static final int CHMP = 2;
    /**
     * PORT9100
     */
    public static final int PORT9100 = 3;

    /**
     * Selects which protocol of a set is wanted. getProtocolType1/2 accept only these two values
     * and throw for anything else.
     */
    private static final int FUNCTION_SEARCH = 0;
    private static final int FUNCTION_GET_STATUS = 1;

    /**
     * return the Protocol used for Searching
     *
     * @param deviceId: device ID
     * @return ProtocolType
     */
    public static int getProtocolSearching(String deviceId) {
        // A set other than 1 or 2 throws IllegalArgumentException. A device ID that CLSSUtility
        // rejects never throws here, because getProtocolSet falls back to set 1.
        int protocolSet = getProtocolSet(deviceId);

        switch (protocolSet) {
            case 1:
                return getProtocolType1(FUNCTION_SEARCH);
            case 2:
                return getProtocolType2(FUNCTION_SEARCH);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    /**
     * return the Protocol used for Getting status
     *
     * @param deviceId: device ID
     * @return ProtocolType
     */
    public static int getProtocolGettingStatus(String deviceId) {
        int protocolSet = getProtocolSet(deviceId);

        switch (protocolSet) {
            case 1:
                return getProtocolType1(FUNCTION_GET_STATUS);
            case 2:
                return getProtocolType2(FUNCTION_GET_STATUS);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    /**
     * return a protocol set, falling back to set #1 when it cannot be determined
     *
     * @param deviceId: device ID
     * @return protocol set
     */
    public static int getProtocolSet(String deviceId) {
        // A CLSS_Exception is logged and swallowed, so such a device ID yields set 1, which is
        // BJNP for both functions. Other runtime exceptions propagate to the caller.
        try {
            return CLSSUtility.getProtocol(deviceId);
        } catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return 1;
        }
    }

    /**
     * return ProtocolType of Protocol set #1
     *
     * @param function: FUNCTION_SEARCH or FUNCTION_GET_STATUS
     * @return ProtocolType
     */
    private static int getProtocolType1(int function) {
        // Set 1 uses BJNP for both searching and status.
        switch (function) {
            case FUNCTION_SEARCH:
                return BJNP;
            case FUNCTION_GET_STATUS:
                return BJNP;
            default:
                throw new IllegalArgumentException("unknown function");
        }
    }

    /**
     * return ProtocolType of Protocol set #2
     *
     * @param function: FUNCTION_SEARCH or FUNCTION_GET_STATUS
     * @return ProtocolType
     */
    private static int getProtocolType2(int function) {
        // Set 2 searches with SNMP but reads status with CHMP. PrinterStatusMonitor accepts CHMP,
        // not SNMP, so only the status protocol works there.
        switch (function) {
            case FUNCTION_SEARCH:
                return SNMP;
            case FUNCTION_GET_STATUS:
                return CHMP;
            default:
                throw new IllegalArgumentException("unknown function");
        }
    }
}
