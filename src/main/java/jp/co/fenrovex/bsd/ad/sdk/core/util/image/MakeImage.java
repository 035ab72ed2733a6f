package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingDir;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * Image-creation class.<br>
 * 
 */
public class MakeImage {
    /**
     * SD-card path.<br>
     * **/
    private static final String path_sd = Environment.getExternalStorageDirectory().getPath();

    /**
     * best quality.<br>
     * **/
    public static final int QUALITY_MAX = 100;

    /**
     * better quality.<br>
     * **/
    public static final int QUALITY_MID = 90;

    /**
     * low quality.<br>
     * **/
    public static final int QUALITY_LOW = 75;

    /**
     * 
     * Save the image-data.<br>
     * 
     * @param contentResolver Instance of ContentResolver
     * @param uri Output Target URI
     * @param bitmap Save data 
     * @param quality Quality when JPEG format
     * @return url it can be retained
     * @throws Exception Exception
     */
    public static Uri SaveImageData(
            ContentResolver contentResolver, Uri uri, Bitmap bitmap, int quality)
                    throws Exception {
        if (contentResolver == null || bitmap == null) {
            throw new Exception("Illegal parm.");
        }

        // Fails before opening the output stream when external storage reports it is unavailable.
        if (!HandlingDir.getAvailableExternalStorage()) {
            Mes.e("");
            throw new Exception("External-storage cant used.");
        }

        boolean flgCompless = false;
        String errorMsg = null;
        OutputStream out = null;

        try {
            out = contentResolver.openOutputStream(uri);

            String fileName = HandlingFile.getFileName(contentResolver, uri);

            String extension = HandlingFile.getExtension(fileName);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            // The format is JPEG unless the extension is contained in ".png". PNG compression
            // ignores quality.
            if ((extension != null) && ".png".contains(extension)) {
                format = Bitmap.CompressFormat.PNG;
            }

            // Create image.
            if (!bitmap.isRecycled()) {
                // A recycled bitmap cannot be compressed, so it counts as a failed compress.
                flgCompless = bitmap.compress(format, quality, out);
            } else {
                flgCompless = false;
            }

        } catch (Exception e) {
            errorMsg = e.toString();

        } catch (OutOfMemoryError oom) {
            System.gc();
            errorMsg = oom.toString();

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // A close failure overwrites any earlier message and is reported even when
                    // compress succeeded.
                    errorMsg = e.toString();
                }
            }
        }

        // Errors are collected so the stream is closed first. Then only the message is rethrown as
        // a plain Exception.
        if (errorMsg != null) {
            throw new Exception(errorMsg);
        }
        if (!flgCompless) {
            throw new Exception("failed compress.");
        }

        // The input uri is returned unchanged.
        return uri;
    }

    /**
     * 
     * Rotate 180 degree.<br>
     * 
     * **/
    public static Bitmap doneRotate180(Bitmap bitmap, float rotate) {
        // Despite the name, any angle works. Filtering is on, and a new bitmap is returned while
        // the source is left as is.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);

        return Bitmap.createBitmap(bitmap,
                0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * 
     * Get the Width.<br>
     * 
     * @param contentResolver Instance of ContentResolver class
     * @param uri Included URL of the file path that you want to display the image.
     * @return Image Width.0 = no value
     */
    public static int getWidth(ContentResolver contentResolver, Uri uri) {
        BitmapFactory.Options option = getOption(contentResolver, uri);
        if (option == null) {
            return 0;
        }
        // Without a usable options object the result is 0. An undecodable stream leaves outWidth
        // at -1.
        return option.outWidth;
    }

    /**
     * 
     * Get the Height.<br>
     * 
     * @param contentResolver Instance of ContentResolver class
     * @param uri Included URL of the file path that you want to display the image.
     * @return Image Height.0 = no value
     */
    public static int getHeight(ContentResolver contentResolver, Uri uri) {
        BitmapFactory.Options option = getOption(contentResolver, uri);
        if (option == null) {
            return 0;
        }
        return option.outHeight;
    }

    /**
     * 
     * getOption
     * @param contentResolver Instance of ContentResolver class
     * @param uri Included URL of the file path that you want to display the image.
     * @return Options
     */
    private static BitmapFactory.Options getOption(ContentResolver contentResolver, Uri uri) {
        if (contentResolver == null || uri == null) {
            return null;
        }
        // Identity comparison, so only the Uri.EMPTY instance itself is rejected.
        if (uri == Uri.EMPTY) {
            return null;
        }

        // get bitmap-factory options.
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated.
        option.inJustDecodeBounds = true;

        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, option);
        } catch (FileNotFoundException e) {
            // A missing file gives null, which getWidth and getHeight turn into 0.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Empty.
                }
            }
        }

        return option;
    }
}
