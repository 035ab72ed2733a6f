/*
 * Holds the state of a large-format print job and hands the printing to an LfpPrintWorker. A
 * creator fills it through the setters before startPrint. startPrint runs only once and builds the
 * worker with the job itself. From then on, stop, status, error code and support code are read
 * from that worker, and fixed defaults are returned before it exists. setPrintSizeAndArea runs the
 * layout calculation on the image size and writes the result back into the held settings.
 * getClssPrintSettings packs those settings into a CLSSPrintSettingsInfo.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.lf.util.LfSettingUtil;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;

public class LfPrintJob extends PrintJob {

    /**
     * This constructor leaves mContext null, so getContext returns null for a job built this way.
     */
    protected LfPrintJob(int jobId) {
        super(jobId);
    }

    public LfPrintJob(Context context, int jobId) {
        super(jobId);
        mContext = context;
    }

    /**
     * Appends to mPrintFiles, which stays null until setPrintFiles is called, so setPrintFiles
     * must come first. The file is also forwarded to the worker once startPrint has created one.
     */
    public void addPrintFile(PrintFile printFile) {
        mPrintFiles.add(printFile);
        if (mPrintWorker != null) {
            mPrintWorker.addPrintPage(printFile);
        }
    }

    @Override
    public void addPrintPage(PrintFile printFile) {
        // Pages added through the base-class path are forwarded to a running worker in the same
        // way. Before startPrint the page joins the job's list, which the worker takes.
        super.addPrintPage(printFile);
        // Unlike addPrintFile, this path stops appending to mPrintFiles once the worker exists and
        // only forwards the page.
        if (mPrintWorker != null) {
            mPrintWorker.addPrintPage(printFile);
        } else {
            mPrintFiles.add(printFile);
        }
    }

    public void setIsFastMode(boolean isFastMode) {
        mIsFastMode = isFastMode;
    }

    public boolean getIsFastMode() {
        return mIsFastMode;
    }

    public void setTotalPageNum(int totalPageNum) {
        mTotalPageNum = totalPageNum;
    }

    public int getTotalPageNum() {
        return mTotalPageNum;
    }

    public void setHasHdd(boolean hasHdd) {
        mHasHdd = hasHdd;
    }

    /**
     * Derived from mHasHdd, which defaults to false: 2 with an HDD and 1 without.
     */
    public int getJobExecutionMode() {
        if (mHasHdd) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Also follows mHasHdd: 1 with an HDD and 0 without, so a job that never calls setHasHdd
     * reports 0.
     */
    public int getJobExecutionTiming() {
        if (mHasHdd) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * With an HDD the box number is 0. Otherwise it is 65535.
     */
    public int getBoxNum() {
        if (mHasHdd) {
            return 0;
        } else {
            return 65535;
        }
    }

    @Override
    public int startPrint(PrintCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        // mIsStarted is set before the worker is built or started. A second call throws, even when
        // the first start returned an error.
        if (mIsStarted) {
            throw new IllegalStateException("this method can be invoked only once");
        }
        mIsStarted = true;

        // The worker is handed this job and replaces the null that the status getters below test
        // for.
        mPrintWorker = new LfpPrintWorker(this);
        return mPrintWorker.startPrint(callback);
    }

    @Override
    public int stopPrint() {
        // Before startPrint, stopPrint returns -1, getStatus returns 1, getErrorCode returns 0 and
        // getSupportCode returns null.
        return mPrintWorker != null ? mPrintWorker.stopPrint() : -1;
    }

    @Override
    public int getStatus() {
        return mPrintWorker != null ? mPrintWorker.getStatus() : 1;
    }

    @Override
    public int getErrorCode() {
        return mPrintWorker != null ? mPrintWorker.getErrorCode() : 0;
    }

    public void setPrintSettings(LfPrintSettings printSettings) {
        mPrintSettings = printSettings;
    }

    public void setCanDeviceCopies(boolean canDeviceCopies) {
        mCanDeviceCopies = canDeviceCopies;
    }

    public boolean getCanDeviceCopies() {
        return mCanDeviceCopies;
    }

    /**
     * Keeps the caller's list reference, so later addPrintFile calls append to that same list
     * object.
     */
    public void setPrintFiles(List<PrintFile> printFiles) {
        mPrintFiles = printFiles;
    }

    public void setPrintMethod(int printMethod) {
        mPrintMethod = printMethod;
    }

    public String getPrintCapabilityXml() {
        return mPrintCapabilityXml;
    }

    public void setPrintCapabilityXml(String printCapabilityXml) {
        mPrintCapabilityXml = printCapabilityXml;
    }

    public void setHostEnvironment(int hostEnvironment) {
        mHostEnvironment = hostEnvironment;
    }

    public int getStartJobCommandType() {
        return mStartJobCommandType;
    }

    public void setStartJobCommandType(int startJobCommandType) {
        mStartJobCommandType = startJobCommandType;
    }

    public void setSupportsSetTimeCommand(boolean supportsSetTimeCommand) {
        mSupportsSetTimeCommand = supportsSetTimeCommand;
    }

    public int getNextPageCommandCapability() {
        return mNextPageCommandCapability;
    }

    public void setNextPageCommandCapability(int nextPageCommandCapability) {
        this.mNextPageCommandCapability = nextPageCommandCapability;
    }

    public List<PrintFile> getPrintFiles() {
        return mPrintFiles;
    }

    public Context getContext() {
        return mContext;
    }

    public LfPrintSettings getPrintSettings() {
        return mPrintSettings;
    }

    public int getHostEnvironment() {
        return mHostEnvironment;
    }

    /**
     * Builds a new CLSSPrintSettingsInfo on each call from the current mPrintSettings, which must
     * already be set. The last four arguments are always 65535.
     */
    public CLSSPrintSettingsInfo getClssPrintSettings() {
        CLSSPrintSettingsInfo clssInfo = new CLSSPrintSettingsInfo();
        clssInfo.set(mPrintSettings.getSize(),
                mPrintSettings.getMediaType(),
                mPrintSettings.getBorder(),
                mPrintSettings.getColor(),
                mPrintSettings.getDuplex(),
                mPrintSettings.getQuality(),
                mPrintSettings.getInputBin(),
                mPrintSettings.getPaperGap(),
                mPrintSettings.getLoadMediaType(),
                mPrintSettings.getMultiTrayType(),
                mPrintSettings.getMultiTrayPos(),
                mPrintSettings.getQualityDetail(),
                mPrintSettings.getCustomPaperType(),
                mPrintSettings.getPrintPurpose(),
                mPrintSettings.getColorModeIntent(),
                mPrintSettings.getOrient(),
                mPrintSettings.getPrintAreaLeft(),
                mPrintSettings.getPrintAreaTop(),
                mPrintSettings.getPrintAreaWidth(),
                mPrintSettings.getPrintAreaHeight(),
                mPrintSettings.getRollFit(),
                mPrintSettings.getpaperSave(),
                mPrintSettings.getGrayScaleThroughMode(),
                mPrintSettings.getImageRotate(),
                mPrintSettings.getFitPage(),
                mPrintSettings.getResolution(),
                mPrintSettings.getCustomWidth(),
                mPrintSettings.getCustomHeight(),
                65535,
                65535,
                65535,
                65535);
        return clssInfo;
    }

    public boolean supportsSetTimeCommand() {
        return mSupportsSetTimeCommand;
    }

    public int getPrintMethod() {
        return mPrintMethod;
    }

    public boolean supportsMediaDetectionCommand() {
        return mSupportsMediaDetectionCommand;
    }

    public void setSupportsMediaDetectionCommand(boolean supportsMediaDetectionCommand) {
        mSupportsMediaDetectionCommand = supportsMediaDetectionCommand;
    }

    @Override
    public String getSupportCode() {
        return mPrintWorker != null ? mPrintWorker.getSupportCode() : null;
    }

    /**
     * Uses the image pixel size and the held settings to compute paper size, print area, rotation,
     * fit and orientation, then stores them in mPrintSettings. It returns true on success. It
     * returns false when roll fit is asked for without a roll input bin, or when the layout
     * calculation throws CLSS_Exception. In both of those cases the settings are reset to size 4,
     * a 0 by 0 custom size and the fallback print area.
     */
    public boolean setPrintSizeAndArea(int imgWidth, int imgHeight) {

        // Fallback print area used when the layout cannot be applied
        int printAreaLeft = 300;
        int printAreaTop = 300;
        int printAreaWidth = 20400;
        int printAreaHeight = 29100;
        // Border value 2 moves the fallback origin from (300, 300) to (-300, -300). The fallback
        // width and height stay 20400 by 29100.
        if (mPrintSettings.getBorder() == 2) {
            printAreaLeft = -300;
            printAreaTop = -300;
        }
        try {
            CNLFPrintsettings layoutSettings = new CNLFPrintsettings();
            CNLFLayoutInformation layout = new CNLFLayoutInformation();
            Mes.d("pixcel W-H" + imgWidth + "," + imgHeight);
            layoutSettings.imagePixelWidth = imgWidth;
            layoutSettings.imagePixelHeight = imgHeight;
            layoutSettings.borderless = mPrintSettings.getBorder();
            int cnlfBinType;
            // Input bins 39 and 40 map to the roll type and 37 to the cut type. Any other bin maps
            // to none. The same 39 or 40 test gates roll fit below.
            switch (mPrintSettings.getInputBin()) {
                case 39:
                case 40:
                    cnlfBinType = CNLF_Define.CNLF_INPUTBIN_TYPE_ROLL;
                    break;
                case 37:
                    cnlfBinType = CNLF_Define.CNLF_INPUTBIN_TYPE_CUT;
                    break;
                default:
                    cnlfBinType = CNLF_Define.CNLF_INPUTBIN_TYPE_NONE;
                    break;
            }

            layoutSettings.inputbinType = cnlfBinType;
            Mes.d("CLNFBinType : " + cnlfBinType);
            // ROLL_FIT_EXPAND requests roll fit and ACTUAL_SIZE actual size. Any other value is
            // taken as a fixed paper size from getSize.
            if (mPrintSettings.getActualSizeOrRollFit() == LfSettingUtil.ROLL_FIT_EXPAND) {
                // Roll fit is accepted only on a roll bin, and only then is the roll paper width
                // passed to the layout.
                if (mPrintSettings.getInputBin() == 39 ||
                        mPrintSettings.getInputBin() == 40) {
                    layoutSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT;
                    layoutSettings.rollPaperWidth = mPrintSettings.getRollPaperWidth();
                } else {
                    // On any other bin the method falls back and returns before the layout
                    // calculation runs.
                    Mes.e("");
                    // ROLLFIT Print with no Media
                    mPrintSettings.setSize(4);
                    mPrintSettings.setCustomSize(0,
                            0);
                    mPrintSettings.setPrintArea(printAreaLeft,
                            printAreaTop,
                            printAreaWidth,
                            printAreaHeight);
                    return false;
                }
            } else if (mPrintSettings.getActualSizeOrRollFit() == LfSettingUtil.ACTUAL_SIZE) {
                // Only the fixed-size branch copies getSize into layoutSettings.paperSize. The
                // actual-size and roll-fit branches leave paperSize as it was.
                layoutSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ACTUAL;
            } else {
                layoutSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED;
                layoutSettings.paperSize = mPrintSettings.getSize();
            }
            layoutSettings.rotateManual = mPrintSettings.getImageRotate();
            layoutSettings.autoRotateSet = mPrintSettings.getAutoRotateSet();

            CNLFCalcLayoutInformation.cnlfGetLayoutInformation(layoutSettings, layout);
            // For roll fit with rotation 3, a recommended height above the calculated one replaces
            // it. The print area height then becomes that paper height minus printAreaLeft counted
            // twice. Example: recommended 50000, calculated 40000, printAreaLeft 300 gives paper
            // height 50000 and print area height 49400. A recommendation at or below 40000 leaves
            // the layout unchanged.
            if (layout.rollfit == 1 && layout.rotate == 3) {
                long operationHeight = mPrintSettings.getCustomheightRecommented();
                if (operationHeight > layout.customPaperHeight) {
                    layout.customPaperHeight = operationHeight;
                    layout.printAreaHeight = layout.customPaperHeight
                            - (layout.printAreaLeft * 2);
                }
            }

            Mes.d("PaperSize Height=" + layout.customPaperHeight
                    + " Width=" + layout.customPaperWidth);
            Mes.d("PrintArea Height=" + layout.printAreaHeight
                    + " Width=" + layout.printAreaWidth);
            // The paper size is always written. The custom size and the print area are each
            // written only when both of their long values fit in an int; a width of 3,000,000,000
            // is above Integer.MAX_VALUE (2,147,483,647), so it is only logged and the earlier
            // values stay.
            mPrintSettings.setSize(layout.paperSize);
            // customPaperSize Overflow Check
            if (layout.customPaperWidth > Integer.MAX_VALUE ||
                    layout.customPaperHeight > Integer.MAX_VALUE) {
                Mes.e("customPaperSize is Overflow ");
            } else {
                mPrintSettings.setCustomSize((int) layout.customPaperWidth,
                        (int) layout.customPaperHeight);
            }
            // printAreaSize Overflow Check
            if (layout.printAreaWidth > Integer.MAX_VALUE ||
                    layout.printAreaHeight > Integer.MAX_VALUE) {
                Mes.e("printAreaSize is Overflow ");
            } else {
                mPrintSettings.setPrintArea(layout.printAreaLeft,
                        layout.printAreaTop,
                        (int) layout.printAreaWidth,
                        (int) layout.printAreaHeight);
            }
            // These layout results are written back, so later reads such as getClssPrintSettings
            // see the computed fit, rotation, roll fit and orientation.
            mPrintSettings.setFitPage(layout.fitpage);
            mPrintSettings.setImageRotate(layout.rotate);
            mPrintSettings.setRollFit(layout.rollfit);
            mPrintSettings.setOrient(layout.paperOrient);
            return true;
        } catch (CLSS_Exception e) {
            Mes.e("");
            mPrintSettings.setSize(4);
            mPrintSettings.setCustomSize(0,
                    0);
            mPrintSettings.setPrintArea(printAreaLeft,
                    printAreaTop,
                    printAreaWidth,
                    printAreaHeight);
            return false;
        }
    }

    private boolean mIsStarted = false;

    private Context mContext;

    private LfPrintSettings mPrintSettings;

    private boolean mCanDeviceCopies = false;

    private int mHostEnvironment;

    private int mStartJobCommandType;

    private boolean mSupportsSetTimeCommand;

    private int mNextPageCommandCapability;

    /**
     * Null until setPrintFiles is called, and from then on the same list object the caller passed
     * in.
     */
    private List<PrintFile> mPrintFiles;

    private int mPrintMethod;

    private String mPrintCapabilityXml;

    /**
     * Null until startPrint. The stop, status, error and support-code methods choose their
     * defaults by testing it for null.
     */
    private LfpPrintWorker mPrintWorker;

    /**
     * Selects the values returned by getJobExecutionMode, getJobExecutionTiming and getBoxNum.
     */
    private boolean mHasHdd = false;

    private boolean mSupportsMediaDetectionCommand;

    private boolean mIsFastMode;

    private int mTotalPageNum;

    private void calcRotate(int imgWidth, int imgHeight) {
        mPrintSettings.setImageRotate(2);
    }
}
