package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders one SVG page into an image file through a view that displays HTML (the subclass).
 *
 * render(Activity) runs on the caller's thread, which must not be the UI thread: it drives the
 * view on the UI thread and waits for it. The page is drawn in bands of at most the rendering
 * input threshold in pixels. For each band the view is laid out at the band's size, a page holding
 * the SVG scaled from its original size to the paper size and shifted to the band is loaded,
 * the page is asked by script whether it is complete, and the view is drawn into a bitmap that
 * the delegate writes into the output file. A band that fails is tried again; after RETRY_MAX
 * failed attempts the rendering fails. A cancel (setCancelRendering(true)) is seen between and
 * during the steps. Every listener gets one result: onSuccess with the file path, or onFailure
 * with "Rendering cancelled." or "Failed to rendering: exceeds retry max.".
 */
public abstract class SVGRenderer {

    private static final String TAG = SVGRenderer.class.getName();

    /**
     * Result of a rendering.
     */
    public interface SVGRendererListener {
        void onSuccess(String path);

        void onFailure(String message);
    }

    static final String MESSAGE_CANCELLED = "Rendering cancelled.";
    static final String MESSAGE_RETRY_MAX = "Failed to rendering: exceeds retry max.";

    /** Attempts per band before the rendering fails. */
    private static final int RETRY_MAX = 3;
    /** Time a page load, a script or a capture may take. */
    private static final long STEP_TIMEOUT_MS = 30 * 1000;
    private static final long POLL_MS = 20;
    /** Band budget when the threshold is 0, as PrintImage's pixel budget. */
    private static final int DEFAULT_INPUT_THRESHOLD_PIXELS = 8000000;

    /** Asked after the load: the page is drawn only when it says "complete". */
    private static final String READY_SCRIPT = "document.readyState";
    private static final String READY_VALUE = "\"complete\"";

    private static volatile int sRenderingInputThresholdPixels = 0;
    private static volatile boolean sCancelRendering = false;

    private final String mId;
    private final String mSvgString;
    private final float mPaperWidth;
    private final float mPaperHeight;
    private final float mOrgPaperWidth;
    private final float mOrgPaperHeight;
    private final int mScaleType;
    private final int mRotateType;
    private final SVGRendererDelegate mDelegate;

    private final List<SVGRendererListener> mListeners = new CopyOnWriteArrayList<>();

    private final Object mLock = new Object();
    private boolean mPageLoaded;
    private String mScriptValue;

    private Activity mActivity;

    /**
     * @param paperWidth    output width in pixels
     * @param paperHeight   output height in pixels
     * @param orgPaperWidth  width of the page the SVG is drawn for
     * @param orgPaperHeight height of the page the SVG is drawn for
     */
    public SVGRenderer(final String id, final String svgString, final float paperWidth, final float paperHeight, final float orgPaperWidth, final float orgPaperHeight, final int scaleType, final int rotateType, final SVGRendererDelegate delegate) {
        mId = id;
        mSvgString = svgString;
        mPaperWidth = paperWidth;
        mPaperHeight = paperHeight;
        mOrgPaperWidth = orgPaperWidth;
        mOrgPaperHeight = orgPaperHeight;
        mScaleType = scaleType;
        mRotateType = rotateType;
        mDelegate = delegate;
    }

    /**
     * Largest number of pixels drawn in one pass: 0 means 8,000,000, 1 means the whole page in one
     * pass, as PrintImage's pixel budget.
     */
    public static void setRenderingInputThresholdPixels(int pixels) {
        sRenderingInputThresholdPixels = pixels;
    }

    /**
     * While true, a running rendering ends with "Rendering cancelled.".
     */
    public static void setCancelRendering(boolean cancel) {
        sCancelRendering = cancel;
    }

