package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.BitmapCreator;

/**
 * Process {@link ImageData} if it needs editing.
 */
public class ImageProcessor {
    private final ContentResolver mResolver;

    /**
     * Constructor.
     *
     * @param resolver ContentResolver.
     */
    public ImageProcessor(@NonNull ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Performs trimming of the image.
     * <p>
     * A image that performed image processing is saved with the format JPEG.
     * </p>
     *
     * @param data Image Data conversion target.
     * @return progressing result.
     */
    @WorkerThread
    public boolean trim(@NonNull ImageData data) {
        if (!data.getTrimmingEnabled() || data.getTrimmingRect() == null) {
            throw new IllegalArgumentException(
                    "Invalid ImageData to write trimmed file.");
        }

        Rect rect = new Rect();
        data.getTrimmingRect().roundOut(rect);

        Bitmap result = new BitmapCreator(mResolver, data.getOriginalUri())
                .createTrimmedPrintingBitmap(rect, data.getRotateSpecific(), data.getReverse());
        if (result == null) {
            return false;
        }

        try {
            MakeImage.SaveImageData(
                    mResolver,
                    data.getOutputUri(),
                    result,
                    MakeImage.QUALITY_MAX);
        } catch (Exception e) {
            Mes.e(e.toString());
            return false;
        }

        return true;
    }

    /**
     * Convert Non-printable raw format image(means not grayscale, RGB or CMYK)
     * to JPEG.
     * This function ignores the trimming information.
     * <p>
     * A image that performed image processing is saved with the format JPEG.
     * </p>
     *
     * @param data Image Data conversion target.
     * @return true:success | false:failure.
     */
    @WorkerThread
    public boolean convertToJpeg(@NonNull ImageData data) {
        try {
            if (data.getOriginalImageFormat() == ImageData.FORMAT_PRINTABLE) {
                Mes.w("Conversion is started still the original image is already printable.");
            }
            Bitmap outBitmap = new BitmapCreator(mResolver, data.getOriginalUri())
                    .createPrintingBitmap();
            if (outBitmap == null) {
                return false;
            }
            Uri uri = MakeImage.SaveImageData(
                    mResolver,
                    data.getOutputUri(),
                    outBitmap,
                    MakeImage.QUALITY_MAX);

            if (uri == null) {
                return false;
            }

            if (data.getOriginalJpegInfo() != null) {
                writeExifInformation(uri, data.getOriginalJpegInfo());
            }

            return true;
        } catch (OutOfMemoryError | Exception e) {
            Mes.e(e.toString());
        }

        return false;
    }

    /**
     * Write exif information read fron original image.
     *
     * @param target Uri to write.
     * @param jpegInfo read source.
     * @return true:success | false:failure.
     * @throws IOException {@code target} Uri can't read or write.
     */
    private boolean writeExifInformation(@NonNull Uri target, @NonNull JpegInfo jpegInfo)
            throws IOException {

        if (jpegInfo.getExifOrientation() == JpegInfo.EXIF_ORIENTATION_UNDEFINED) {
            return false;
        }
        ExifInterface exif = JpegUtil.getExifInterface(mResolver, target, "");
        if (exif == null) {
            return false;
        }
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                Integer.toString(jpegInfo.getExifOrientation()));
        exif.saveAttributes();
        return true;
    }
}
