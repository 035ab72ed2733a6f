package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the ModeShift command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSModeShiftParam {
    private Integer serviceType;
    private String jobID;
    private String ijMode;

    public CLSSModeShiftParam() {
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setIjMode(String ijMode) {
        this.ijMode = ijMode;
    }
}
