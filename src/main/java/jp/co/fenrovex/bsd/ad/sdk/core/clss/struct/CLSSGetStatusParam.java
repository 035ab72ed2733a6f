package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the GetStatus command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSGetStatusParam {
    private Integer serviceType;
    private String jobID;

    public CLSSGetStatusParam() {
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }
}
