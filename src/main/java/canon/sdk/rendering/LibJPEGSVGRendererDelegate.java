/*
 * Writes a rendered page as a JPEG by holding the whole page in one bitmap. begin creates the
 * bitmap filled with white, writeBand copies each band's rows into it at their page rows, end
 * encodes it and returns the path, and abort frees it and deletes any file, so begin must come
 * first. The base name comes from the BMP delegate's fileName, so both outputs of one identifier
 * differ only in extension.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the rendered page as a baseline JPEG in the renderer directory. The bands are gathered
 * into one page bitmap, which is encoded when the last band is in. Transparent pixels are laid
 * over white, as on paper.
 */
public class LibJPEGSVGRendererDelegate implements SVGRendererDelegate {

    private static final String TAG = LibJPEGSVGRendererDelegate.class.getName();

    private static final int JPEG_QUALITY = 100;

    private final Activity mActivity;

    private File mFile;
    private Bitmap mPage;

    public LibJPEGSVGRendererDelegate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void begin(String id, int width, int height) throws IOException {
        final File dir = FileUtil.getRendererDir(mActivity);
        FileUtil.createDirIfNotExist(dir, mActivity);
        mFile = new File(dir, LibBMPSVGRendererDelegate.fileName(id) + ".jpg");
        mPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPage.eraseColor(Color.WHITE);
    }

    @Override
    public void writeBand(Bitmap band, int top) throws IOException {
        final int width = Math.min(mPage.getWidth(), band.getWidth());
        // Band columns past the page width and band rows past the last page row are ignored.
        final int rows = Math.min(band.getHeight(), mPage.getHeight() - top);
        final int[] pixels = new int[width];
        for (int row = 0; row < rows; row++) {
            band.getPixels(pixels, 0, width, 0, row, width, 1);
            for (int x = 0; x < width; x++) {
                final int c = pixels[x];
                final int a = c >>> 24;
                // Each channel is blended over white and Color.rgb makes the pixel opaque, so the
                // white fill never shows through a partly transparent pixel.
                pixels[x] = Color.rgb(LibBMPSVGRendererDelegate.overWhite((c >> 16) & 0xff, a),
                        LibBMPSVGRendererDelegate.overWhite((c >> 8) & 0xff, a),
                        LibBMPSVGRendererDelegate.overWhite(c & 0xff, a));
            }
            mPage.setPixels(pixels, 0, width, 0, top + row, width, 1);
        }
    }

    @Override
    public String end() throws IOException {
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            // compress returning false becomes an IOException. The finally block frees the page
            // either way, so a later abort has no bitmap to recycle.
            if (!mPage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Failed to write JPEG: " + mFile.getPath());
            }
        } finally {
            mPage.recycle();
            mPage = null;
        }
        SDKCustomLog.d(TAG, "wrote " + mFile.getAbsolutePath());
        return mFile.getAbsolutePath();
    }

    @Override
    public void abort() {
        if (mPage != null) {
            mPage.recycle();
            mPage = null;
        }
        // Removes a file that a failed end may have left partly written.
        if (mFile != null && mFile.exists() && !mFile.delete()) {
            SDKCustomLog.d(TAG, "Failed to delete " + mFile.getPath());
        }
    }
}
