package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.ThumbnailType;

/**
 * Image-Viewer Thread class.<br>
 * 
 */
@SuppressWarnings("unused")
public class JpegViewerThread extends AsyncTask<Void, Void, Boolean> {

    // =============================================================================================
    //
    // Constant
    //
    // =============================================================================================

    public static final int MESSENGER_PROGRESS = 1;

    public static final int MESSENGER_APP_ERROR = 2;

    // =============================================================================================
    //
    // for interface
    //
    // =============================================================================================
    /**
     * AsyncTask Callback For Interface.<br>
     * 
     */
    public interface CallBack {

        /**
         * Notify Call-Back.<br>
         * 
         */
        void viewerCallBack();
    }

    // =============================================================================================
    //
    // inner class
    //
    // =============================================================================================

    /**
     * JPEG Information Class.<br>
     * 
     */
    protected static class JpegInfo {
        /** ID.(Value to judge the reliability of the image) **/
        public int id;

        /** the image's destination:Width **/
        public int width;

        /** the image's destination:Height **/
        public int height;

        /** the image's creation conditions:Type of ImageView **/
        public int mode;

        /** Whether to perform 180 degrees turn.<br>
         * true = yes<br>
         * false = no<br>
         * **/
        public boolean flg_rotate;

        JpegInfo(int id, int width, int height, int mode, boolean rotate) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.mode = mode;
            this.flg_rotate = rotate;
        }
    }

    /**
     * Holds only the latest loaded bitmap. setBitmap replaces it whole, so reads for any other id
     * return null.
     */
    private static class BitmapInfo {
        public int id;
        public Bitmap bmp;
        public boolean isCorrect;
    }

    // =============================================================================================
    //
    // fields
    //
    // =============================================================================================

    /** Thread getting flag.<br>
     * true = do it.<br>
     * false = don't do.(image failed to load, etc.)<br>
     **/
    protected boolean mIsExecute;

    /** thread stop flag.<br>
     * true = stop.<br>
     * false = wake.<br>
     **/
    protected boolean mIsStop;

    /** Re-start flag.<br>
     * true = re-start.<br>
     * false = stay.<br>
     **/
    protected boolean mIsReStart;

    /** Message Handler.<br>
     * **/
    protected Handler mHandler = null;

    /** Calling activity.<br>
     * **/
    protected Activity mActivity;

    /** Request stack.<br>
     * **/
    protected Stack<JpegInfo> mRequestStack = new Stack<JpegInfo>();

    /** Image-path list.<br>
     * **/
    protected ArrayList<Uri> mList = new ArrayList<Uri>();

    /** Obtained bitmap storage class.<br>
     * **/
    protected BitmapInfo mBmpInfo = null;

    /** Password.<br>
     * **/
    protected String mPwd;

    /**
     * Comment.<br>
     * key - ID(integer), Value - Indecisive Bitmap(SoftReference type)
     */
    public HashMap<Integer, SoftReference<Bitmap>> cache =
            new HashMap<Integer, SoftReference<Bitmap>>();

    /**
     * Get cache bitmap if cached given object.<br>
     * 
     * @param id image id
     * @return if cached given object is true, return cache bitmap.
     */
    public Bitmap getCache(int id) {
        Bitmap bitmap = null;
        // A SoftReference may be cleared by the garbage collector, so null means either never
        // cached or reclaimed.
        SoftReference<Bitmap> bitmapRef = cache.get(id);
        if (bitmapRef != null) {
            bitmap = bitmapRef.get();
        }
        return bitmap;
    }

    /**
     * Regist given bitmap and id to cached.<br>
     * 
     * @param id bitmap's id
     * @param bitmap cache bitmap object
     */
    public void setCache(int id, Bitmap bitmap) {
        // The first entry for an id is kept, and later calls for the same id are ignored.
        if (cache.containsKey(id)) {
            return;
        }
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    // =============================================================================================
    //
    // constructor
    //
    // =============================================================================================

    /**
     * not access-protected.<br>
     * */
    public JpegViewerThread() {
        mPwd = null;
    }

    /**
     * contains password.<br>
     * @param pwd Password
     * */
    public JpegViewerThread(String pwd) {
        mPwd = pwd;
    }

    // =============================================================================================
    //
    // function
    //
    // =============================================================================================
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mIsStop = false;
        synchronized (this) {
            // mIsReStart is written under the monitor because request() and the worker's wait loop
            // use the same lock.
            mIsReStart = false;
        }

        // Only a my_cancel(callback) made during this run can set a callback.
        mCallback = null;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // mIsExecute is set by my_execute before the task starts. If it is false, the run fails at
        // once.
        if (!mIsExecute) {
            Mes.e("");
            return false;
        }

        // Created and looped until the displayed.
        return loop_make_img();
    }

    /**
     * 
     * Created image-data.<br>
     * 
     * @return Error-Judgment<br>
     * <UL>
     * <li>true = complete <br>
     * <li>false = failed,abort <br>
     * </UL>
     * */
    protected Boolean loop_make_img() {
        // Each pass drains the stack, then sleeps until request() or my_cancel wakes it.
        while (!mIsStop) {
            while (mRequestStack.size() != 0) {
                // when break-called because event.
                if (mIsStop) {
                    // A stop seen between requests counts as success, so onPostExecute runs the
                    // cancel callback.
                    return true;
                }

                // I pop with the lock because there is a possibility that
                // the collection has changed.
                JpegInfo jpeg_info = request_pop();

                // unlikely, but is the possibility of being null.
                // because I'm going to display just collection value.
                if (jpeg_info == null) {
                    // request_pop returns null if close() emptied the stack after the size check.
                    continue;
                }

                // Processing.
                if (!load_img(jpeg_info)) {
                    // when failed.
                    return false;
                }

                // onProgressUpdate runs on the UI thread and posts MESSENGER_PROGRESS, so the
                // viewer can fetch the result with getBitmap.
                publishProgress();
            }
            // cancel(true) interrupts the wait. The exception is dropped and the outer loop
            // re-checks mIsStop.
            try {
                // wake up when requested only if there are no requests.
                synchronized (this) {
                    // The loop absorbs spurious wakeups. Checking both flags lets my_cancel's
                    // notifyAll end the wait.
                    while (!mIsReStart && !mIsStop) {
                        wait();
                    }
                    // Clearing the flag makes the next pass wait again. A request pushed during
                    // loading is already taken by the inner loop.
                    mIsReStart = false;
                }
            } catch (InterruptedException ex) {
            }
        }
        return true;
    }

    /**
     * 
     * Perform image-processing.<br>
     * 
     * @param jpegInfo Image-information for processing
     * @return Error Judgment
     * <UL>
     * <li>true = complete <br>
     * <li>false = failed,abort <br>
     * </UL>
     * */
    protected boolean load_img(JpegInfo jpegInfo) {
        Bitmap bmp = null;
        boolean correct = true;

        try {
            BitmapCreator creator =
                    new BitmapCreator(mActivity.getContentResolver(), mList.get(jpegInfo.id),
                            mPwd);
            Bitmap created;
            // Mode 0 means center-inside; every other accepted mode means center-crop.
            if (jpegInfo.mode == ThumbnailType.SCALE_TYPE_CENTER_INSIDE) {
                created = creator.createCenterInsideBitmap(jpegInfo.width, jpegInfo.height);
            } else {
                created = creator.createCenterCroppedBitmap(jpegInfo.width, jpegInfo.height);
            }

            if (created != null && jpegInfo.flg_rotate) {
                created = MakeImage.doneRotate180(created, 180.0F);
            }

            if (created == null) {
                Mes.e("");
                // An image that fails to decode becomes the system ic_delete drawable, marked
                // incorrect. The loop keeps running.
                bmp = BitmapFactory.decodeResource(mActivity.getResources(),
                        android.R.drawable.ic_delete);
                correct = false;
            } else {
                bmp = created;
            }

        } catch (Exception ex) {
            Mes.e(ex.toString());
            // bmp is still null here, so load_img returns false and the whole task ends with an
            // error.
            System.gc();
            correct = false;

        } catch (OutOfMemoryError oom) {
            Mes.e(oom.toString());
            System.gc();
            correct = false;
        }

        // false stops loop_make_img, and onPostExecute then sends MESSENGER_APP_ERROR.
        if (bmp == null) {
            return false;
        }

        // successful.
        setBitmap(jpegInfo.id, bmp, correct);

        return true;
    }

    @Override
    protected void onProgressUpdate(Void... arg0) {
        if (mIsStop) {
            return;
        }

        // I send a message to the Handler.
        // (Process during Display)
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MESSENGER_PROGRESS);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // close() runs first, so request(), getBitmap() and getPath() refuse from now on.
        close();

        if (!result) {
            Mes.e("");

            // was stop,returns without sending messages.
            if (mActivity.isFinishing()) {
                return;
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSENGER_APP_ERROR);
            }
        } else {
            // Set only by my_cancel(callback), so it runs after a requested stop completes.
            if (mCallback != null) {
                mCallback.viewerCallBack();
            }
        }
    }

    /*
     * (non Javadoc)
     * 
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {

        super.onCancelled();

        // After cancel(), onCancelled runs instead of onPostExecute, so state is reset here too.
        close();
    }

    /**
     * Terminating a thread.<br>
     * make thread stat to Non Exec.<br>
     * clear request stack.
     */
    protected synchronized void close() {
        // Synchronized with request(), so no request can be pushed between the flag change and the
        // clear.
        mIsExecute = false;
        mRequestStack.clear();
    }

    /**
     * Stored bitmap.<br>
     * 
     * @param id id
     * @param bitmap bitmap
     * @param complete complete
     * */
    protected synchronized void setBitmap(int id, Bitmap bitmap, boolean complete) {
        // The id, bitmap and flag are replaced together under the lock, so getBitmap and
        // isCorrectBitmap never see a mix of two loads.
        mBmpInfo = new BitmapInfo();

        mBmpInfo.id = id;
        mBmpInfo.bmp = bitmap;
        mBmpInfo.isCorrect = complete;
    }

    /**
     * After removed the request-stack element, popped.<br>
     * 
     * @return request-stack
     * */
    protected synchronized JpegInfo request_pop() {
        if (mRequestStack.size() == 0) {
            return null;
        }

        return mRequestStack.pop();
    }

    /**
     * 
     * Calling Cancel.<br>
     * 
     * **/
    public void my_cancel() {
        my_cancel(null);
    }

    /**
     * Swallow Processing.<br>
     * Processing of cancel-the-asynchronous transactions.<br>
     * 
     * @param callback Asynchronous Callback
     */
    public void my_cancel(CallBack callback) {
        // when not execute,call immediately.
        if (!mIsExecute) {
            // If the task is not running, the callback runs at once on the caller's thread.
            if (callback != null) {
                callback.viewerCallBack();
            }
            return;
        }

        // Stored before mIsStop is set, so onPostExecute sees it.
        mCallback = callback;

        try {
            synchronized (this) {
                // A second cancel is a no-op.
                if (mIsStop) {
                    return;
                }

                // stop with interrupts
                mIsStop = true;
                notifyAll();
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }

        // forced.
        if (!isCancelled()) {
            // With a callback, the task ends normally so onPostExecute can call it. Without one,
            // cancel(true) interrupts the worker and onCancelled runs.
            if (callback == null) {
                cancel(true);
            }
        }
    }

    /**
     * Request.<br>
     * 
     * @param id id
     * @param width width
     * @param height height
     * @param mode mode
     * @param rotate rotate
     * @return Error Judgment
     * <UL>
     * <li>true = complete <br>
     * <li>false = failed,abort <br>
     * </UL>
     * */
    public boolean request(int id, int width, int height, int mode, boolean rotate) {
        synchronized (this) {
            if (!mIsExecute) {
                return false;
            }

            // Parameter Check
            if (id < 0 || width <= 0 || height <= 0 || mode < 0) {
                return false;
            }

            // Only the newest request is kept: the stack is cleared before the push, so a pending
            // older request is dropped.
            JpegInfo jpeg_info = new JpegInfo(id, width, height, mode, rotate);

            // Clear first to prevent the creation of the same thumbnail
            // repeatedly.
            mRequestStack.clear();

            // save and waiting-notify.
            mRequestStack.push(jpeg_info);
            try {
                synchronized (this) {
                    // Re-entering the same monitor is allowed. The flag wakes the worker from its
                    // wait loop.
                    mIsReStart = true;
                    notifyAll();
                }
            } catch (Exception e) {
                Mes.e(e.toString());
            }

            // true means the request was queued, not that the image was loaded.
            return true;
        }
    }

    /**
     * Request-execute.<br>
     * my_execute() is on the UI thread.<br>
     * 
     * @param activity context
     * @param handler handler
     * @param imgs images
     */
    public void my_execute(Activity activity, Handler handler, ArrayList<Uri> imgs) {
        // Parameter Check
        if (activity == null) {
            // With a null activity the task is never started and mIsExecute is unchanged.
            return;
        }

        // Preserving Reference
        mActivity = activity;
        mHandler = handler;

        // Path storage
        mList.clear();
        // The Uris are copied, so later changes to imgs do not shift ids. imgs must not be null.
        // Ids in request() and getPath() index this copy.
        for (int i = 0; i < imgs.size(); i++) {
            mList.add(imgs.get(i));
        }

        // stack-clear
        mRequestStack.clear();

        // make as executed.
        mIsExecute = true;

        // execute
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * wait... for call back.<br>
     */
    protected CallBack mCallback;

    /**
     * Acquire Path.<br>
     * @param id ID (identifier)
     * @return Image-path
     */
    public Uri getPath(int id) {

        // when nor ready.
        if (!mIsExecute) {
            return null;
        }

        // List-exists check.
        if (mList == null) {
            return null;
        }
        // Valid ids run from 0 to size-1.
        if (mList.size() <= id || id < 0) {
            return null;
        }

        return mList.get(id);
    }

    /**
     * 
     * Get An Image.<br>
     * 
     * @param id id
     * @return Bitmap
     */
    public synchronized Bitmap getBitmap(int id) {

        // preparing to not acquire.
        if (!mIsExecute || mBmpInfo == null) {
            return null;
        }

        // ID
        if (id != mBmpInfo.id) {
            // Only the most recently loaded id is answered. Earlier ids return null even if they
            // were loaded.
            return null;
        }

        return mBmpInfo.bmp;
    }

    /**
     * Ensure probability with the appropriate Bitmap.<br>
     * * This can only be used immediately after calling getBitmap(int).<br>
     * @param id Bitmap ID
     * @return Probability
     */
    public synchronized boolean isCorrectBitmap(int id) {
        // preparing to not acquire.
        if (!mIsExecute || mBmpInfo == null) {
            return false;
        }

        // ID
        if (id != mBmpInfo.id) {
            return false;
        }

        // false also when the bitmap is the ic_delete placeholder.
        return mBmpInfo.isCorrect;
    }

    /**
     * Get Indecisive Bitmap.<br>
     * * can be used with loading.<br>
     * @param id Bitmap ID
     * @param width Size: Width
     * @param height Size: Height
     * @param rotate Flag whether to rotate or not
     * @return otherwise, Indecisive Bitmap.
     */
    public Bitmap getIndistinctBmp(int id, int width, int height, boolean rotate) {
        // mIsExecute is not checked, so this works before and after loading.
        if (mList == null || mActivity == null) {
            return null;
        }
        if (mList.size() <= id) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Get bitmap from cache.
            bitmap = getCache(id);
            // On a cache miss the decode runs on the calling thread.
            if (bitmap == null) {
                // make bitmap & set cache.
                bitmap = makeIndistinctBmp(id, width, height);
            }
            // Rotation processing.
            if (bitmap != null && rotate) {
                // Rotation makes a new bitmap on each call. The cache keeps the unrotated image.
                bitmap = MakeImage.doneRotate180(bitmap, 180.0F);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            // Either branch yields null, so any exception returns null.
            bitmap = (bitmap != null) ? null : bitmap;
        } catch (OutOfMemoryError oom) {
            Mes.e(oom.toString());
            System.gc();
            // Out of memory returns the ic_delete placeholder instead of null.
            bitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                    android.R.drawable.ic_delete);
        }

        return bitmap;
    }

    /**
     * Creating Bitmap.<br>
     * @param id Bitmap ID
     * @param width Size: Width
     * @param height Size: Height
     * @return otherwise, Bitmap.
     * @throws Exception occuring [OutOfMemoryError, 
     * IOException(RuntimeException, IllegalArgumentException) etc]
     */
    private Bitmap makeIndistinctBmp(int id, int width, int height) throws Exception {
        // Create Indecisive Bitmap
        BitmapCreator creator = new BitmapCreator(mActivity.getContentResolver(), mList.get(id),
                mPwd);
        // Always center-inside, whatever mode the viewer uses. Only a non-null result is cached.
        Bitmap bitmap = creator.createCenterInsideBitmap(width, height);
        if (bitmap == null) { // Can not Create Indecisive Bitmap.
            return null;
        }
        // Set Indecisive Bitmap
        setCache(id, bitmap);
        return bitmap;
    }

    /**
     * Get Number of Images.<br>
     * @return Number of Images.
     */
    public int getTotal() {
        if (mList == null) {
            return 0;
        }

        return mList.size();
    }

}