    public void addListener(SVGRendererListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(SVGRendererListener listener) {
        mListeners.remove(listener);
    }

    public abstract void prepareWebView(Activity activity);

    public abstract void cleanWebView();

    protected abstract View getWebView();

    protected abstract void loadUrl(String url);

    protected abstract void executeJavascript(String javascript);

    protected abstract Bitmap createBitmap();

    protected abstract void setLayout(int width, int height);

    protected abstract int getViewId();

    /**
     * Takes the view out of the activity's window. Runs on the UI thread.
     */
    protected void finish() {
        final View view = getWebView();
        if (mActivity == null || view == null) {
            return;
        }
        final ViewGroup root = mActivity.findViewById(android.R.id.content);
        if (root != null && root.findViewById(getViewId()) == view) {
            root.removeView(view);
        }
    }

    /**
     * Called by the subclass on the UI thread when the page has loaded.
     */
    void onPageLoaded() {
        synchronized (mLock) {
            mPageLoaded = true;
        }
    }

    /**
     * Called by the subclass on the UI thread with the value of the last script.
     */
    void executeJavascriptCallBack(String value) {
        synchronized (mLock) {
            mScriptValue = String.valueOf(value);
        }
    }

    /**
     * Renders the page and reports to the listeners. Blocks until done.
     */
    public void render(final Activity activity) {
        mActivity = activity;
        final Handler ui = new Handler(Looper.getMainLooper());
        final int width = Math.max(1, Math.round(mPaperWidth));
        final int height = Math.max(1, Math.round(mPaperHeight));
        final int bandHeight = getBandHeight(width, height);
        SDKCustomLog.d(TAG, "render " + mId + " " + width + "x" + height + " band " + bandHeight
                + " scaleType:" + mScaleType + " rotateType:" + mRotateType);

        String failure = null;
        String path = null;
        boolean begun = false;
        boolean prepared = false;
        try {
            checkCancel();
            mDelegate.begin(mId, width, height);
            begun = true;
            // Set before the view exists, so that the clean-up is posted after a cancel too.
            prepared = true;
            runOnUiThread(ui, new Runnable() {
                @Override
                public void run() {
                    prepareWebView(activity);
                    attach(activity, width, bandHeight);
                }
            });
            for (int top = 0; top < height; top += bandHeight) {
                final int rows = Math.min(bandHeight, height - top);
                int attempt = 0;
                while (!renderBand(ui, width, rows, top)) {
                    attempt++;
                    SDKCustomLog.d(TAG, "band at " + top + " failed, attempt " + attempt);
                    if (attempt >= RETRY_MAX) {
                        throw new IOException(MESSAGE_RETRY_MAX);
                    }
                }
            }
            path = mDelegate.end();
        } catch (CancelledException e) {
            failure = MESSAGE_CANCELLED;
        } catch (IOException e) {
            SDKCustomLog.printStackTrace(e);
            failure = MESSAGE_RETRY_MAX;
        } catch (RuntimeException e) {
            SDKCustomLog.printStackTrace(e);
            failure = MESSAGE_RETRY_MAX;
        } catch (OutOfMemoryError e) {
            // A page too large for this device.
            SDKCustomLog.printStackTrace(e);
            failure = MESSAGE_RETRY_MAX;
        }

        if (prepared) {
            try {
                runOnUiThread(ui, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        cleanWebView();
                    }
                });
            } catch (Exception e) {
                // The view is left to the UI thread; the result stands.
                SDKCustomLog.printStackTrace(e);
            }
        }
        if (failure == null && sCancelRendering) {
            // A cancel that came while the file was completed still counts.
            failure = MESSAGE_CANCELLED;
        }
        if (failure != null && begun) {
            mDelegate.abort();
        }

