package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * 印刷JOBの進捗通知.
 */
public interface PrintCallback {

    /**
     * Called when the job status changes.
     *
     * @param jobStatus 1 idle, 2 printing, 3 finished, 4 canceling, 5 canceled, 6 stopped, 7 error
     */
    void onStatusUpdate(int jobStatus);

    /**
     * Called once for each sheet the printer has printed.
     *
     * @param printedSheets the number of sheets printed so far
     */
    void onSheetPrinted(int printedSheets);
}
