/*
 * Collects the optional values of a StartJob command, one setter per field. Numeric values are
 * held as boxed Integer, so a field that is still null marks a value never given. Because each
 * numeric setter takes a primitive int, a numeric field that has been set cannot be returned to
 * null, while a String setter given null clears its field.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the StartJob command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSStartJobParam {
    /**
     * Integer rather than int, so that "not given" (null) stays distinct from an explicit 0.
     */
    private Integer serviceType;
    private Integer hostEnvID;
    private String jobID;
    private String bidi;
    private Integer keyMisdetection;
    private Integer forcepmdetection;
    private String uuid;
    private Integer applicationID;
    private Integer box;
    private String computerName;
    private String jkey1;
    private Integer jobExecutionMode;
    private Integer jobExecutionTiming;
    private String jobName;
    private String userName;

    /**
     * Leaves every field null, so a fresh instance gives no values at all.
     */
    public CLSSStartJobParam() {
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setHostEnvID(int hostEnvID) {
        this.hostEnvID = hostEnvID;
    }

    /**
     * Unlike the numeric setters, this one accepts null and so can undo an earlier call.
     */
    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setBidi(String bidi) {
        this.bidi = bidi;
    }

    /**
     * The int is autoboxed; from here on this field cannot go back to null.
     */
    public void setKeyMisdetection(int keyMisdetection) {
        this.keyMisdetection = keyMisdetection;
    }

    public void setForcepmdetection(int forcepmdetection) {
        this.forcepmdetection = forcepmdetection;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setApplicationID(int applicationID) {
        this.applicationID = applicationID;
    }

    public void setBox(int box) {
        this.box = box;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public void setJkey1(String jkey1) {
        this.jkey1 = jkey1;
    }

    public void setJobExecutionMode(int jobExecutionMode) {
        this.jobExecutionMode = jobExecutionMode;
    }

    public void setJobExecutionTiming(int jobExecutionTiming) {
        this.jobExecutionTiming = jobExecutionTiming;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
