package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * 印刷JOBの基底クラス.
 *
 * Holds what every job has (its id, the printer address and the printing protocol). Running the
 * job is the subclass's work, which hands it to its worker.
 */
public abstract class PrintJob {

    private final int mJobId;

    /** Printer IP address, or the USB device key for a USB printer. */
    private String mIpAddress;

    /** Printing protocol: 0 BJNP, 3 PORT9100 (ProtocolType). */
    private int mProtocol;

    protected PrintJob(int jobId) {
        mJobId = jobId;
    }

    public int getJobId() {
        return mJobId;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setProtocol(int protocol) {
        mProtocol = protocol;
    }

    public int getProtocol() {
        return mProtocol;
    }

    /**
     * Adds a page after the job was created (fast mode). The base keeps nothing: the workers read
     * the job's own file list and append late pages to it themselves, so the subclass adds the page
     * to that list before startPrint and hands it to its worker afterwards.
     *
     * @param printFile the page
     */
    public void addPrintPage(PrintFile printFile) {
    }

    /**
     * Starts printing.
     *
     * @param callback receives the job status and the printed sheets
     * @return 0 when started, -1 when refused
     */
    public abstract int startPrint(PrintCallback callback);

    /**
     * Cancels the job. The callback tells when it has ended.
     *
     * @return 0 when the cancel was accepted, -1 otherwise
     */
    public abstract int stopPrint();

    /**
     * @return 1 idle, 2 printing, 3 finished, 4 canceling, 5 canceled, 6 stopped, 7 error
     */
    public abstract int getStatus();

    /**
     * @return a JobError code
     */
    public abstract int getErrorCode();

    /**
     * @return the printer's support code for the current error, or null
     */
    public abstract String getSupportCode();
}
