package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JPEG, BMP and raw files of the image preparation, done with Android's codecs.
 *
 * <p><b>The raw original ("&lt;identifier&gt;_orig.tmp")</b> is what the image-correction engine
 * reads (IBWrapper.jIbhSetup's path_orig). It is width &times; height &times; 3 bytes and nothing
 * else: each pixel R, G, B, one byte each (RGB888, alpha dropped), rows from the top, left to
 * right, no padding, no header. Width and height are not in the file: they are the image's size
 * after the shrink (PrintImage.getSize()), handed to the engine beside the path.
 *
 * <p>BMP files are Windows bitmaps of 24 bits per pixel (BITMAPINFOHEADER, rows from the bottom,
 * each padded to 4 bytes), as BitmapFactory reads them.
 */
public class Bmp {

    private static final String TAG = "Bmp";

    private static final int RAW_BYTES_PER_PIXEL = 3;
    private static final int BMP_FILE_HEADER_SIZE = 14;
    private static final int BMP_INFO_HEADER_SIZE = 40;
    /** 72 dpi in pixels per metre. */
    private static final int BMP_RESOLUTION = 2835;

    /**
     * Converts a JPEG file into a BMP file of the same size.
     */
    public static void saveBitmapWithLibJpeg(String jpegPath, String bmpPath) throws CAPException {
        final Bitmap bitmap = decode(jpegPath, new BitmapFactory.Options());
        try {
            saveBitmap(bitmap, bmpPath);
        } finally {
            bitmap.recycle();
        }
    }

    public static void saveBitmap(Bitmap bitmap, String bmpPath) throws CAPException {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int rowSize = (width * 3 + 3) & ~3;
        final int imageSize = rowSize * height;

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(bmpPath))) {
            final byte[] header = new byte[BMP_FILE_HEADER_SIZE + BMP_INFO_HEADER_SIZE];
            header[0] = 'B';
            header[1] = 'M';
            putInt(header, 2, header.length + imageSize);
            putInt(header, 10, header.length);
            putInt(header, 14, BMP_INFO_HEADER_SIZE);
            putInt(header, 18, width);
            putInt(header, 22, height);
            header[26] = 1;         // planes
            header[28] = 24;        // bits per pixel; compression 0 (BI_RGB)
            putInt(header, 34, imageSize);
            putInt(header, 38, BMP_RESOLUTION);
            putInt(header, 42, BMP_RESOLUTION);
            out.write(header);

            final int[] pixels = new int[width];
            final byte[] row = new byte[rowSize];
            for (int y = height - 1; y >= 0; y--) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    row[x * 3] = (byte) pixels[x];              // B
                    row[x * 3 + 1] = (byte) (pixels[x] >> 8);   // G
                    row[x * 3 + 2] = (byte) (pixels[x] >> 16);  // R
                }
                out.write(row);
            }
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "saveBitmap IOException " + e.getMessage());
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "saveBitmap : failed to write " + bmpPath);
        }
    }

    /**
     * @return width and height from the JPEG header
     */
    public static Pair<Integer, Integer> getWidthHeightFromJpeg(String jpegPath) throws CAPException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(jpegPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            SDKCustomLog.d(TAG, "getWidthHeightFromJpeg: not an image " + jpegPath);
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "getWidthHeightFromJpeg : failed to read " + jpegPath);
        }
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the JPEG file at the largest power-of-two reduction that stays at least width x
     * height, scales it to exactly that size and writes it as a raw original.
     */
    public static void shrinkAndSaveToRawWithLibJpeg(String jpegPath, String rawPath, int width, int height) throws CAPException, FileNotFoundException {
        final Pair<Integer, Integer> size = getWidthHeightFromJpeg(jpegPath);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size.first / (options.inSampleSize * 2) >= width && size.second / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        final Bitmap bitmap = decode(jpegPath, options);
        try {
            shrinkAndSaveRaw(bitmap, rawPath, bitmap.getWidth(), bitmap.getHeight(), width, height);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Scales the bitmap (srcWidth x srcHeight) to dstWidth x dstHeight, with filtering, and writes
     * it as a raw original. The bitmap itself is left as it is.
     */
    public static void shrinkAndSaveRaw(Bitmap bitmap, String rawPath, int srcWidth, int srcHeight, int dstWidth, int dstHeight) throws CAPException, FileNotFoundException {
        final Bitmap dst = (srcWidth == dstWidth && srcHeight == dstHeight
                && bitmap.getWidth() == dstWidth && bitmap.getHeight() == dstHeight)
                ? bitmap : Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(rawPath))) {
            final int[] pixels = new int[dstWidth];
            final byte[] row = new byte[dstWidth * RAW_BYTES_PER_PIXEL];
            for (int y = 0; y < dstHeight; y++) {
                dst.getPixels(pixels, 0, dstWidth, 0, y, dstWidth, 1);
                for (int x = 0; x < dstWidth; x++) {
                    row[x * 3] = (byte) (pixels[x] >> 16);      // R
                    row[x * 3 + 1] = (byte) (pixels[x] >> 8);   // G
                    row[x * 3 + 2] = (byte) pixels[x];          // B
                }
                out.write(row);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "shrinkAndSaveRaw IOException " + e.getMessage());
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveRaw : failed to write " + rawPath);
        } finally {
            if (dst != bitmap) {
                dst.recycle();
            }
        }
    }

    /**
     * Reads a raw original of width x height into an opaque ARGB_8888 bitmap.
     *
     * @throws CAPException the file is not width x height x 3 bytes long
     */
    public static Bitmap loadRaw(String rawPath, int width, int height) throws CAPException, IOException {
        final File file = new File(rawPath);
        if (width <= 0 || height <= 0 || file.length() != (long) width * height * RAW_BYTES_PER_PIXEL) {
            SDKCustomLog.d(TAG, "loadRaw: " + rawPath + " is " + file.length() + " bytes, not " + width + "x" + height + "x3");
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "loadRaw : size mismatch " + rawPath);
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            final byte[] row = new byte[width * RAW_BYTES_PER_PIXEL];
            final int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                in.readFully(row);
                for (int x = 0; x < width; x++) {
                    pixels[x] = 0xFF000000 | (row[x * 3] & 0xFF) << 16 | (row[x * 3 + 1] & 0xFF) << 8 | (row[x * 3 + 2] & 0xFF);
                }
                bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        }
        return bitmap;
    }

    /**
     * Writes a JPEG thumbnail of the image file.
     *
     * @param length         the shorter edge of the thumbnail
     * @param quality        JPEG quality, 0 to 100
     * @param smartCrop      not 0: the thumbnail is the centre square, length x length
     * @param useBigLongside 1: the longer edge follows the aspect ratio; otherwise it is held to
     *                       length as well, so the whole image fits in length x length
     * @param maxScale       the largest scale in percent; 100 never enlarges the image
     */
    public static void createThumbJpeg(String inPath, String outPath, int length, int quality, int smartCrop, int useBigLongside, int maxScale) throws CAPException, IOException {
        final Bitmap src = decode(inPath, new BitmapFactory.Options());
        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();

        final float edge = (smartCrop != 0 || useBigLongside == 1) ? Math.min(srcWidth, srcHeight) : Math.max(srcWidth, srcHeight);
        final float scale = Math.min(length / edge, maxScale / 100F);

        Bitmap thumb = Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(srcWidth * scale)), Math.max(1, Math.round(srcHeight * scale)), true);
        if (smartCrop != 0) {
            final int side = Math.min(thumb.getWidth(), thumb.getHeight());
            final Bitmap square = Bitmap.createBitmap(thumb,
                    (thumb.getWidth() - side) / 2, (thumb.getHeight() - side) / 2, side, side);
            if (square != thumb) {
                if (thumb != src) {
                    thumb.recycle();
                }
                thumb = square;
            }
        }

        try (OutputStream out = new FileOutputStream(outPath)) {
            if (!thumb.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "createThumbJpeg : failed to write " + outPath);
            }
        } finally {
            if (thumb != src) {
                thumb.recycle();
            }
            src.recycle();
        }
    }

    /**
     * Decodes the JPEG file into target, which must be mutable and of the image's size.
     *
     * @return false when the file cannot be decoded or its size differs from target's
     */
    public static boolean decodeJpegWithLibJpeg(Bitmap target, String jpegPath) {
        final Bitmap decoded = decodeFile(jpegPath, new BitmapFactory.Options());
        if (decoded == null) {
            SDKCustomLog.d(TAG, "decodeJpegWithLibJpeg: cannot decode " + jpegPath);
            return false;
        }
        try {
            final int width = decoded.getWidth();
            if (width != target.getWidth() || decoded.getHeight() != target.getHeight()) {
                SDKCustomLog.d(TAG, "decodeJpegWithLibJpeg: " + width + "x" + decoded.getHeight() + " does not fit " + target.getWidth() + "x" + target.getHeight());
                return false;
            }
            final int[] pixels = new int[width];
            for (int y = 0; y < decoded.getHeight(); y++) {
                decoded.getPixels(pixels, 0, width, 0, y, width, 1);
                target.setPixels(pixels, 0, width, 0, y, width, 1);
            }
            return true;
        } finally {
            decoded.recycle();
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws CAPException {
        final Bitmap bitmap = decodeFile(path, options);
        if (bitmap == null) {
            SDKCustomLog.d(TAG, "cannot decode " + path);
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "failed to decode " + path);
        }
        return bitmap;
    }

    /**
     * @return null when the file cannot be opened or decoded
     */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "cannot open " + path + ": " + e.getMessage());
            return null;
        }
    }

    private static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
        buf[offset + 2] = (byte) (value >> 16);
        buf[offset + 3] = (byte) (value >> 24);
    }
}
