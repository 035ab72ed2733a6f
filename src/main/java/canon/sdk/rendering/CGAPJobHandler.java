/*
 * Renders a JSON array of page descriptions to image files one page at a time and feeds them into
 * a single print job for either a CS or an LF printer, reporting progress to a Cordova callback.
 * startPrint launches PrintWorkerThread, which renders each page through mClient. The first
 * successful page goes into mFiles and starts PrintingThread, which builds the job from mFiles and
 * the full page count; every later page is handed to that job with addPrintPage. A page whose
 * JSON, minus its "id" key, equals the previous rendered page reuses the previous image instead of
 * being rendered again. The threads coordinate through the volatile fields mJob, mIsCanceled and
 * mIsRenderingReady and through mPrintLockObject, while job status reaches the caller as JSON
 * built by LfPrintCallback or CsPrintCallback.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.fenrovex.bsd.ad.sdk.core.job.JobError;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageProcessor;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CGAP JOB Handler.
 */
public class CGAPJobHandler {
    /** TAG. */
    private static final String TAG = "CGAPJobHandler";
    /** Output folder path. */
    protected static String mDstPath;

    /** application context. */
    private Context mContext;
    /** cordova context. */
    private Activity mActivity;
    /** The rendering SDK. */
    private final SVGRendererClientExt1 mClient = new SVGRendererClientExt1();
    /** Cordova callback context. */
    private CallbackContext mCallbackContext = null;
    /** Print file list. */
    private List<PrintFile> mFiles = new ArrayList<PrintFile>();
    /** Total page count. */
    private int totalPage = 1;
    /** Print job. */
    private volatile PrintJob mJob = null;
    /** Print SDK callback. */
    private PrintCallback mPrintCallback = null;
    /** lock object. */
    private final Object mPrintLockObject = new Object();
    /** cancel flag. */
    private volatile boolean mIsCanceled = false;
    /** rendering ready flag. */
    private volatile boolean mIsRenderingReady = false;
    /** JobName. */
    private String mJobName = null;

    /**
     * JSON text, with "id" removed, of the page last rendered successfully; it is written only in
     * onSuccess and compared with each new page to decide whether rendering can be skipped.
     */
    private String mPrevJsonObjectStr = null;
    private String mCurrentJsonObjectStr = null;
    /**
     * Image URI last queued, after any trimming, so a skipped page prints exactly the same file as
     * the page it repeats.
     */
    private Uri mPrevJpegUri = null;

    /**
     * Language tag passed to the print callbacks; an empty value makes them fall back to the
     * system locale on their first report.
     */
    private String mLang = "";
    /**
     * Notified with finishedCallback whenever a result marked isFinished "true" is produced, both
     * here in setCanceledStatus and in the print callbacks.
     */
    private Callback mCallback = null;

    /**
     * Application id handed to PrintJobFactory.createPrintJob for both printer kinds.
     */
    private int mAppId;

    /**
     * Starts at 1 and grows by one for every page queued, rendered or skipped; in this class it is
     * read only for log messages.
     */
    private int mRenderedPageNum;

    private LfPrintJob mLfJob;

    /**
     * Built by PrintingThread from mFiles, so it carries only the first rendered page plus the
     * total page count.
     */
    private PrintProperties mProperties;

    /**
     * Its runtime type decides the whole print path: an IjCsPrinter gets CS settings, job and
     * callback, and anything else is cast to IjLfPrinter. A null printer makes PrintingThread
     * return without creating a job.
     */
    private IjPrinter mIjPrinter;

    /**
     * One element per page; its length is the total page count reported to the job and the
     * callbacks, repeated pages included.
     */
    private JSONArray mSvgJsonArray;

    /** The printing thread started with the first rendered page. */
    private Thread mPrintingThread;

    /** Set once the canceled status has been sent. */
    private final AtomicBoolean mCanceledStatusSent = new AtomicBoolean(false);

    /**
     * Only stores its arguments; no rendering or printing starts until startPrint. mJob is reset
     * to null so the worker waits for PrintingThread to publish a job.
     */
    public CGAPJobHandler(final Activity activity, final CallbackContext callbackContext, final IjPrinter ijPrinter,
            final JSONArray svgJsonArray, final int appID, final Callback callback, final String lang) {
        this.mActivity = activity;
        this.mCallbackContext = callbackContext;
        this.mIjPrinter = ijPrinter;
        this.mSvgJsonArray = svgJsonArray;
        this.mAppId = appID;
        mJob = null;
        mRenderedPageNum = 1;
        this.mCallback = callback;
        this.mLang = lang;
    }

    /**
     * Cancel print.
     */
    private void executeCancel() {

        // With a job, only stopPrint is called and this method sends nothing itself. Without one,
        // no print callback exists yet, so the canceled result is sent directly.
        if (mJob != null) {
            mJob.stopPrint();
        } else {
            // status canceled.
            this.setCanceledStatus();
        }
    }

