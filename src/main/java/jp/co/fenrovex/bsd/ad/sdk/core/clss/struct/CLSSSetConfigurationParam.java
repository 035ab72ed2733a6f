package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetConfiguration command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSSetConfigurationParam {
    private Integer serviceType;
    private String jobID;
    private CLSSPrintSettingsInfo printSettings;

    public CLSSSetConfigurationParam() {
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setPrintSettings(CLSSPrintSettingsInfo printSettings) {
        this.printSettings = printSettings;
    }
}
