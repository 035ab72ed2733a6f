package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SendData command; dataSize bytes of print data follow it (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSSendDataParam {
    private Integer dataSize;
    private String jobID;
    private Integer format;

    public CLSSSendDataParam() {
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
