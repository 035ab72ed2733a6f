package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;

/**
 * Cuts a bitmap into the pieces given by SVG.splitRect and writes each piece into the image
 * directory as the PNG "&lt;identifier&gt;_&lt;index&gt;.png", index counting from 0 in the
 * order of the pieces.
 */
public class ImageSplitter {

    private static final String TAG = "ImageSplitter";

    public static void splitImage(Bitmap bitmap, RectF[] pieces, String id, Activity activity) throws CAPException, IOException {
        final File dir = FileUtil.getImageFilesDir(activity);
        for (int i = 0; i < pieces.length; i++) {
            final int left = Math.round(pieces[i].left);
            final int top = Math.round(pieces[i].top);
            final int right = Math.min(bitmap.getWidth(), Math.round(pieces[i].right));
            final int bottom = Math.min(bitmap.getHeight(), Math.round(pieces[i].bottom));
            if (left < 0 || top < 0 || right <= left || bottom <= top) {
                SDKCustomLog.d(TAG, "splitImage: piece " + i + " " + pieces[i] + " is outside " + bitmap.getWidth() + "x" + bitmap.getHeight());
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "splitImage : piece out of image");
            }

            final Bitmap piece = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
            FileUtil.saveBitmapToPNG(piece, new File(dir, id + "_" + i + ".png"), activity);
            if (piece != bitmap) {
                piece.recycle();
            }
        }
    }
}
