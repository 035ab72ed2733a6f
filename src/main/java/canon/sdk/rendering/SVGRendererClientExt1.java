/*
 * Runs an SVG render on a background thread and delivers the result to an SVGRendererCallback.
 * rendering parses the request JSON and bounds the output size with getOutputImageSizeLimit. A new
 * thread then pairs a BMP or JPEG delegate with an SVGRendererWebView and registers a
 * RendererListener that forwards the outcome and unregisters itself. Static members hold a cached
 * GL texture limit, run asynchronous directory preparation and cleanup, and expose a shared
 * destination path.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Pair;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SVGRendererClientExt1 {
    private static final String TAG = SVGRendererClientExt1.class.getName();
    /**
     * Shared by every instance and read through getDastPath; null until some code assigns it.
     */
    protected static String mDstPath;

    /**
     * Connects one renderer to one SVGRendererCallback and unregisters itself from that renderer
     * on both success and failure.
     */
    private static class RendererListener implements SVGRenderer.SVGRendererListener {
        private final SVGRenderer renderer;
        private SVGRendererCallback rendererCallback;

        RendererListener (final SVGRenderer renderer, final SVGRendererCallback rendererCallback) {
            this.renderer = renderer;
            this.rendererCallback = rendererCallback;
        }

        @Override
        public void onSuccess(final String path) {
            StopWatchLogger.getInstance().lap("start save");
            // Detaches first, then hands the output path to the callback unchanged.
            renderer.removeListener(this);
            try {
                SDKCustomLog.d(TAG, "result path: " + path);
                rendererCallback.onSuccess(path);
                StopWatchLogger.getInstance().stop("finish with Success");
                PerformanceLogger.getInstance().stop("rendering end");

            } catch (final Exception e) {
                // An exception thrown by the callback's onSuccess is absorbed here and only
                // changes the stopwatch and performance labels; the report below still runs.
                StopWatchLogger.getInstance().stop("failed to create json");
                PerformanceLogger.getInstance().stop("rendering error");
            }
            StopWatchLogger.getInstance().report();
        }

        @Override
        public void onFailure(final String message) {
            // The callback is told of a failure only for these two exact messages, and exceptions
            // it throws are discarded. For any message the listener is still removed and the
            // loggers stopped.
            if ((message.equals("Rendering cancelled.")) || (message.equals("Failed to rendering: exceeds retry max."))) {
                try {
                    rendererCallback.onFailure(message);
                } catch (final Exception e) {

                }
            }

            renderer.removeListener(this);
            StopWatchLogger.getInstance().stop("finish with Failure");
            StopWatchLogger.getInstance().report();
            PerformanceLogger.getInstance().stop("rendering error");
        }
    }

    /**
     * Process-wide cached texture limit: 0 until loaded and at most 2048 afterwards.
     */
    private static float maxTextureSize;

    private static float ramSize;
    /**
     * Returns output dimensions that keep the input aspect ratio while staying within a
     * pixel-count budget and a per-side cap. The budget is 90,000,000 pixels when CgapUtil reports
     * at least 1.5 GiB of RAM in bytes, else 37,000,000. Ratios of 0.5 and up then cap width at
     * 9600; lower ratios cap height at 19200. Example with the smaller budget: 8000 x 6000 (ratio
     * 1.333) scales to about 7024 x 5268, which is under both caps.
     */
    public Pair<Float, Float> getOutputImageSizeLimit(final float orgWidth, final float orgHeight) {
        final int memoryLimit;
        final float ramLimit = CgapUtil.getRAMSize();
        if(ramLimit >= 1.5f * 1024f * 1024f * 1024f){
            memoryLimit = 90 * 1000 * 1000;
        }else{
            memoryLimit = 37 * 1000 * 1000;
        }
        final float maxPaperLength = 9600f;
        final float maxImageLength = 19200f;
        // With a zero height the ratio is Infinity or NaN and nothing throws; the area is then 0,
        // so the size passes through to the caps.
        final float aspectRatio = orgWidth / orgHeight;

        float outputWidth;
        float outputHeight;
        // Areas strictly below the budget pass through unchanged; an area exactly equal to it
        // takes the scaling branch, which yields the same size.
        if(memoryLimit > orgWidth * orgHeight) {
            outputHeight = orgHeight;
            outputWidth = orgWidth;
        } else {
            outputHeight = (float)Math.sqrt(memoryLimit / aspectRatio);
            outputWidth = outputHeight * aspectRatio;
        }
        if(aspectRatio >= 0.5f){
            if(outputWidth >= maxPaperLength){
                outputWidth = maxPaperLength;
                outputHeight = outputWidth / aspectRatio;
            }
        }else{
            if(outputHeight >= maxImageLength){
                outputHeight = maxImageLength;
                outputWidth = outputHeight * aspectRatio;
            }
        }
        return new Pair<>(outputWidth, outputHeight);
    }

    /**
     * Missing or mistyped request fields make the throwing getters raise JSONException before the
     * thread exists. Otherwise the call returns at once, and the result reaches rendererCallback
     * later, on whatever thread the renderer reports from.
     */
    public void rendering(JSONObject params, final SVGRendererCallback rendererCallback, final Activity activity) throws JSONException, IOException, CAPException {

        SDKCustomLog.d(TAG, params.toString());
        StopWatchLogger.getInstance().start("rendering");
        String svgID = params.getString("id");
        String svgString = params.getString("original");
        final float orgPaperWidth = (float) params.getDouble("paperWidth");
        final float orgPaperHeight = (float) params.getDouble("paperHeight");
        final int scaleType = params.getInt("scaleType");
        final int rotateType = params.getInt("rotateType");
        final String imgType = params.getString("type");
        PerformanceLogger.getInstance().start("rendering paperWidth:" + (int)orgPaperWidth + " paperHeight:" + (int)orgPaperHeight + " scaleType:" + scaleType + " rotateType:" + rotateType + " start" );

        final Pair<Float, Float> limitedSize = getOutputImageSizeLimit(orgPaperWidth, orgPaperHeight);

        // ここで、画像サイズが書き出しの最大サイズを超えないように調整している
        final float resizedPaperWidth = limitedSize.first;
        final float resizedPaperHeight = limitedSize.second;
        PerformanceLogger.getInstance().lap("outputImageSizeLimit " + (int)resizedPaperWidth + " x " + (int)resizedPaperHeight);

        Thread thread = new Thread() {
            @Override
            public void run() {
                StopWatchLogger.getInstance().lap("parsed params");
                // "bmp" selects the BMP delegate; every other value, including an unknown one,
                // falls to JPEG.
                final SVGRendererDelegate delegate = imgType.equals("bmp") ? new LibBMPSVGRendererDelegate(activity) : new LibJPEGSVGRendererDelegate(activity);
                final SVGRenderer renderer = new SVGRendererWebView(svgID, svgString, resizedPaperWidth, resizedPaperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, delegate);
                renderer.addListener(new RendererListener(renderer, rendererCallback));
                renderer.render(activity);
            }
        };
        thread.start();
    }

    /**
     * True whenever the cache is under 2048; since loading caps at 2048, a device reporting less
     * keeps this true and is re-queried on each getMaxTextureSize call.
     */
    public static boolean needsToLoadTextureSize(){
        return maxTextureSize < 2048;
    }

    public static float getMaxTextureSize(){
        if (needsToLoadTextureSize()) {
            loadTextureSize();
        }
        return maxTextureSize;
    }

    /**
     * Builds a temporary EGL setup on API 17 and up: the default display, one ES2 pbuffer-capable
     * config, a 64 x 64 pbuffer and an ES2 context made current. The limit is read, then
     * everything is unbound and destroyed and the display terminated.
     */
    public static void loadTextureSize() {
        int maxTextureSize_i[] = new int[1];
        if(Build.VERSION.SDK_INT >= 17) {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);

            int[] configAttr = {
                    EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                    EGL14.EGL_CONFIG_ID, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(display, configAttr, 0, configs, 0, configs.length, numConfigs, 0);
            EGLConfig config = configs[0];

            int[] surfaceAttr = {EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE};
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttr, 0);

            int[] contextAttr = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttr, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);

            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize_i, 0);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }else{
            // Without EGL14, query the currently bound GL context directly.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize_i, 0);
        }

        // Example: a device reporting 4096 stores 2048, and one reporting 1024 stores 1024; if
        // nothing is written, the zero-filled array stores 0.
        if(maxTextureSize_i[0] >= 2048) {
            maxTextureSize = 2048;
        } else {
            maxTextureSize = maxTextureSize_i[0];
        }
    }

    /**
     * Work runs on a new thread and the method returns immediately. The renderer and log
     * directories are each created before being emptied, and the performance logger starts only
     * once the log directory is ready. The first IOException or CAPException skips every later
     * step and is only logged.
     */
    public static void cleanDirectories (final Activity activity) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if(activity == null) {
                        SDKCustomLog.d(TAG, "Failed to prepara mage dir: Cannot get activity");
                    } else {
                        ImageManager.createImageDir(activity);
                        ImageManager.cleanUnusedImages(activity);
                        FileUtil.createDirIfNotExist(FileUtil.getRendererDir(activity), activity);
                        FileUtil.cleanDir(FileUtil.getRendererDir(activity));
                        FileUtil.createDirIfNotExist(FileUtil.getLogDir(activity), activity);
                        FileUtil.cleanDir(FileUtil.getLogDir(activity));
                        PerformanceLogger.getInstance().initialize(activity);

                    }
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir: " + e.getMessage());
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir"+  e.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Asynchronous: ImageManager trims images with maxSize, then the renderer directory is
     * emptied, which is skipped if the trim throws; a null activity is only logged.
     */
    public static void cleanUp (final Activity activity, final int maxSize) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if(activity == null) {
                        SDKCustomLog.d(TAG, "Failed to prepara mage dir: Cannot get activity");
                    } else {
                        ImageManager.cleanUp(activity, maxSize);
                        FileUtil.cleanDir(FileUtil.getRendererDir(activity));
                    }
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir: " + e.getMessage());
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir" + e.getMessage());
                }
            }
        };
        thread.start();
    }

    public static String getDastPath(){
        return mDstPath;
    }
}
