package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the CancelJob command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSCancelJobParam {
    private Integer serviceType;
    private String jobID;

    public CLSSCancelJobParam() {
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }
}
