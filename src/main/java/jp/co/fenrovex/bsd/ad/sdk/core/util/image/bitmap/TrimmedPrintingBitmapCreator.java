/*
 * Decodes the srcRect region of an image at full size for printing, applying angle and reverse in
 * the direct stream decode. If that decode yields null, it falls back to a temporary-file route
 * through filepathGetter. BitmapOptionsCreator supplies the source's real dimensions and whether
 * sampling is allowed. Any IOException or OutOfMemoryError is logged and gives null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * トリミングされたプリント用のビットマップを作成するクラス
 */
class TrimmedPrintingBitmapCreator {

    @Nullable
    static Bitmap create(@Size(min = 1) int imageW, @Size(min = 1) int imageH,
                         @NonNull Rect srcRect,
                         StreamGetterStrategy streamGetter,
                         FilepathGetterStrategy filepathGetter,
                         int angle, boolean reverse) {

        BitmapFactory.Options options = BitmapOptionsCreator.getActualBitmapOptions(streamGetter);
        if (options == null) return null;

        boolean canSample = BitmapOptionsCreator.canSample(streamGetter, options.outWidth, options.outHeight);

        // Absolute values keep an inverted rect from giving negative sizes; the region size is
        // passed as both source and target, so no shrinking toward a view size is asked for.
        int srcW = Math.abs(srcRect.width());
        int srcH = Math.abs(srcRect.height());

        final BitmapFactory.Options optionsForDecodingRegion
                = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(srcW, srcH, srcW, srcH, canSample);

        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = streamGetter.getInputStream();

            bitmap = OpaqueBitmapDecoder.decodeRegion(inputStream, optionsForDecodingRegion, srcRect, angle, reverse);
            if (bitmap == null) {
                // The first stream is closed and cleared before the fallback so the finally block
                // does not close it a second time.
                inputStream.close();
                inputStream = null;
                bitmap = OpaqueBitmapDecoder.decodeRegionViaTemporaryFile(
                        streamGetter.getContentResolver(), streamGetter.getUri(), filepathGetter,
                        optionsForDecodingRegion, imageW, imageH, options.outWidth, options.outHeight, srcRect, canSample);
            }

            // Can still be null when the temporary-file decode also fails.
            return bitmap;
        } catch (OutOfMemoryError | IOException e) {
            Mes.e(Log.getStackTraceString(e));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
                Mes.e(ignored.toString());
            }
        }

        return null;
    }
}
