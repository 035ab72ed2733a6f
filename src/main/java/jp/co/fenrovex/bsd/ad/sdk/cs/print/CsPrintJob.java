/*
 * Collects what a consumer-printer print needs through setters, which CsPrintJobCreateStrategy
 * fills in. On startPrint it creates one PrintWorker, chosen by interface and protocol, and then
 * forwards stopPrint, status, error code and support code to it. Until then those queries return
 * fixed defaults. The page list is shared by reference with the worker, and the object's lock
 * decides whether a late page goes into that list or to the worker. A second startPrint is refused
 * with an exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;

/**
 * Print job for a consumer (cs) printer. startPrint hands it to the worker of the printer's
 * connection: USB, Port 9100 or BJNP.
 */
public class CsPrintJob extends PrintJob {

    /**
     * The context is only stored and handed back by getContext; the job id goes to PrintJob.
     */
    public CsPrintJob(Context context, int jobId) {
        super(jobId);
        mContext = context;
    }

    /**
     * Before startPrint the page joins the job's file list, which the worker prints. Afterwards it
     * goes to the worker, which appends it to that same list itself (fast mode).
     */
    @Override
    public void addPrintPage(PrintFile printFile) {
        PrintWorker worker;
        // startPrint holds the lock until the worker has taken the list, so a page is either in
        // the list then or goes to the worker. The worker is called outside the lock: its
        // callbacks may ask this job for its status.
        synchronized (this) {
            worker = mPrintWorker;
            // mPrintWorker is assigned only in startPrint, under this same lock, so null here
            // means the worker has not yet taken the list.
            if (worker == null) {
                mPrintFiles.add(printFile);
                return;
            }
        }
        // The base PrintWorker.addPrintPage appends to getPrintFiles(), the same list as above, so
        // the page ends up in one list either way.
        worker.addPrintPage(printFile);
    }

    /**
     * Synchronized, so a page added while the worker is created and started waits in addPrintPage
     * and then goes to the worker. The two checks come first, so a refused call creates no worker.
     */
    @Override
    public synchronized int startPrint(PrintCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        if (mPrintWorker != null) {
            throw new IllegalStateException("this method can be invoked only once");
        }

        // USB takes precedence over protocol. Otherwise protocol 3 (PORT9100) selects
        // Cnmpu2PrintWorker, and every other value, BJNP included, selects BjnpPrintWorker.
        // Example: WIFI with protocol 3 gives Cnmpu2PrintWorker; USB with protocol 3 gives
        // UsbPrintWorker.
        if (mInterfaceType == IjPrinter.INTERFACE_TYPE_USB) {
            mPrintWorker = new UsbPrintWorker(this);
        } else if (getProtocol() == ProtocolType.PORT9100) {
            mPrintWorker = new Cnmpu2PrintWorker(this);
        } else {
            mPrintWorker = new BjnpPrintWorker(this);
        }
        // The worker's result is returned as is, but mPrintWorker stays set even on -1, so a job
        // whose start failed cannot be started again.
        return mPrintWorker.startPrint(callback);
    }

    @Override
    public int stopPrint() {
        // Before startPrint there is nothing to cancel, so the cancel is refused.
        return mPrintWorker != null ? mPrintWorker.stopPrint() : -1;
    }

    @Override
    public int getStatus() {
        // 1 is idle, the status a new worker also holds.
        return mPrintWorker != null ? mPrintWorker.getStatus() : 1;
    }

    @Override
    public int getErrorCode() {
        return mPrintWorker != null ? mPrintWorker.getErrorCode() : 0;
    }