    /**
     * Set CS print settings.
     * @param ijPrinter IjCsPrinter
     * @param pcdSettings CsPrintSettings
     */
    private void setCsPrintSettings(final IjCsPrinter ijPrinter, final CsPrintSettings pcdSettings) {
        // Each field is copied from the printer's image print settings into the fresh
        // CsPrintSettings that createPrintJob receives; unlike the LF path, no job name is applied
        // here.
        pcdSettings.setMedia(ijPrinter.getImgPrintSettings().getMedia());
        pcdSettings.setSize(ijPrinter.getImgPrintSettings().getSize());
        pcdSettings.setDuplex(ijPrinter.getImgPrintSettings().getDuplex());
        pcdSettings.setBorder(ijPrinter.getImgPrintSettings().getBorder());
        pcdSettings.setColor(ijPrinter.getImgPrintSettings().getColor());
        pcdSettings.setQuality(ijPrinter.getImgPrintSettings().getQuality());
        pcdSettings.setInputBin(ijPrinter.getImgPrintSettings().getInputBin());
        pcdSettings.setPaperGap(ijPrinter.getImgPrintSettings().getPaperGap());
        pcdSettings.setLoadMediaType(ijPrinter.getImgPrintSettings().getLoadMediaType());
        pcdSettings.setMultiTrayType(ijPrinter.getImgPrintSettings().getMultiTrayType());
        pcdSettings.setMultiTrayPos(ijPrinter.getImgPrintSettings().getMultiTrayPos());
        pcdSettings.setCopies(ijPrinter.getImgPrintSettings().getCopies());
        pcdSettings.setImagecorrection(ijPrinter.getImgPrintSettings().getImagecorrection());
        pcdSettings.setSharpness(ijPrinter.getImgPrintSettings().getSharpness());
        pcdSettings.setPrintscaling(ijPrinter.getImgPrintSettings().getPrintscaling());
        pcdSettings.setBorderlessextension(ijPrinter.getImgPrintSettings().getBorderlessextension());
        pcdSettings.setColorModeIntent(ijPrinter.getImgPrintSettings().getPrintColorModeIntent());

    }

    /**
     * Set LF print settings.
     * @param ijPrinter IjLfPrinter
     * @param plpSettings LfPrintSettings
     */
    private void setLfPrintSettings(final IjLfPrinter ijPrinter, final LfPrintSettings plpSettings) {
        // Copies the LF image print settings first; the bin lookup, job name, copies and
        // through-mode rule below depend on values already set here.
        plpSettings.setSize(ijPrinter.getImgPrintSettings().getSize());
        plpSettings.setBorder(ijPrinter.getImgPrintSettings().getBorder());
        plpSettings.setColor(ijPrinter.getImgPrintSettings().getColor());
        plpSettings.setQuality(ijPrinter.getImgPrintSettings().getQuality());
        plpSettings.setInputBin(ijPrinter.getImgPrintSettings().getInputBin());
        plpSettings.setPrintPurpose(ijPrinter.getImgPrintSettings().getPrintPurpose());
        plpSettings.setColorModeIntent(ijPrinter.getImgPrintSettings().getColorModeIntent());
        plpSettings.setOrient(ijPrinter.getImgPrintSettings().getOrient());
        plpSettings.setRollFit(ijPrinter.getImgPrintSettings().getRollFit());
        plpSettings.setPaperSave(ijPrinter.getImgPrintSettings().getpaperSave());
        plpSettings.setPrefPrintSettingGrayScaleThrough(ijPrinter.getImgPrintSettings().getGrayScaleThroughMode());
        plpSettings.setImageRotate(ijPrinter.getImgPrintSettings().getImageRotate());
        plpSettings.setFitPage(ijPrinter.getImgPrintSettings().getFitPage());
        plpSettings.setResolution(ijPrinter.getImgPrintSettings().getResolution());
        plpSettings.setCustomSize(ijPrinter.getImgPrintSettings().getCustomWidth(),
                ijPrinter.getImgPrintSettings().getCustomHeight());
        plpSettings.setPrintArea(ijPrinter.getImgPrintSettings().getPrintAreaLeft(),
                ijPrinter.getImgPrintSettings().getPrintAreaTop(),
                ijPrinter.getImgPrintSettings().getPrintAreaWidth(),
                ijPrinter.getImgPrintSettings().getPrintAreaHeight());

        plpSettings.setRollPaperWidth(ijPrinter.getImgPrintSettings().getRollPaperWidth());

        // Custom height
        int intInputBin = plpSettings.getInputBin();
        // Stays 0 unless a matching bin is found with a recommended custom height.
        int intPaperSize = 0;
        int intCap = 0;
        // Linear search for the capability index whose id equals the chosen input bin. With no
        // match the loop runs out and intCap ends equal to the capability length.
        for (intCap = 0; intCap < ijPrinter.getCapInputBinLength(); intCap++) {
            if (ijPrinter.getCapInputBinId(intCap) == intInputBin) {
                break;
            }
        }

        // Setting Custom height.
        if (intCap != ijPrinter.getCapInputBinLength()) {
            // Reached only when the bin was found. For example, with three bins and the chosen one
            // at index 1, the recommended pattern for index 1 is read and its first element
            // becomes the custom height.
            long[] customPattern = ijPrinter.getCapPaperSizeCustomHeightRecommented(intCap);
            intPaperSize = (int) customPattern[0];
            plpSettings.setCustomheightRecommented(intPaperSize);
        }

        // The name must be set through setJobName before PrintingThread builds the settings, or
        // the default name stays.
        if (mJobName != null) {
            plpSettings.setJobName(mJobName);
        }

        // Copies.
        plpSettings.setCopies(ijPrinter.getImgPrintSettings().getCopies());

        // through mode.
        if (plpSettings.getSize() == 81
                && plpSettings.getRollFit() == 1) {
            // Size 81 with roll fit 1 is the only combination that turns through mode off, and in
            // that case the size is replaced with 61438; every other combination keeps through
            // mode on with the size unchanged.
            plpSettings.setThroughMode(false);
            // Custom mode
            plpSettings.setSize(61438);
        } else {
            plpSettings.setThroughMode(true);
        }
    }

