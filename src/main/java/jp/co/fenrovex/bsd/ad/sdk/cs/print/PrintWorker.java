package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * Base of the workers that run a CsPrintJob on one kind of connection. It keeps the job status
 * and error code; the subclasses report changes to the callback in their setStatus override.
 */
abstract class PrintWorker {

    private final CsPrintJob mJob;

    /** 1 idle, 2 printing, 3 finished, 4 canceling, 5 canceled, 6 stopped, 7 error. */
    private int mStatus = 1;

    /** JobError code. */
    private int mErrorCode = 0;

    PrintWorker(CsPrintJob job) {
        mJob = job;
    }

    protected CsPrintJob getJob() {
        return mJob;
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    public synchronized int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Stores the status and error code. Subclasses override this to remap a cancel and call back.
     */
    protected synchronized void setStatus(int status, int errorCode) {
        mStatus = status;
        mErrorCode = errorCode;
    }

    /**
     * Sets a status without error, through the subclass's setStatus(int, int).
     */
    protected synchronized void setStatus(int status) {
        setStatus(status, 0);
    }

    /**
     * Adds a page after printing started. The job's file list is the list the worker prints.
     */
    protected void addPrintPage(PrintFile file) {
        mJob.getPrintFiles().add(file);
    }

    /**
     * @return 0 when printing started, -1 otherwise
     */
    public abstract int startPrint(PrintCallback callback);

    public abstract int stopPrint();

    public abstract String getSupportCode();
}
