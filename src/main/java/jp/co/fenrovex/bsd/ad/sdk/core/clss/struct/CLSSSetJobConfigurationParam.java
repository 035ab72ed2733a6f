package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetJobConfiguration command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSSetJobConfigurationParam {
    private String jobID;
    private String dateTime;
    private Integer deviceSideGuide;
    private Integer mediaDetec;
    private Integer jobCopies;
    private Integer mismatchMode;

    public CLSSSetJobConfigurationParam() {
    }

    public void setjobID(String jobID) {
        this.jobID = jobID;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setDeviceSideGuide(int deviceSideGuide) {
        this.deviceSideGuide = deviceSideGuide;
    }

    public void setMediaDetec(int mediaDetec) {
        this.mediaDetec = mediaDetec;
    }

    public void setJobCopies(int jobCopies) {
        this.jobCopies = jobCopies;
    }

    public void setMismatchMode(int mismatchMode) {
        this.mismatchMode = mismatchMode;
    }
}