    /**
     * Cancel print finished.
     */
    private void setCanceledStatus() {
        // Several threads can see the cancel (worker, printing thread); the caller is told once.
        if (mCanceledStatusSent.getAndSet(true)) {
            // getAndSet returns the previous value, so the first caller sees false and sends the
            // result, and every later caller returns here. For example, the worker and a failed
            // job creation can both end in executeCancel while mJob is null, yet only one canceled
            // result reaches Cordova.
            return;
        }
        JSONObject pluginResult = new JSONObject();


        // Unlike the print callbacks, this result uses the system locale rather than mLang.
        String lang = CgapUtil.getSystemLocale();
        // result
        try {
            pluginResult.put("lang", lang);
            pluginResult.put("result", "true");
            pluginResult.put("printerStatus", "");
            pluginResult.put("supportCode", "");
            // Same id and message key the print callbacks use for job status 5, so the caller sees
            // one canceled format whichever path reports it.
            pluginResult.put("jobStatusId", "5");
            pluginResult.put("jobStatus", "4000_043_job_status_canceled");
            pluginResult.put("isFinished", "true");

            // finishedCallback runs inside the try, so an IllegalStateException it throws is only
            // printed and the result is still sent below.
            if (mCallback != null) {
                mCallback.finishedCallback();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, pluginResult);
        // Keeping the callback lets the same Cordova context receive further results after this
        // one.
        result.setKeepCallback(true);
        if (mCallbackContext != null) {
            mCallbackContext.sendPluginResult(result);
        }

    }

    /**
     * To set the job name.
     * @param jobName The job name.
     */
    public void setJobName(String jobName) {
        // Read only by setLfPrintSettings, so it affects LF jobs, and only when set before
        // PrintingThread runs.
        mJobName = jobName;
    }

    /**
     * Start printing.
     */
    public void startPrint() {
        // A cancelPrint made before starting is reported as canceled at once and no rendering
        // thread is created.
        if (mIsCanceled == true) {
            setCanceledStatus();
        } else {
            // Each call starts a new worker thread; the per-run state it relies on is reset at the
            // top of its run method.
            new PrintWorkerThread().start();
        }
    }

    // Private class

    /**
     * Rendering thread that feeds pages to the print job.
     */
    private class PrintWorkerThread extends Thread {

        @Override
        public void run() {
            // Runs the page loop on its own thread: render or reuse each page, then block until it
            // has been queued before moving to the next page.
            SDKCustomLog.d(TAG, "<PrintWorkerThread> start!");

            // The power lock is held for the whole loop and released after the try, so an
            // Exception that ends the loop still reaches the unlock.
            Context context = mActivity.getApplicationContext();
            PowerControllerSingleton powerController = PowerControllerSingleton.getInstance(context);
            powerController.lock();
            try {
                // Clears the renderer's cancel flag, which cancelPrint sets to true, so an earlier
                // cancel does not stop this run's rendering.
                SVGRenderer.setCancelRendering(false);

                // Resets repeat detection so the first page of this run is never treated as a
                // repeat of an earlier run.
                mCurrentJsonObjectStr = null;
                mPrevJsonObjectStr = null;
                mPrevJpegUri = null;

                for (int index = 0; index < mSvgJsonArray.length(); index++) {

                    // Set before the branch so a skipped page leaves it true and the wait at the
                    // bottom of the loop ends immediately.
                    mIsRenderingReady = true;

                    // Works on a copy made through toString, so removing "id" leaves the array
                    // element intact for the renderer. Pages {"id":1,"svg":A} and {"id":2,"svg":A}
                    // both become {"svg":A} and compare equal.
                    JSONObject jsonObjectTemp = new JSONObject(mSvgJsonArray.getJSONObject(index).toString());
                    jsonObjectTemp.remove("id");
                    mCurrentJsonObjectStr = jsonObjectTemp.toString();

                    // On the first page mPrevJsonObjectStr is null and equals returns false, so
                    // the first page is always rendered.
                    if (mCurrentJsonObjectStr.equals(mPrevJsonObjectStr)) {

                        // Rendering skip.
                        while (mJob == null) {
                            Thread.sleep(100);
                            if (mIsCanceled == true) {
                                executeCancel();
                                break;
                            }
                        }
                        if (mJob == null) {
                            break;
                        }

                        SDKCustomLog.d(TAG, "<PrintWorkerThread> (rendering skip) : uri" + mPrevJpegUri);
                        // Counts the reused page like a rendered one, keeping log numbers in step
                        // with the page index.
                        mRenderedPageNum++;

                        // Queues the previous image again; nothing is re-rendered and mPrevJpegUri
                        // keeps its value.
                        mJob.addPrintPage(new PrintFile(mPrevJpegUri));

                    } else {

                        // Cleared so the wait below blocks until onSuccess marks this page queued.
                        mIsRenderingReady = false;
                        // The original array element, with its "id", is what gets rendered; the
                        // stripped copy serves only for comparison. The result comes back through
                        // onSuccess or onFailure.
                        mClient.rendering(mSvgJsonArray.getJSONObject(index), new SVGRendererCallback() {

                            @Override
                            public void onSuccess(String path) {

                                // The lock makes the check-and-start of PrintingThread and the
                                // updates to the previous-page fields one step relative to other
                                // onSuccess calls, so at most one printing thread is created.
                                synchronized (mPrintLockObject) {

                                    // The renderer reports a plain file path; the job takes URIs,
                                    // so it is wrapped as a file URI.
                                    Uri imageUri = Uri.parse("file://" + path);

                                    // Only for a CS printer whose media setting is 35 is the image
                                    // first run through ImageProcessor, and its output URI
                                    // replaces the rendered file's URI for printing and reuse.
                                    if (mIjPrinter instanceof IjCsPrinter
                                            && ((IjCsPrinter) mIjPrinter).getImgPrintSettings().getMedia() == 35) {


                                        File image = new File(path);

                                        // Instance generation of FileUtil is necessary.
                                        FileUtil.initializeDefinition(mActivity.getApplicationContext());
                                        FileUtil.init_mkdir(mActivity.getApplicationContext());

                                        ImageData data = new ImageData(Uri.fromFile(image));

                                        // Judging Landscape or Portrait.
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inJustDecodeBounds makes decodeFile fill only outWidth
                                        // and outHeight without loading pixels. A 1200x800 image
                                        // gives orientation 1, while 800x1200 or a square
                                        // 1000x1000 gives 0.
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                                        int orientation =
                                                (options.outWidth > options.outHeight) ? 1 : 0;

                                        // The trimming rectangle covers the whole image, from 0,0
                                        // to its full width and height.
                                        RectF rect = new RectF(0, 0, options.outWidth, options.outHeight);
                                        data.setReverse(true);
                                        data.setTrimmingRect(rect);
                                        data.setTrimmingEnabled(true);
                                        data.setTrimmingOrientation(orientation);

                                        // Uses the application context taken at the top of run for
                                        // the content resolver.
                                        ImageProcessor imageProcessor = new ImageProcessor(context.getContentResolver());
                                        imageProcessor.trim(data);

                                        imageUri = data.getOutputUri();
                                    }

                                    // True only for the first page that renders successfully.
                                    // Checking mPrintingThread as well stops a second thread from
                                    // starting while the first is still creating its job.
                                    if (mJob == null && mPrintingThread == null) {

                                        SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is null) : path" + path);
                                        mRenderedPageNum++;
                                        SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is null) : RenderedPageNum"
                                                + mRenderedPageNum);

                                        // The only place mFiles is filled, so the job starts with
                                        // just this first page and later pages arrive through
                                        // addPrintPage.
                                        mFiles.add(new PrintFile(imageUri));

                                        // Job creation, which for LF printers may retry for a long
                                        // time, runs on its own thread so it does not block this
                                        // callback.
                                        mPrintingThread = new PrintingThread();
                                        mPrintingThread.start();

                                    } else {

                                        // The printing thread may not have made its job yet.
                                        try {
                                            // Job creation may still be running, so this waits in
                                            // 100 ms steps. The wait also ends on cancel or when
                                            // the printing thread has exited, for example after a
                                            // null printer or a failed job; if mJob is still null
                                            // afterwards, the page is not added.
                                            while (mJob == null && !mIsCanceled && mPrintingThread.isAlive()) {
                                                Thread.sleep(100);
                                            }
                                        } catch (InterruptedException e) {
                                            SDKCustomLog.printStackTrace(e);
                                        }

                                        SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is not null) : path" + path);
                                        mRenderedPageNum++;
                                        SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is not null) : RenderedPageNum"
                                                + mRenderedPageNum);

                                        if (mJob != null) {
                                            mJob.addPrintPage(new PrintFile(imageUri));
                                        }
                                    }

                                    // Releases the worker's wait for this page and records it as
                                    // the reference for repeat detection and reuse.
                                    mIsRenderingReady = true;
                                    mPrevJsonObjectStr = mCurrentJsonObjectStr;
                                    mPrevJpegUri = imageUri;
                                }
                            }

                            @Override
                            public void onFailure(String errorMessage) {

                                // Rendering error.
                                // status canceled. The flag also ends the worker's wait.
                                mIsCanceled = true;
                                executeCancel();

                                // If rendering exceeds the retry limit, code 2016 is
                                // returned.
                                if (errorMessage.equals("Failed to rendering: exceeds retry max.")) {

                                    JSONObject pluginResult = new JSONObject();

                                    try {
                                        pluginResult.put("result", "false");
                                        pluginResult.put("code", "2016");
                                        pluginResult.put("message", "Create job error");
                                        PluginResult result = new PluginResult(PluginResult.Status.OK, pluginResult);
                                        result.setKeepCallback(true);
                                        mCallbackContext.sendPluginResult(result);
                                    } catch (JSONException e) {
                                        SDKCustomLog.printStackTrace(e);
                                    }
                                    return;
                                }
                            }
                        }, mActivity);
                    }

                    // Cancel print.
                    if (mIsCanceled) {
                        // Checked right after a rendering request, possibly before its callback
                        // arrives. This may repeat the executeCancel already made by onFailure,
                        // and setCanceledStatus's guard keeps the canceled result to a single
                        // send.
                        executeCancel();
                        break;
                    }


                    // Busy-waits in 100 ms steps until the current page has been rendered and
                    // queued. A skipped page never clears the flag, so the loop ends at once for
                    // it. A cancel or a failed rendering ends the run; onFailure reports it.
                    while (true) {
                        if (mIsRenderingReady || mIsCanceled) {
                            break;
                        } else {
                            Thread.sleep(100);
                        }
                    }
                    if (!mIsRenderingReady) {
                        break;
                    }
                }

            } catch (Exception e) {
                // A JSON or interrupt exception anywhere in the loop ends the run as a cancel, so
                // the caller still gets a final status.
                mIsCanceled = true;
                executeCancel();
            }
            // Paired with the lock at the top of run; reached after normal completion, a break or
            // a caught Exception.
            powerController.unlock();
        }
    }

    /**
     * Print Thread.
     */
    private class PrintingThread extends Thread {

        @Override
        public void run() {

            // Creates the job from the first page and starts it; the worker keeps adding pages as
            // they render.
            SDKCustomLog.d(TAG, "<PrintingThread> Start");

            // Returns without a job or any status result; the worker's wait in onSuccess then ends
            // because this thread is no longer alive.
            if (mIjPrinter == null) {
                return;
            }

            mContext = mActivity.getApplicationContext();

            PrintJobFactory factory = new PrintJobFactory(mContext);

            // The full array length, repeated pages included, since those are also queued with
            // addPrintPage.
            totalPage = mSvgJsonArray.length();

            SDKCustomLog.d(TAG, "<PrintingThread> totalPage :" + totalPage);

            // The properties get the whole page count while mFiles holds a single file; the rest
            // is delivered through addPrintPage.
            mProperties = new PrintProperties(mFiles);
            mProperties.setIsFastMode(true);
            mProperties.setTotalPage(totalPage);

            if (mIjPrinter instanceof IjCsPrinter) {

                IjCsPrinter csPrinter = (IjCsPrinter) mIjPrinter;
                CsPrintSettings settings = new CsPrintSettings();
                setCsPrintSettings(csPrinter, settings);
                // A CS job is attempted only once; a null job is handled as a cancel.
                CsPrintJob job = (CsPrintJob) factory.createPrintJob(mIjPrinter, settings, mProperties, mAppId);
                if (job == null) {
                    // The flag also ends the worker's wait for a job to add a repeated page to.
                    mIsCanceled = true;
                    executeCancel();
                    return;
                }
                // Built before mJob is set so the callback is ready when startPrint runs.
                PrintCallback callback = new CsPrintCallback(job, mCallbackContext, totalPage, mCallback, mLang);

                // Assigning the volatile mJob publishes the job to the worker, which may add pages
                // from here on, even before startPrint is called below.
                mJob = job;
                mPrintCallback = callback;

            } else {

                try {
                    IjLfPrinter lfPrinter = (IjLfPrinter) mIjPrinter;
                    LfPrintSettings settings = new LfPrintSettings();
                    setLfPrintSettings(lfPrinter, settings);

                    LfPrintJob job = null;
                    // LF job creation is retried every second until a job exists or a cancel is
                    // seen after an attempt. For example, two null results and then a job take
                    // about two seconds.
                    while (job == null) {

                        job = (LfPrintJob) factory.createPrintJob(mIjPrinter, settings, mProperties,
                                mAppId);

                        if (job == null) {
                            Thread.sleep(1000);
                        }

                        // Cancel print.
                        if (mIsCanceled) {
                            break;
                        }
                    }

                    // The page total the callback reports is totalPage multiplied by the job's
                    // copies.
                    PrintCallback callback = new LfPrintCallback(job, mCallbackContext, totalPage, mCallback, mLang);

                    mJob = job;
                    mPrintCallback = callback;

                } catch (Exception e) {
                    // Any exception while building settings, creating the job or building the
                    // callback ends here without a job being started; if mJob is still null,
                    // executeCancel sends the canceled result directly.
                    executeCancel();
                    return;
                }
            }
            // start print.
            mJob.startPrint(mPrintCallback);
        }
    }

    /**
     * LFPrintCallback class.
     */
    private static class LfPrintCallback implements PrintCallback {

        // JOBクラス
        private LfPrintJob mSubLfJob;
        // 印刷の進捗
        private int mSubPrintingPage = 1;
        // Total page amount
        private int mSubTotalPage;
        // Cordova Context
        private CallbackContext mSubCallbackContext;
        // 言語設定
        private String mSubLang = "";
        // Callback Object
        private Callback mCallback = null;

        /**
         * Holds the progress counter and caller context for an LF job. With 3 pages and 2 copies,
         * mSubTotalPage is 6, and the counter starts at page 1.
         */
        LfPrintCallback(LfPrintJob job, CallbackContext callbackContext, int total, Callback cb, String lang) {

            this.mSubLfJob = job;
            mSubPrintingPage = 1;
            mSubTotalPage = total * mSubLfJob.getPrintSettings().getCopies();
            mSubLang = lang;

            mSubCallbackContext = callbackContext;
            mCallback = cb;
        }

        /**
         * Every report starts from default fields with isFinished "false" and empty printer
         * status, and the switch then overrides them for the given job status.
         */
        @Override
        public void onStatusUpdate(int jobStatus) {

            // Error Null
            String errorNull = "";

            // JSON List
            JSONObject jsonList = new JSONObject();

            // JSON
            try {
                // result
                jsonList.put("result", "true");
                // JOB id
                jsonList.put("jobId", mSubLfJob.getJobId());
                // Total number of pages
                jsonList.put("totalPage", mSubTotalPage);
                // Printing page
                jsonList.put("printingPage", mSubPrintingPage);
                // isFinished
                jsonList.put("isFinished", "false");
                // Printer status id
                jsonList.put("printerStatusId", errorNull);
                // Printer status
                jsonList.put("printerStatus", errorNull);
                // Support Code
                jsonList.put("supportCode", errorNull);
                // 1:Idle, 2:Printing, 3:Finished, 4:Canceling, 5:Canceled,
                // 6/7:Stopped or error, displayed as string after conversion
                SDKCustomLog.d(TAG, "jobStatus : " + jobStatus);

                // Resolved once and kept, so later reports reuse the same locale.
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }

                jsonList.put("lang", mSubLang);

                int errorCode;
                switch (jobStatus) {

                // Status 3 is the only normal completion; it and status 5 set isFinished to "true"
                // outside the error branch.
                case 3:
                    // Printer status
                    jsonList.put("jobStatusId", "3");
                    jsonList.put("jobStatus", "4000_042_job_status_finished");
                    jsonList.put("isFinished", "true");
                    break;

                case 2:
                    jsonList.put("jobStatusId", "2");
                    jsonList.put("jobStatus", "16_1_printing");
                    break;

                case 1:
                    jsonList.put("jobStatusId", "1");
                    jsonList.put("jobStatus", "3010_26_PrinterStatus_Idle");
                    break;

                case 4:
                    jsonList.put("jobStatusId", "4");
                    jsonList.put("jobStatus", "30_1_canceling");
                    break;

                case 5:
                    jsonList.put("jobStatusId", "5");
                    jsonList.put("jobStatus", "4000_043_job_status_canceled");
                    jsonList.put("isFinished", "true");
                    break;

                case 6:
                case 7:

                    // Statuses 6 and 7 are both reported as job status id 6, and the detail comes
                    // from the job's error code and support code.
                    errorCode = mSubLfJob.getErrorCode();

                    // Job status
                    jsonList.put("jobStatusId", "6");
                    jsonList.put("supportCode", mSubLfJob.getSupportCode());

                    switch (errorCode) {
                    // BUSY, NO_PAPER, COVER_OPEN and CHECK_PRINTER leave isFinished "false", while
                    // PAPER_JAM, INVALID_SETTINGS, NETWORK_ERROR and UNKNOWN set it to "true".
                    case JobError.BUSY:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "1");
                        jsonList.put("printerStatus", "17_8_msg_busy");
                        break;

                    case JobError.NO_PAPER:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "2");
                        jsonList.put("printerStatus", "17_1_msg_paper_not_set");
                        break;

                    case JobError.PAPER_JAM:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "3");
                        jsonList.put("printerStatus", "17_3_msg_jam");
                        jsonList.put("isFinished", "true");
                        break;

                    case JobError.COVER_OPEN:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "4");
                        jsonList.put("printerStatus", "17_2_msg_cover_open");
                        break;

                    case JobError.INVALID_SETTINGS:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "5");
                        jsonList.put("printerStatus", "70_15_printersettings_notsupport");
                        jsonList.put("isFinished", "true");
                        break;

                    case JobError.NETWORK_ERROR:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "6");
                        jsonList.put("printerStatus", "17_5_msg_cant_comm_print");
                        jsonList.put("isFinished", "true");
                        break;

                    case JobError.CHECK_PRINTER:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "7");
                        jsonList.put("printerStatus", "17_4_msg_chk_printer");
                        break;

                    case JobError.UNKNOWN:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "8");
                        jsonList.put("printerStatus", "4000_044_printer_status_unknown");
                        jsonList.put("isFinished", "true");
                        break;
                    default:
                        // This exception and the one for an unknown status are caught below, so
                        // the caller still gets the partly built JSON, which has no jobStatusId.
                        throw new IllegalStateException("Unknown error");
                    }

                    break;

                default:
                    throw new IllegalStateException("Unknown status");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Callback Function Process
            try {
                // finishedCallback fires once for each report marked finished.
                if (jsonList.getString("isFinished").equals("true")) {
                    if (mCallback != null) {
                        mCallback.finishedCallback();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // cordova
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonList);
            result.setKeepCallback(true);
            // The result is always kept as a non-final callback, so more reports can follow on the
            // same context.
            mSubCallbackContext.sendPluginResult(result);
        }

        @Override
        public void onSheetPrinted(int printedPages) {

            // The printedPages argument is not used; progress comes from the callback's own
            // counter.
            SDKCustomLog.d(TAG, "onPagePrinted called : " + mSubPrintingPage);

            // JSON
            JSONObject jsonList = new JSONObject();

            try {

                // The counter moves to the next page but never past the total. With a total of 6
                // it goes 1, 2 and so on up to 6, then stays at 6 for any extra sheet reports.
                if (mSubPrintingPage < mSubTotalPage) {
                    mSubPrintingPage = mSubPrintingPage + 1;
                }

                // result
                jsonList.put("result", "true");
                // JOB id
                jsonList.put("jobId", mSubLfJob.getJobId());
                // Total number of pages
                jsonList.put("totalPage", mSubTotalPage);
                // Printing page
                jsonList.put("printingPage", mSubPrintingPage);
                // Job status id
                jsonList.put("jobStatusId", "2");
                // Printing
                jsonList.put("jobStatus", "16_1_printing");
                // Printer status
                jsonList.put("printerStatus", "");
                // isFinished
                jsonList.put("isFinished", "false");
                // Support Code
                jsonList.put("supportCode", "");
                // language
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }
                jsonList.put("lang", mSubLang);

                // cordova
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonList);
                result.setKeepCallback(true);
                mSubCallbackContext.sendPluginResult(result);

            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }
        }
    }

    /**
     * CSPRINTCALLBACK CLASS.
     */
    private static class CsPrintCallback implements PrintCallback {

        // CS printer job instance.
        private CsPrintJob mSubCsJob;
        // printing page amount
        private int mSubPrintingPage = 1;
        // total page amount
        private int mSubTotalPage;
        // cordova
        private CallbackContext mSubCallbackContext;
        // Printing language
        private String mSubLang = "";
        // Finish callback object.
        private Callback mCallback = null;

        /**
         * CS counterpart of LfPrintCallback, with the same progress rules. With 4 pages and 1
         * copy, mSubTotalPage is 4.
         */
        CsPrintCallback(CsPrintJob job, CallbackContext callbackContext, int total, Callback cb, String lang) {

            this.mSubCsJob = job;
            this.mSubPrintingPage = 1;
            this.mSubTotalPage = total * mSubCsJob.getPrintSettings().getCopies();
            this.mSubLang = lang;

            mSubCallbackContext = callbackContext;
            mCallback = cb;
        }

        @Override
        public void onStatusUpdate(int jobStatus) {
            // Built the same way as the LF report, from defaults that the status switch then
            // overrides.
            String errorNull = "";

            // json
            JSONObject jsonList = new JSONObject();

            try {
                // result
                jsonList.put("result", "true");
                // JOB ID
                jsonList.put("jobId", mSubCsJob.getJobId());
                // Total page number
                jsonList.put("totalPage", mSubTotalPage);
                // Printing page
                jsonList.put("printingPage", mSubPrintingPage);
                // isFinished
                jsonList.put("isFinished", "false");
                // Printer status id
                jsonList.put("printerStatusId", errorNull);
                // Printer status
                jsonList.put("printerStatus", errorNull);
                // Support Code
                jsonList.put("supportCode", errorNull);
                // jobSutatus ID.
                SDKCustomLog.d(TAG, "jobStatus : " + jobStatus);

                // language
                if (mSubLang.isEmpty()) {
                    // Resolved once from the system locale when no language was supplied, then
                    // reused.
                    mSubLang = CgapUtil.getSystemLocale();
                }

                jsonList.put("lang", mSubLang);

                int errorCode;
                switch (jobStatus) {

                case 3:
                    // Printer status
                    jsonList.put("jobStatusId", "3");
                    jsonList.put("jobStatus", "4000_042_job_status_finished");
                    jsonList.put("isFinished", "true");
                    break;

                case 2:
                    jsonList.put("jobStatusId", "2");
                    jsonList.put("jobStatus", "16_1_printing");
                    break;

                case 1:
                    jsonList.put("jobStatusId", "1");
                    jsonList.put("jobStatus", "3010_26_PrinterStatus_Idle");
                    break;

                case 4:
                    jsonList.put("jobStatusId", "4");
                    jsonList.put("jobStatus", "30_1_canceling");
                    break;

                case 5:
                    jsonList.put("jobStatusId", "5");
                    jsonList.put("jobStatus", "4000_043_job_status_canceled");
                    jsonList.put("isFinished", "true");
                    break;

                case 6:
                case 7:
                    // Statuses 6 and 7 map to job status id 6, with the error code choosing the
                    // printer status message.
                    errorCode = mSubCsJob.getErrorCode();
                    // Job status
                    jsonList.put("jobStatusId", "6");
                    jsonList.put("supportCode", mSubCsJob.getSupportCode());

                    switch (errorCode) {
                    case JobError.BUSY:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "1");
                        jsonList.put("printerStatus", "17_8_msg_busy");
                        break;

                    case JobError.NO_PAPER:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "2");
                        jsonList.put("printerStatus", "17_1_msg_paper_not_set");
                        break;

                    case JobError.PAPER_JAM:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "3");
                        jsonList.put("printerStatus", "17_3_msg_jam");
                        jsonList.put("isFinished", "true");
                        break;

                    case JobError.COVER_OPEN:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "4");
                        jsonList.put("printerStatus", "17_2_msg_cover_open");
                        break;

                    case JobError.INVALID_SETTINGS:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "5");
                        jsonList.put("printerStatus", "70_15_printersettings_notsupport");
                        jsonList.put("isFinished", "true");
                        break;

                    case JobError.NETWORK_ERROR:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "6");
                        jsonList.put("printerStatus", "17_5_msg_cant_comm_print");
                        jsonList.put("isFinished", "true");
                        break;

                    case JobError.CHECK_PRINTER:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "7");
                        jsonList.put("printerStatus", "17_4_msg_chk_printer");
                        break;

                    case JobError.UNKNOWN:
                        // Printer status
                        jsonList.put("jobStatus", "17_6_msg_failed_print");
                        jsonList.put("printerStatusId", "8");
                        jsonList.put("printerStatus", "4000_044_printer_status_unknown");
                        jsonList.put("isFinished", "true");
                        break;
                    default:
                        // Caught below like the unknown-status exception, so a partial JSON
                        // without a jobStatusId is still sent.
                        throw new IllegalStateException("Unknown error");
                    }

                    break;
                default:
                    throw new IllegalStateException("Unknown status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Process for callback function.
            try {
                // A finished report, whether normal, canceled or one of the terminal errors,
                // notifies the finish callback.
                if (jsonList.getString("isFinished").equals("true")) {

                    if (mCallback != null) {
                        mCallback.finishedCallback();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // cordova
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonList);
            // Enabling this option keeps the value of callbackcontext.
            // When set to false, it cannot be used again after once using it.
            // If to set to true, set it to false within onSuccess, onerror,
            // or final callbackcontext.
            result.setKeepCallback(true);
            mSubCallbackContext.sendPluginResult(result);
        }

        @Override
        public void onSheetPrinted(int printedPages) {

            // Progress does not use the printedPages value; it only advances the callback's own
            // counter.
            SDKCustomLog.d(TAG, "onPagePrinted called : " + mSubPrintingPage);

            JSONObject jsonList = new JSONObject();

            try {

                // Capped at the total, so a 4-page job reports pages 2, 3, 4 and then stays at 4.
                if (mSubPrintingPage < mSubTotalPage) {
                    mSubPrintingPage = mSubPrintingPage + 1;
                }

                // result
                jsonList.put("result", "true");
                // JOB ID
                jsonList.put("jobId", mSubCsJob.getJobId());
                // Total page number
                jsonList.put("totalPage", mSubTotalPage);
                // Printing page
                jsonList.put("printingPage", mSubPrintingPage);
                // Job status id
                jsonList.put("jobStatusId", "2");
                // Printing（16_1_printing）
                jsonList.put("jobStatus", "16_1_printing");
                // Printer status
                jsonList.put("printerStatus", "");
                // isFinished
                jsonList.put("isFinished", "false");
                // Support Code
                jsonList.put("supportCode", "");

                // language
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }
                jsonList.put("lang", mSubLang);

                // cordova
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonList);
                // enabling this option keeps the value of callbackcontext.
                // When set to false, it cannot be used again after once using it.
                // If to set to true, set it to false within onSuccess, onerror, or
                // final callbackcontext.
                result.setKeepCallback(true);
                mSubCallbackContext.sendPluginResult(result);

            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }
        }
    }

    /**
     * print cancel.
     * @return response. (0 : normal).
     */
    public int cancelPrint() {

        // Returns 0 in every case; the final canceled status arrives later through the Cordova
        // callback, not from this return value.
        SDKCustomLog.d(TAG, "cancelPrint");

        // The flag is what the worker loop, the job creation loops and startPrint check to stop.
        mIsCanceled = true;

        // Stop rendering
        SVGRenderer.setCancelRendering(true);

        // Stop the print job.
        if (mJob != null) {
            // With no job yet, nothing is stopped here; the worker sees the flag and reports
            // through executeCancel.
            mJob.stopPrint();
        }

        return 0;
    }

    /**
     * Implemented by the caller to learn that the job has reached a finished or canceled state.
     */
    public interface Callback {
        void finishedCallback();
    }
}
