package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;

/**
 * JPEG image that has trimming information
 */
public class ImageData implements Parcelable {

    /**
     * Undefined image format.
     *
     * @see #getOriginalImageFormat()
     */
    public static final int FORMAT_UNKNOWN = -1;


    /**
     * JPEG image format that can be printed without encoding.
     *
     * @see #getOriginalImageFormat()
     */
    public static final int FORMAT_PRINTABLE = 0;

    /**
     * It isn't printable format, so it needs encoding image to JPEG
     * of printable format.
     *
     * @see #getOriginalImageFormat()
     */
    public static final int FORMAT_NON_PRINTABLE = 1;

    /**
     * JPEG trimming information orientation.
     */
    public static class TrimmingOrientation {
        /**
         * portrait(P).
         */
        public static final int PORTRAIT = 0;

        /**
         * landscape(L).
         */
        public static final int LANDSCAPE = 1;
    }

    /** Class to get Bitmap info of Original ImageData Class. */
    private class BitmapLoadRunnable implements Runnable {

        private Context mContext = null;
        /** Reading end flag. */
        public volatile boolean finish = false;

        /**
         * This is the construction of a thread.
         * @param context Context
         */
        public BitmapLoadRunnable(Context context) {
            mContext = context;
        }

        @Override
        public void run() {

            try {
                getImageSize();
            } catch (IOException e) {
                // the size stays unknown
            } finally {
                // release the waiting caller even when reading failed
                finish = true;
            }

        }

        /**
         * Get the size of the bitmap.
         * @throws IOException Processing failure
         */
        private void getImageSize() throws IOException {
            // decode the bitmap and process it with thread
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            try (InputStream is = mContext.getContentResolver().openInputStream(mOriginalUri)) {
                // just decode the bitmap size of the image
                BitmapFactory.decodeStream(is, null, op);
            } catch (IOException e) {
                throw e;
            }
            // keep the size of the bitmap
            mOriginalImageWidth = op.outWidth;
            mOriginalImageHeight = op.outHeight;
            // reading the data is completed
            finish = true;
        }
    }

    public static final int IMAGE_DATA_ROTATE_0 = 0;
    public static final int IMAGE_DATA_ROTATE_90 = 90;
    public static final int IMAGE_DATA_ROTATE_180 = 180;
    public static final int IMAGE_DATA_ROTATE_270 = 270;
    private int        mRotateSpecific = IMAGE_DATA_ROTATE_0;
    public boolean     mReverse    = false;


    /** Original image Uri. */
    @NonNull
    private Uri mOriginalUri;

    /**
     * It clarifies whether trimming is enabled.
     * <p>
     * True is Trimming on. False is Trimming off.
     */
    private boolean  mTrimmingEnabled;

    /** Trimming area in the following conditions. */
    @Nullable
    private RectF    mTrimmingRect;

    /**
     * Orientation when trimming.
     */
    private int mTrimmingOrientation;

    /**
     * Output Uri.
     */
    private Uri        mOutputUri;

    /**
     * Infomation of a original JPEG image.
     * <p>
     * This obtains during invokes {@link #readyImageProcess(ContentResolver)}.<br>
     * It returns {@code null} when fails to obtain information from image.
     * </p>
     */
    @Nullable
    private JpegInfo   mOriginalJpegInfo;

    /**
     * The format of original image.
     * <p>
     * This obtains during invokes {@link #readyImageProcess(ContentResolver)}.
     * <p>
     * Return value.
     * <ul>
     * <li>{@link #FORMAT_PRINTABLE} : Printable format.
     * <li>{@link #FORMAT_NON_PRINTABLE} : Non printable format. (The image must be encoded to JPEG.)
     * <li>{@link #FORMAT_UNKNOWN} : Unknown format. (Not read yet.)
     * </ul>
     *
     * @see #FORMAT_PRINTABLE
     * @see #FORMAT_NON_PRINTABLE
     * @see #FORMAT_UNKNOWN
     */
    private int        mOriginalImageFormat = FORMAT_UNKNOWN;

    /**
     * Width of image before image processing.
     * <p>
     * This is rough value for image size estimation only. <br>
     * Update timing and value is unreliable.
     */
    private int        mOriginalImageWidth;
    /**
     * Height of image before image processing.
     * <p>
     * This is rough value for image size estimation only.<br>
     * Update timing and value is unreliable.
     */
    private int        mOriginalImageHeight;
    /** It's a flag if it has been edited.
     * True is printing with adjustments.
     * False is printing without adjustments.
    */
    private boolean    mImageEdited;
    // =========================================================================
    // Constants Definition
    // =========================================================================
    /** Trimmingdefaults. */
    private static final boolean   DEFAULT_TRIMMING_ENABLED     = false;
    /** Trimming area.*/
    private static final RectF     DEFAULT_TRIMMING_RECT        = null;
    /** Trimming orientation.*/
    private static final int       DEFAULT_FRAME_ORIENTATION    = TrimmingOrientation.PORTRAIT;


