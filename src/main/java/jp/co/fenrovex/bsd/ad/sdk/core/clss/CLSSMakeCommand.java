/*
 * Each public getter picks an operation ID and name, checks its inputs, and hands everything to
 * build. build writes one request element inside cmd. It adds the serviceType, capsType and
 * ijoperationID attributes only when they carry a value, then appends the parameter serialized by
 * CLSSXml.write. The object keeps no state, so one instance can build any number of commands.
 * Validation failures throw CLSS_Exception before any text is produced.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;

/**
 * Builds CLSS commands (the dialect is described in {@link CLSSXml}). The reply to a command
 * carries the command's operationID + 1; SetPageConfiguration goes out as a ModeShift (21) with
 * ijoperationID 5 and comes back as 22 with ijoperationID 6.
 */
public class CLSSMakeCommand {

    private static final int OP_GET_CAPABILITY = 1;
    private static final int OP_GET_CONFIGURATION = 3;
    private static final int OP_SET_CONFIGURATION = 5;
    private static final int OP_START_JOB = 7;
    private static final int OP_END_JOB = 9;
    private static final int OP_CANCEL_JOB = 11;
    private static final int OP_GET_STATUS = 13;
    private static final int OP_POWER_OFF = 15;
    private static final int OP_SEND_DATA = 17;
    /**
     * Shared by ModeShift and SetPageConfiguration; only the ijoperationID attribute tells the two
     * requests apart.
     */
    private static final int OP_MODE_SHIFT = 21;
    private static final int OP_SET_JOB_CONFIGURATION = 23;
    /**
     * Has to stay nonzero: build writes ijoperationID only when it is not 0.
     */
    private static final int IJOP_SET_PAGE_CONFIGURATION = 5;

    public CLSSMakeCommand() {
    }

    /** @param service 0 print, 1 device, 10 EIS */
    public String getGetCapability(int service) throws CLSS_Exception {
        // Only services 0, 1 and 10 are accepted; any other value throws before a command is
        // built.
        if (service != 0 && service != 1 && service != 10) {
            throw new CLSS_Exception("unknown service " + service);
        }
        // Passing the service makes build write serviceType. Passing 0 still writes
        // serviceType="0", because only negative values are left out.
        return build(OP_GET_CAPABILITY, "GetCapability", service, 0, 0, null);
    }

    /** @param service 0 print, 1 device */
    public String getGetConfigration(int service) throws CLSS_Exception {
        if (service != 0 && service != 1) {
            throw new CLSS_Exception("unknown service " + service);
        }
        return build(OP_GET_CONFIGURATION, "GetConfiguration", service, 0, 0, null);
    }

    public String getGetStatus(CLSSGetStatusParam param) throws CLSS_Exception {
        // A service of -1 makes build leave out serviceType. A null param is rejected by check
        // before build runs.
        return build(OP_GET_STATUS, "GetStatus", -1, 0, 0, check(param));
    }

    public String getPowerOff() throws CLSS_Exception {
        return build(OP_POWER_OFF, "PowerOff", -1, 0, 0, null);
    }

    public String getStartJob(CLSSStartJobParam param) throws CLSS_Exception {
        return build(OP_START_JOB, "StartJob", -1, 0, 0, check(param));
    }

    public String getSendData(CLSSSendDataParam param) throws CLSS_Exception {
        return build(OP_SEND_DATA, "SendData", -1, 0, 0, check(param));
    }

    public String getEndJob(CLSSEndJobParam param) throws CLSS_Exception {
        return build(OP_END_JOB, "EndJob", -1, 0, 0, check(param));
    }

    public String getCancelJob(CLSSCancelJobParam param) throws CLSS_Exception {
        return build(OP_CANCEL_JOB, "CancelJob", -1, 0, 0, check(param));
    }

    public String getModeShift(CLSSModeShiftParam param) throws CLSS_Exception {
        return build(OP_MODE_SHIFT, "ModeShift", -1, 0, 0, check(param));
    }

    /**
     * @param capsType 1 CS, 2 LF: the section of the print capability the settings belong to
     * @param capPrintXml the printer's print capability; the settings go out only when it offers that section
     */
    public String getSetConfiguration(CLSSSetConfigurationParam param, int capsType, String capPrintXml) throws CLSS_Exception {
        // Runs before build, so an unknown caps type, or capability XML without that section,
        // throws and nothing is sent. A null capPrintXml skips the section check, but the caps
        // type is still checked.
        checkSection(capPrintXml, capsType);
        return build(OP_SET_CONFIGURATION, "SetConfiguration", -1, capsType, 0, check(param));
    }

    public String getSetJobConfiguration(CLSSSetJobConfigurationParam param, String capPrintXml) throws CLSS_Exception {
        // The parse result is thrown away. The call only lets an unreadable capability stop the
        // command with CLSS_Exception. A null capability skips the check.
        if (capPrintXml != null) {
            CLSSXml.body(CLSSXml.parse(capPrintXml), "response");
        }
        return build(OP_SET_JOB_CONFIGURATION, "SetJobConfiguration", -1, 0, 0, check(param));
    }

    public String getSetPageConfiguration(CLSSSetPageConfigurationParam param) throws CLSS_Exception {
        // Sent under ModeShift's operationID 21, with ijoperationID 5 marking it as a page
        // configuration.
        return build(OP_MODE_SHIFT, "SetPageConfiguration", -1, 0, IJOP_SET_PAGE_CONFIGURATION, check(param));
    }

    /**
     * Returns param unchanged, so callers can check it inline in the build argument list.
     */
    private static Object check(Object param) throws CLSS_Exception {
        if (param == null) {
            throw new CLSS_Exception("no parameter");
        }
        return param;
    }

    private static void checkSection(String capPrintXml, int capsType) throws CLSS_Exception {
        // Checked even when capPrintXml is null.
        if (capsType != 1 && capsType != 2) {
            throw new CLSS_Exception("unknown caps type " + capsType);
        }
        if (capPrintXml != null) {
            // The section found is discarded; the call only throws when the capability lacks that
            // caps-type section.
            CLSSXml.section(CLSSXml.body(CLSSXml.parse(capPrintXml), "response"), capsType);
        }
    }

    /**
     * For example, getGetCapability(0) produces the XML declaration, then cmd, then a request with
     * operationID="1" name="GetCapability" serviceType="0" and no child content. capsType and
     * ijoperationID are left out because both are 0.
     */
    private static String build(int operationID, String name, int service, int capsType, int ijoperationID, Object param) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><cmd><request");
        sb.append(" operationID=\"").append(operationID).append('"');
        sb.append(" name=\"").append(name).append('"');
        // Uses -1, not 0, as "absent", because service 0 (print) is a real value.
        if (service >= 0) {
            sb.append(" serviceType=\"").append(service).append('"');
        }
        if (capsType != 0) {
            sb.append(" capsType=\"").append(capsType).append('"');
        }
        if (ijoperationID != 0) {
            sb.append(" ijoperationID=\"").append(ijoperationID).append('"');
        }
        sb.append('>');
        if (param != null) {
            // The serialized parameter goes inside the request element, before it is closed.
            CLSSXml.write(sb, param);
        }
        sb.append("</request></cmd>");
        return sb.toString();
    }
}
