/*
 * Writes a rendered page into a BMP file band by band. begin fixes the size, writes the headers
 * and sizes the file, writeBand puts each band's rows at their own offsets, end closes the file
 * and returns its path, and abort closes and deletes it. The fields carry this state between
 * calls, so begin must come first.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the rendered page as a 24-bit uncompressed BMP (BITMAPINFOHEADER, bottom-up rows) in
 * the renderer directory. Each band goes straight to its rows in the file, so the page is never
 * held in memory as a whole. Transparent pixels are laid over white, as on paper.
 */
public class LibBMPSVGRendererDelegate implements SVGRendererDelegate {

    private static final String TAG = LibBMPSVGRendererDelegate.class.getName();

    private static final int FILE_HEADER_SIZE = 14;
    private static final int INFO_HEADER_SIZE = 40;
    private static final int PIXELS_PER_METER = 2835; // 72 dpi

    private final Activity mActivity;

    private File mFile;
    private RandomAccessFile mOut;
    private int mWidth;
    private int mHeight;
    private int mStride;

    public LibBMPSVGRendererDelegate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void begin(String id, int width, int height) throws IOException {
        final File dir = FileUtil.getRendererDir(mActivity);
        FileUtil.createDirIfNotExist(dir, mActivity);
        mFile = new File(dir, fileName(id) + ".bmp");
        mWidth = width;
        mHeight = height;
        // Each row is padded to a multiple of 4 bytes: a width of 5 gives 15 bytes, and (15 + 3) &
        // ~3 = 16. Only the first width * 3 bytes of a row are written, so the padding stays zero.
        mStride = (width * 3 + 3) & ~3;
        final long imageSize = (long) mStride * height;

        mOut = new RandomAccessFile(mFile, "rw");
        // Truncating here, then extending to the full length at the end of begin, leaves every row
        // present and zero-filled before any band arrives.
        mOut.setLength(0);
        final byte[] header = new byte[FILE_HEADER_SIZE + INFO_HEADER_SIZE];
        header[0] = 'B';
        header[1] = 'M';
        // Header fields are little-endian. Compression at offset 30 stays 0 (uncompressed), and a
        // positive height marks bottom-up rows.
        putInt(header, 2, (int) (FILE_HEADER_SIZE + INFO_HEADER_SIZE + imageSize));
        putInt(header, 10, FILE_HEADER_SIZE + INFO_HEADER_SIZE);
        putInt(header, 14, INFO_HEADER_SIZE);
        putInt(header, 18, width);
        putInt(header, 22, height);
        header[26] = 1;  // planes
        header[28] = 24; // bits per pixel
        putInt(header, 34, (int) imageSize);
        putInt(header, 38, PIXELS_PER_METER);
        putInt(header, 42, PIXELS_PER_METER);
        mOut.write(header);
        mOut.setLength(FILE_HEADER_SIZE + INFO_HEADER_SIZE + imageSize);
    }

    @Override
    public void writeBand(Bitmap band, int top) throws IOException {
        final int width = Math.min(mWidth, band.getWidth());
        // Band columns past the page width and band rows past the last page row are ignored.
        final int rows = Math.min(band.getHeight(), mHeight - top);
        final int[] pixels = new int[width];
        final byte[] line = new byte[mStride];
        for (int row = 0; row < rows; row++) {
            band.getPixels(pixels, 0, width, 0, row, width, 1);
            for (int x = 0; x < width; x++) {
                final int c = pixels[x];
                final int a = c >>> 24;
                // The low byte of an ARGB color is blue, so each pixel is stored as blue, green,
                // red, as BMP expects.
                line[x * 3] = (byte) overWhite(c & 0xff, a);
                line[x * 3 + 1] = (byte) overWhite((c >> 8) & 0xff, a);
                line[x * 3 + 2] = (byte) overWhite((c >> 16) & 0xff, a);
            }
            // Rows are stored from the bottom of the image up.
            final int y = top + row;
            // Page row y lands at file row mHeight - 1 - y: with a height of 100, row 0 goes after
            // the headers plus 99 strides.
            mOut.seek(FILE_HEADER_SIZE + INFO_HEADER_SIZE + (long) (mHeight - 1 - y) * mStride);
            mOut.write(line);
        }
    }

    @Override
    public String end() throws IOException {
        mOut.close();
        mOut = null;
        SDKCustomLog.d(TAG, "wrote " + mFile.getAbsolutePath());
        return mFile.getAbsolutePath();
    }

    @Override
    public void abort() {
        try {
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException e) {
            SDKCustomLog.printStackTrace(e);
        }
        mOut = null;
        // Close errors are only logged, so the partial file is still deleted.
        if (mFile != null && mFile.exists() && !mFile.delete()) {
            SDKCustomLog.d(TAG, "Failed to delete " + mFile.getPath());
        }
    }

    static String fileName(String id) {
        // Replaces each character that is not a letter, digit, dot, underscore or hyphen: "a/b c"
        // becomes "a_b_c".
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static int overWhite(int value, int alpha) {
        // Blends over white by alpha. Alpha 255 keeps the value, alpha 0 gives 255, and value 100
        // at alpha 128 gives (12800 + 32385) / 255 = 177.
        return (value * alpha + 255 * (255 - alpha)) / 255;
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