    @Override
    public String getSupportCode() {
        return mPrintWorker != null ? mPrintWorker.getSupportCode() : null;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @param interfaceType IjPrinter.INTERFACE_TYPE_WIFI or IjPrinter.INTERFACE_TYPE_USB
     */
    public void setInterfaceType(int interfaceType) {
        mInterfaceType = interfaceType;
    }

    /**
     * The list is kept, not copied: addPrintPage and the worker add to it later, so it must accept
     * add.
     */
    public void setPrintFiles(List<PrintFile> printFiles) {
        mPrintFiles = printFiles;
    }

    public List<PrintFile> getPrintFiles() {
        return mPrintFiles;
    }

    public void setPrintSettings(CsPrintSettings printSettings) {
        mPrintSettings = printSettings;
    }

    public CsPrintSettings getPrintSettings() {
        return mPrintSettings;
    }

    /**
     * Needs setPrintSettings first. The large-format slots are 65535.
     */
    public CLSSPrintSettingsInfo getClssPrintSettings() {
        // A new object is built on each call, so later changes to the settings show up in the next
        // call. set takes its values by position: eleven basic settings, three 65535, the colour
        // mode intent, thirteen 65535, then image correction, sharpness, scaling and borderless
        // extension. Moving one argument shifts the meaning of all the rest. Copies are not among
        // the values passed.
        CLSSPrintSettingsInfo clssInfo = new CLSSPrintSettingsInfo();
        clssInfo.set(mPrintSettings.getSize(),
                mPrintSettings.getMedia(),
                mPrintSettings.getBorder(),
                mPrintSettings.getColor(),
                mPrintSettings.getDuplex(),
                mPrintSettings.getQuality(),
                mPrintSettings.getInputBin(),
                mPrintSettings.getPaperGap(),
                mPrintSettings.getLoadMediaType(),
                mPrintSettings.getMultiTrayType(),
                mPrintSettings.getMultiTrayPos(),
                65535,
                65535,
                65535,
                mPrintSettings.getPrintColorModeIntent(),
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                mPrintSettings.getImagecorrection(),
                mPrintSettings.getSharpness(),
                mPrintSettings.getPrintscaling(),
                mPrintSettings.getBorderlessextension());
        return clssInfo;
    }

    /**
     * The job itself never reads this flag; it is stored only for getIsFastMode.
     */
    public void setIsFastMode(boolean isFastMode) {
        mIsFastMode = isFastMode;
    }

    public boolean getIsFastMode() {
        return mIsFastMode;
    }

    /**
     * The create strategy passes the announced total in fast mode and the file count otherwise;
     * nothing here checks it against the list.
     */
    public void setTotalPageNum(int totalPageNum) {
        mTotalPageNum = totalPageNum;
    }

    public int getTotalPageNum() {
        return mTotalPageNum;
    }

    public void setPrintMethod(int printMethod) {
        mPrintMethod = printMethod;
    }

    public int getPrintMethod() {
        return mPrintMethod;
    }

    public void setPrintCapabilityXml(String printCapabilityXml) {
        mPrintCapabilityXml = printCapabilityXml;
    }

    public String getPrintCapabilityXml() {
        return mPrintCapabilityXml;
    }

    public void setHostEnvironment(int hostEnvironment) {
        mHostEnvironment = hostEnvironment;
    }

    public int getHostEnvironment() {
        return mHostEnvironment;
    }

    public void setStartJobCommandType(int startJobCommandType) {
        mStartJobCommandType = startJobCommandType;
    }

    public int getStartJobCommandType() {
        return mStartJobCommandType;
    }

    /**
     * The create strategy sets true only when the printer's set-time capability equals 2.
     */
    public void setSupportsSetTimeCommand(boolean supportsSetTimeCommand) {
        mSupportsSetTimeCommand = supportsSetTimeCommand;
    }

    public boolean supportsSetTimeCommand() {
        return mSupportsSetTimeCommand;
    }

    public void setSupportsMediaDetectionCommand(boolean supportsMediaDetectionCommand) {
        mSupportsMediaDetectionCommand = supportsMediaDetectionCommand;
    }

    public boolean supportsMediaDetectionCommand() {
        return mSupportsMediaDetectionCommand;
    }

    public void setNextPageCommandCapability(int nextPageCommandCapability) {
        mNextPageCommandCapability = nextPageCommandCapability;
    }

    public int getNextPageCommandCapability() {
        return mNextPageCommandCapability;
    }

    public void setDiscGuideCommandCapability(int discGuideCommandCapability) {
        mDiscGuideCommandCapability = discGuideCommandCapability;
    }

    public int getDiscGuideCommandCapability() {
        return mDiscGuideCommandCapability;
    }

    public void setDiscPrintPreparationCommandCapability(int discPrintPreparationCommandCapability) {
        mDiscPrintPreparationCommandCapability = discPrintPreparationCommandCapability;
    }

    public int getDiscPrintPreparationCommandCapability() {
        return mDiscPrintPreparationCommandCapability;
    }

    /**
     * @param applicationId the caller's application id, sent with StartJob over Port 9100
     */
    public void setApplicationId(int applicationId) {
        mApplicationId = applicationId;
    }

    public int getApplicationId() {
        return mApplicationId;
    }

    private Context mContext;

    /**
     * Defaults to WIFI, so a job whose interface type is never set picks its worker by protocol
     * alone.
     */
    private int mInterfaceType = IjPrinter.INTERFACE_TYPE_WIFI;

    /**
     * Null until setPrintFiles; addPrintPage before startPrint adds to it directly, so it must be
     * set first.
     */
    private List<PrintFile> mPrintFiles;

    private CsPrintSettings mPrintSettings;

    private boolean mIsFastMode;

    private int mTotalPageNum;

    private int mPrintMethod;

    private String mPrintCapabilityXml;

    private int mHostEnvironment;

    private int mStartJobCommandType;

    private boolean mSupportsSetTimeCommand;

    private boolean mSupportsMediaDetectionCommand;

    private int mNextPageCommandCapability;

    private int mDiscGuideCommandCapability;

    private int mDiscPrintPreparationCommandCapability;

    private int mApplicationId;

    /**
     * Volatile because startPrint writes it under the lock, while stopPrint and the status getters
     * read it without the lock. It is null until startPrint and never cleared.
     */
    private volatile PrintWorker mPrintWorker;
}
