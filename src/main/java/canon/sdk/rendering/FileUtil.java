package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the rendering side: the image, renderer and log directories, and bitmap reading and
 * writing. Not the core util's FileUtil.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    private static final String IMAGE_FILES_DIR_NAME = "images";
    private static final String RENDERER_DIR_NAME = "renderer";
    private static final String LOG_DIR_NAME = "log";

    /**
     * @return the text after the last dot of the name, without the dot; "" when there is none
     */
    public static String getExtension(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * @return false only when the image declares a colour space other than sRGB; an image whose
     * colour space cannot be read counts as sRGB
     */
    public static boolean isSRGB(File file) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        final ColorSpace colorSpace = options.outColorSpace;
        return colorSpace == null || colorSpace.equals(ColorSpace.get(ColorSpace.Named.SRGB));
    }

    /**
     * @return the directory of the processed images and their parameters, created if missing
     */
    public static File getImageFilesDir(Context context) throws IOException {
        final File dir = new File(context.getFilesDir(), IMAGE_FILES_DIR_NAME);
        createDirIfNotExist(dir, context);
        return dir;
    }

    /**
     * @return the directory of the rendered pages
     */
    public static File getRendererDir(Context context) {
        return new File(context.getCacheDir(), RENDERER_DIR_NAME);
    }

    /**
     * @return the directory of the performance log
     */
    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), LOG_DIR_NAME);
    }

    public static void createDirIfNotExist(File dir, Context context) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to create directory: " + dir.getPath());
        }
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void cleanDir(File dir) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                cleanDir(file);
            }
            if (!file.delete()) {
                SDKCustomLog.d(TAG, "Failed to delete " + file.getPath());
            }
        }
    }

    public static Bitmap getBitmap(File file) throws FileNotFoundException, CAPException {
        final Bitmap bitmap = decode(file, new BitmapFactory.Options());
        if (bitmap == null) {
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "getBitmap : failed to decode " + file.getPath());
        }
        return bitmap;
    }

    /**
     * The shorter edge becomes length, as the thumbnails of PrintImage; 0 or less keeps the full
     * size. The file is decoded at the largest power-of-two reduction that stays above length.
     *
     * @return null when the file is not an image
     */
    public static Bitmap getScaledBitmap(File file, int length) throws FileNotFoundException {
        if (length <= 0) {
            return decode(file, new BitmapFactory.Options());
        }
        final Pair<Integer, Integer> size = getBitmapSize(file);
        final int shorter = Math.min(size.first, size.second);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (shorter / (options.inSampleSize * 2) >= length) {
            options.inSampleSize *= 2;
        }
        final Bitmap bitmap = decode(file, options);
        if (bitmap == null) {
            return null;
        }

        final float scale = (float) length / Math.min(bitmap.getWidth(), bitmap.getHeight());
        final int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        final int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * @return width and height read from the header; -1 each when the file is not an image
     */
    public static Pair<Integer, Integer> getBitmapSize(File file) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    public static void saveBitmapToPNG(Bitmap bitmap, File file, Context context) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Failed to write PNG: " + file.getPath());
            }
        }
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws FileNotFoundException {
        final FileInputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                SDKCustomLog.printStackTrace(e);
            }
        }
    }
}