        for (SVGRendererListener listener : mListeners) {
            if (failure == null) {
                listener.onSuccess(path);
            } else {
                listener.onFailure(failure);
            }
        }
    }

    /**
     * One attempt at one band.
     *
     * @return false when the band should be tried again
     */
    private boolean renderBand(final Handler ui, final int width, final int rows, final int top) throws CancelledException, IOException {
        synchronized (mLock) {
            mPageLoaded = false;
            mScriptValue = null;
        }
        final String url = createPageUrl(width, rows, top);
        runOnUiThread(ui, new Runnable() {
            @Override
            public void run() {
                final View view = getWebView();
                if (view != null && view.getParent() != null) {
                    // The window lays the view out at its layout size: keep that at the band's.
                    final ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = width;
                    params.height = rows;
                    view.setLayoutParams(params);
                }
                setLayout(width, rows);
                loadUrl(url);
            }
        });
        if (!await(new Condition() {
            @Override
            public boolean done() {
                return mPageLoaded;
            }
        })) {
            SDKCustomLog.d(TAG, "page load timed out");
            return false;
        }

        runOnUiThread(ui, new Runnable() {
            @Override
            public void run() {
                executeJavascript(READY_SCRIPT);
            }
        });
        if (!await(new Condition() {
            @Override
            public boolean done() {
                return mScriptValue != null;
            }
        })) {
            SDKCustomLog.d(TAG, "script timed out");
            return false;
        }
        synchronized (mLock) {
            if (!READY_VALUE.equals(mScriptValue)) {
                SDKCustomLog.d(TAG, "page not complete: " + mScriptValue);
                return false;
            }
        }

        final Bitmap[] captured = new Bitmap[1];
        runOnUiThread(ui, new Runnable() {
            @Override
            public void run() {
                captured[0] = createBitmap();
            }
        });
        if (captured[0] == null) {
            SDKCustomLog.d(TAG, "capture failed");
            return false;
        }
        mDelegate.writeBand(captured[0], top);
        return true;
    }

    /**
     * A page of one band: the SVG in a viewport of the paper size whose view box is the original
     * size, inside an SVG of the band's size that shows the band's rows.
     */
    private String createPageUrl(int width, int rows, int top) {
        String svg = mSvgString;
        final int start = svg.indexOf("<svg");
        if (start > 0) {
            // XML declaration and doctype have no place inside the HTML body.
            svg = svg.substring(start);
        }
        final int height = Math.max(1, Math.round(mPaperHeight));
        final String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<style>html,body{margin:0;padding:0;overflow:hidden;background:#ffffff}</style></head><body>"
                + String.format(Locale.US, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" viewBox=\"0 %d %d %d\" style=\"display:block\">",
                        width, rows, top, width, rows)
                + String.format(Locale.US, "<svg x=\"0\" y=\"0\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %s %s\" preserveAspectRatio=\"none\">",
                        width, height, Float.toString(mOrgPaperWidth), Float.toString(mOrgPaperHeight))
                + svg
                + "</svg></svg></body></html>";
        return "data:text/html;charset=utf-8;base64,"
                + Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private int getBandHeight(int width, int height) {
        final int threshold = sRenderingInputThresholdPixels;
        if (threshold == 1) {
            return height;
        }
        final long pixels = threshold <= 0 ? DEFAULT_INPUT_THRESHOLD_PIXELS : threshold;
        return (int) Math.max(1, Math.min(height, pixels / width));
    }

    /**
     * Puts the view behind the activity's content so that it is drawn as a window's view.
     */
    private void attach(Activity activity, int width, int height) {
        final View view = getWebView();
        final ViewGroup root = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        if (root == null || view == null) {
            return;
        }
        root.addView(view, 0, new ViewGroup.LayoutParams(width, height));
    }

    private static void checkCancel() throws CancelledException {
        if (sCancelRendering) {
            throw new CancelledException();
        }
    }

    private interface Condition {
        boolean done();
    }

    /**
     * @return false when the condition did not come true in time
     */
    private boolean await(Condition condition) throws CancelledException {
        final long end = System.currentTimeMillis() + STEP_TIMEOUT_MS;
        while (true) {
            checkCancel();
            synchronized (mLock) {
                if (condition.done()) {
                    return true;
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep();
        }
    }

    /**
     * Runs the task on the UI thread and waits for it; an exception of the task is thrown here.
     */
    private void runOnUiThread(Handler ui, final Runnable task) throws CancelledException, IOException {
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        final RuntimeException[] error = new RuntimeException[1];
        ui.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    error[0] = e;
                }
                synchronized (done) {
                    finished[0] = true;
                }
            }
        });
        final long end = System.currentTimeMillis() + STEP_TIMEOUT_MS;
        while (true) {
            synchronized (done) {
                if (finished[0]) {
                    break;
                }
            }
            checkCancel();
            if (System.currentTimeMillis() > end) {
                throw new IOException("UI thread did not run the step in time");
            }
            sleep();
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    private static void sleep() throws CancelledException {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            throw new CancelledException();
        }
    }

    private static class CancelledException extends Exception {
    }
}
