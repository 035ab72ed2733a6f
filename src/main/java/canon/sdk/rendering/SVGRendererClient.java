/*
 * Turns a Cordova rendering request into a background SVG render and answers the plugin's
 * CallbackContext with the result. rendering reads the request from JSON and shrinks the target
 * size with getOutputImageSizeLimit. On a new thread it then builds a BMP or JPEG delegate and an
 * SVGRendererWebView, and attaches a RendererListener that answers the callback and unregisters
 * itself. The static helpers keep a process-wide cached GL texture limit and start threads that
 * prepare or empty the image, renderer and log directories.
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

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class SVGRendererClient {
    private static final String TAG = SVGRendererClient.class.getName();

    /**
     * Ties one renderer to one Cordova callback, and keeps the renderer so the listener can
     * unregister itself on either outcome.
     */
    private static class RendererListener implements SVGRenderer.SVGRendererListener {
        private final SVGRenderer renderer;
        private final CallbackContext callbackContext;

        RendererListener(final SVGRenderer renderer, final CallbackContext callbackContext) {
            this.renderer = renderer;
            this.callbackContext = callbackContext;
        }

        @Override
        public void onSuccess(final String path) {
            StopWatchLogger.getInstance().lap("start save");
            // Detaches before answering; success replies with a JSON object whose only key is
            // "path".
            renderer.removeListener(this);
            JSONObject json;
            try {
                json = new JSONObject();
                json.put("path", path);
                SDKCustomLog.d(TAG, "result path: " + path);
                callbackContext.success(json);
                StopWatchLogger.getInstance().stop("finish with Success");
                PerformanceLogger.getInstance().stop("rendering end");

            } catch (final JSONException e) {
                // If building the JSON fails, the request is still reported through success, with
                // a plain message in place of the path, while the loggers record an error.
                callbackContext.success("failed to create json");
                StopWatchLogger.getInstance().stop("failed to create json");
                PerformanceLogger.getInstance().stop("rendering error");
            }
            StopWatchLogger.getInstance().report();
        }

        @Override
        public void onFailure(final String message) {
            // Only the exact text "Rendering cancelled." gets the structured error {result:
            // "false", code: 1008, message}. Any other message, or a JSON failure while building
            // that object, goes to error as the bare string.
            if(message.equals("Rendering cancelled.")) {
                try {
                    final JSONObject json = new JSONObject();
                    json.put("result", "false");
                    json.put("code", 1008);
                    json.put("message", "Rendering cancelled.");
                    callbackContext.error(json);
                } catch (final JSONException e) {
                    callbackContext.error(message);
                }
            }else{
                callbackContext.error(message);
            }
            renderer.removeListener(this);
            StopWatchLogger.getInstance().stop("finish with Failure");
            StopWatchLogger.getInstance().report();
            PerformanceLogger.getInstance().stop("rendering error");
        }
    }

    /**
     * Cached texture limit shared by all instances; it starts at 0, and loadTextureSize never
     * stores more than 2048.
     */
    private static float maxTextureSize;

    private static float ramSize;
    /**
     * Fits a paper size into a pixel budget and a per-side cap while keeping its aspect ratio. The
     * budget is a pixel count: 90,000,000 when the reported RAM is at least 1.5 GiB in bytes, else
     * 37,000,000. An area at or above it is rescaled so width times height equals the budget.
     * Example: 12000 x 8000 with the larger budget has ratio 1.5, so height is sqrt(60,000,000) ≈
     * 7746 and width ≈ 11619, and the width cap below gives 9600 x 6400.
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
        // A zero height makes the ratio Infinity or NaN without throwing; the zero area then keeps
        // the original size, apart from the width cap.
        final float aspectRatio = orgWidth / orgHeight;

        float outputWidth;
        float outputHeight;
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
            // Example: 2000 x 50000 with the larger budget has ratio 0.04, is rescaled to about
            // 1897 x 47434, and this cap gives 768 x 19200.
            if(outputHeight >= maxImageLength){
                outputHeight = maxImageLength;
                outputWidth = outputHeight * aspectRatio;
            }
        }
        return new Pair<>(outputWidth, outputHeight);
    }

    /**
     * Every field is read with a strict getter, so a missing or mistyped key throws JSONException
     * on the caller's thread before any thread is started. Otherwise the method returns at once,
     * and the outcome arrives later through callbackContext.
     */
    public void rendering(JSONObject params, final CallbackContext callbackContext, final Activity activity)
            throws JSONException, IOException, CAPException {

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

        // The delegate, renderer and listener are all created on this new thread, and render is
        // handed the activity. Any type other than "bmp", including unknown values, selects the
        // JPEG delegate.
        Thread thread = new Thread() {
            @Override
            public void run() {
                StopWatchLogger.getInstance().lap("parsed params");
                final SVGRendererDelegate delegate = imgType.equals("bmp") ? new LibBMPSVGRendererDelegate(activity) : new LibJPEGSVGRendererDelegate(activity);
                final SVGRenderer renderer = new SVGRendererWebView(svgID, svgString, resizedPaperWidth, resizedPaperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, delegate);
                renderer.addListener(new RendererListener(renderer, callbackContext));
                renderer.render(activity);
            }
        };
        thread.start();
    }

    /**
     * Stays true while the cache is below 2048. This covers the initial 0 and devices reporting a
     * lower limit, which are queried again on every getMaxTextureSize call.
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
     * GL_MAX_TEXTURE_SIZE can only be read with a GL context current. On API 17 and up a throwaway
     * one is made: the default display is initialised, one ES2 pbuffer config is picked, and a 64
     * x 64 pbuffer and an ES2 context are made current. After the read they are unbound and
     * destroyed, and the display is terminated.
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

        // Example: a reported 8192 stores 2048 and a reported 1024 stores 1024; if the query
        // writes nothing, the zero-filled array stores 0.
        if(maxTextureSize_i[0] >= 2048) {
            maxTextureSize = 2048;
        } else {
            maxTextureSize = maxTextureSize_i[0];
        }
    }

    /**
     * Runs on a new thread and reports nothing back; failures are only logged. Steps run in order,
     * and an IOException or CAPException skips the rest, so a failure during image cleanup leaves
     * the renderer and log directories untouched and the performance logger uninitialised.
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
                        // Initialisation comes after the log directory exists and has been
                        // emptied.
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
     * Also asynchronous: ImageManager trims images using maxSize, then the renderer directory is
     * emptied, a step skipped if the trim throws; a null activity is only logged.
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

}
