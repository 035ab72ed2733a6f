package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

/**
 * Helpers over device IDs, print settings and input bin tables.
 */
public class CLSSUtility {

    /** Returned by the input bin helpers when nothing matches. */
    private static final int NOT_FOUND = 65535;

    private CLSSUtility() {
    }

    /**
     * Protocol set of a printer from its device ID: 2 (SNMP search, CHMP status, port 9100
     * printing) when its CMD list names CHMP, otherwise 1 (BJNP for all).
     */
    public static int getProtocol(String deviceId) throws CLSS_Exception {
        String[] commands = commands(deviceId);
        for (String c : commands) {
            if (c.trim().equals("CHMP")) {
                return 2;
            }
        }
        return 1;
    }

    /** 1 when the device ID's CMD list names IVECPLI (the printer takes a PLI agreement), else 0. */
    public static int hasPLI(String deviceId) throws CLSS_Exception {
        for (String c : commands(deviceId)) {
            if (c.trim().equals("IVECPLI")) {
                return 1;
            }
        }
        return 0;
    }

    private static String[] commands(String deviceId) throws CLSS_Exception {
        if (deviceId == null) {
            throw new CLSS_Exception("no device ID");
        }
        for (String field : deviceId.split(";")) {
            int colon = field.indexOf(':');
            if (colon > 0 && field.substring(0, colon).trim().equals("CMD")) {
                return field.substring(colon + 1).split(",");
            }
        }
        throw new CLSS_Exception("device ID without CMD");
    }

    /**
     * Disc tray of a job: the multi-purpose tray position (1-3) when a tray type is set, else 0.
     */
    public static int getTray(CLSSPrintSettingsInfo settings) throws CLSS_Exception {
        if (settings == null) {
            throw new CLSS_Exception("no settings");
        }
        if (settings.multitraytype == 65535 || settings.multitraytype <= 0) {
            return 0;
        }
        return (settings.multitraypos >= 1 && settings.multitraypos <= 3) ? settings.multitraypos : 0;
    }

    /** No model this SDK drives prints JPEG directly. */
    public static boolean isSupportJpegDirect(String modelName) throws CLSS_Exception {
        if (modelName == null) {
            throw new CLSS_Exception("no model name");
        }
        return false;
    }

    /** Bin number of the bin with that id, or 65535. */
    public static int CLSSConvertInputbinId2Inputbin(CLSSInputbinInfo[] infos, int inputbinId) throws CLSS_Exception {
        int index = CLSSSearchInputbinInfoIndexByInputbinId(infos, inputbinId);
        return index == NOT_FOUND ? NOT_FOUND : infos[index].getInputbin();
    }

    /** Id of the bin with that bin number, or 65535. */
    public static int CLSSConvertInputbin2InputbinId(CLSSInputbinInfo[] infos, int inputbin) throws CLSS_Exception {
        if (infos == null) {
            throw new CLSS_Exception("no input bins");
        }
        for (CLSSInputbinInfo info : infos) {
            if (info != null && info.getInputbin() == inputbin) {
                return info.getInputbinid();
            }
        }
        return NOT_FOUND;
    }

    /** Index in infos of the bin with that id, or 65535. */
    public static int CLSSSearchInputbinInfoIndexByInputbinId(CLSSInputbinInfo[] infos, int inputbinId) throws CLSS_Exception {
        if (infos == null) {
            throw new CLSS_Exception("no input bins");
        }
        for (int i = 0; i < infos.length; i++) {
            if (infos[i] != null && infos[i].getInputbinid() == inputbinId) {
                return i;
            }
        }
        return NOT_FOUND;
    }
}