    /**
     * Constructor.
     *
     * @param uri Original Uri
     * @param trimmingEnabled true:Trimming on, false:Trimming off
     * @param trimmingRect Trimming area
     * @param trimmingOrientation Rientation
     */
    public ImageData(@NonNull final Uri uri,
                     final boolean trimmingEnabled,
                     @Nullable final RectF trimmingRect,
                     final int trimmingOrientation) {
        mOriginalUri = uri;
        mTrimmingEnabled = trimmingEnabled;
        mTrimmingRect = trimmingRect;
        mTrimmingOrientation = trimmingOrientation;
        mOutputUri = Uri.fromFile(new File(FileDefine.WORK_DIR + "/" + FileUtil.createImageDataOutputFileName()));
    }

    /**
     * Constructor.
     *
     * @param uri original image Uri
     */
    public ImageData(@NonNull final Uri uri) {
        this(uri,
                DEFAULT_TRIMMING_ENABLED,
                DEFAULT_TRIMMING_RECT,
                DEFAULT_FRAME_ORIENTATION);
    }

    /**
     * Creates an ImageData from a parcel.
     * This is used for re-creating the object when it is sent
     * through an Intent.
     *
     * @param in the parcel containing the data to be extracted
     */
    private ImageData(final Parcel in) {
        mOriginalUri = in.readParcelable(this.getClass().getClassLoader());
        mTrimmingEnabled = in.readInt() == 1; // boolean isn't supported in Parcel
        mTrimmingRect = in.readParcelable(this.getClass().getClassLoader());
        mTrimmingOrientation = in.readInt();
        mOutputUri = in.readParcelable(this.getClass().getClassLoader());
        mOriginalJpegInfo = in.readParcelable(JpegInfo.class.getClassLoader());
        mOriginalImageFormat = in.readInt();
        mOriginalImageWidth = in.readInt();
        mOriginalImageHeight = in.readInt();
        mImageEdited = in.readInt() == 1;
        mRotateSpecific = in.readInt();
        mReverse = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mOriginalUri, 0);
        dest.writeInt(mTrimmingEnabled ? 1 : 0);
        dest.writeParcelable(mTrimmingRect, 0);
        dest.writeInt(mTrimmingOrientation);
        dest.writeParcelable(mOutputUri, 0);
        dest.writeParcelable(mOriginalJpegInfo, 0);
        dest.writeInt(mOriginalImageFormat);
        dest.writeInt(mOriginalImageWidth);
        dest.writeInt(mOriginalImageHeight);
        dest.writeInt(mImageEdited ? 1 : 0);
        dest.writeInt(mRotateSpecific);
        dest.writeInt(mReverse ? 1 : 0);
    }

    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    public boolean getTrimmingEnabled() {
        return mTrimmingEnabled;
    }

    public RectF getTrimmingRect() {
        return mTrimmingRect;
    }

    public int getTrimmingOrientation() {
        return mTrimmingOrientation;
    }

    @Nullable
    public JpegInfo getOriginalJpegInfo() {
        return mOriginalJpegInfo;
    }

    /**
     * Output Uri.
     * <p>
     * The processed JPEG data is written here.
     * </p>
     *
     * @return  {@code Uri} of the output file.
     */
    public Uri getOutputUri() {
        return mOutputUri;
    }


    /**
     * Sets isTrimming.
     *
     * @param trimmingEnabled isTrimming
     */
    public void setTrimmingEnabled(final boolean trimmingEnabled) {
        mTrimmingEnabled = trimmingEnabled;
        if (trimmingEnabled == false) {
            mTrimmingRect = null;
        }
    }

    /**
     * Sets trimming rectangle.
     *
     * @param rect trimming rectangle.
     */
    public void setTrimmingRect(final RectF rect) {
        mTrimmingRect = rect;
    }

    /**
     * Sets trimming area Orientation.
     *
     * @param orientation trimming area Orientation.
     */
    public void setTrimmingOrientation(final int orientation) {
        mTrimmingOrientation = orientation;
    }

    /**
     * Return the format of original image.
     * <p>
     * in order to obtain proper calibration , invokes {@link #readyImageProcess(ContentResolver)} before.
     *
     * @return {@link #FORMAT_PRINTABLE} or {@link #FORMAT_NON_PRINTABLE} or {@link #FORMAT_UNKNOWN}.
     */
    public int getOriginalImageFormat() {
        return mOriginalImageFormat;
    }

    /**
     * Initializes with reset value the setting value of trimming mTrimming / mTrimmingRect / mTrimmingOrientation.
     */
    public void initializeTrimmingSettings () {
        mTrimmingEnabled = DEFAULT_TRIMMING_ENABLED;
        mTrimmingRect = DEFAULT_TRIMMING_RECT;
        mTrimmingOrientation = DEFAULT_FRAME_ORIENTATION;
    }

    /* Not supported. */
    public boolean isPrintableFormat() {
        throw new RuntimeException();
    }

    /**
     * Reads the JPEG information of the original image and determines its format.
     * <p>
     * Does nothing when the format is already known.
     * </p>
     *
     * @param resolver ContentResolver.
     */
    @WorkerThread
    public void readyImageProcess(@NonNull ContentResolver resolver) {
        if (mOriginalImageFormat == FORMAT_UNKNOWN) {
            mOriginalJpegInfo = JpegInfo.readFrom(resolver, mOriginalUri);
            if (mOriginalJpegInfo == null
                    || mOriginalJpegInfo.getBaselineInfo() == null
                    || !IJPrinterJpegSpec.hasPrintableColorSpace(mOriginalJpegInfo.getBaselineInfo())) {
                mOriginalImageFormat = FORMAT_NON_PRINTABLE;
            } else {
                mOriginalImageFormat = FORMAT_PRINTABLE;
            }

        }
    }

    /** Deletes output file. */
    public void deleteOutputFile() {
        try {
            File file = new File(mOutputUri.getPath());
            if(file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }
    }

    /**
     * Functions such as editing the image is enabled,
     * check to see if you need to print.
     * <p>
     * After calling, always clean up using {@link #deleteOutputFile()}
     * </p>
     * @return printing effect
     */
    public boolean needsEditingProcess() {
        return mTrimmingEnabled;
    }

    /** {@link android.os.Parcelable.Creator} */
    public static final Parcelable.Creator<ImageData> CREATOR
            = new Parcelable.Creator<ImageData>() {
        /** {@inheritDoc} */
        @Override
        public ImageData createFromParcel(final Parcel in) {
            return new ImageData(in);
        }

        /** {@inheritDoc} */
        @Override
        public ImageData[] newArray(final int size) {
            return new ImageData[size];
        }
    };

    /**
     * Convert a list of Uri to ImageData.
     *
     * @param uris A list of Uri
     * @return A list of ImageData.
     */
    public static List<ImageData> fromUriArrayList(List<Uri> uris) {
        if (uris == null) {
            return null;
        }
        ArrayList<ImageData> images = new ArrayList<>();
        for (Uri uri : uris) {
            images.add(new ImageData(uri));
        }
        return images;
    }

    /**
     * Extract only original {@link Uri} from given ImageData list.
     *
     * @param src The ImageData list.
     * @return original Uri list
     */
    public static ArrayList<Uri> extractOriginalUri(List<ImageData> src) {
        if (src == null) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (ImageData i : src) {
            uris.add(i.getOriginalUri());
        }
        return uris;
    }

    /**
     * Acquires an image edit valid/invalid schedule.
     *
     * @return mImageEdited true is a prediction of print editing, false is non-print editing
     */
    public boolean getImageEdited() {
        return mImageEdited;
    }

    /**
     * Set an image edit valid/invalid schedule
     * @param edited true is an prediction of print editing, false is non-print editing
     */
    public void setImageEdited(final boolean edited) {
        mImageEdited = edited;
    }

    /**
     * Get the image size.
     *
     * @param context Context
     *
     * @return RectF size value
     */
    public RectF getImageSize(Context context) {
        // if the stored width and height are not zero, they are the image size
        if (mOriginalImageHeight != 0 && mOriginalImageWidth != 0) {
            return new RectF(0f, 0f, mOriginalImageWidth, mOriginalImageHeight);
        }

        // Otherwise, get the image size from the image file.
        try {
            BitmapLoadRunnable loadRunnable = new BitmapLoadRunnable(context);
            // start to decode the bitmap
            Thread loadThread = new Thread(loadRunnable);
            loadThread.start();
            // wait until the size is read
            while (!loadRunnable.finish) {
                Util.sleep(50);
            }
            return new RectF(0f, 0f, mOriginalImageWidth, mOriginalImageHeight);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets a rotation angle .
     * Only 0,90,180 and 270 are valid.
     *
     * @param rotate rotate angle.
     */
    public void setRotateSpecific(int    rotate) {
        if ((rotate == IMAGE_DATA_ROTATE_0) || (rotate == IMAGE_DATA_ROTATE_90) ||
                (rotate == IMAGE_DATA_ROTATE_180) || (rotate == IMAGE_DATA_ROTATE_270)) {
            mRotateSpecific = rotate;
        }
    }

    /**
     * get the rotate angle.
     * 0,90,180 and 270 are valid.
     *
     * @return rotate angle.
     */
    public int getRotateSpecific() {
        return mRotateSpecific;
    }

    /**
     * Sets a eversal flag.
     *
     * @param reverse reverse flag.
     */
    public void setReverse(boolean reverse) {
        mReverse = reverse;
    }

    /**
     * get the eversal flag.
     *
     * @return reverse flag.
     */
    public boolean getReverse() {
        return mReverse;
    }
    /**
     * {@inheritDoc}.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
