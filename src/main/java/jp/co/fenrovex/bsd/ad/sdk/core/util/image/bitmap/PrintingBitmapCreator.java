/*
 * Builds an opaque Bitmap for printing. It reads the source's real size through
 * BitmapOptionsCreator and derives sampled, mutable decode options for the requested area. It
 * first tries a direct opaque decode from the strategy's stream. If that returns null, it falls
 * back to the temporary-file path using the strategy's ContentResolver and Uri. OutOfMemoryError
 * and IOException are logged and end in null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * 印刷用の{@link Bitmap}を生成して返します。
 */
class PrintingBitmapCreator {

    /**
     * 印刷用の{@link Bitmap}を生成して返します。
     *
     * @param reqWidth 表示領域の幅／min:1
     * @param reqHeight 表示領域の高さ／min:1
     * @param streamStrategy 入力ストリームを取得する{@link StreamGetterStrategy}
     * @param filepathStrategy 一時ファイルのUriを取得する{@link FilepathGetterStrategy}
     * @return 生成されたBitmap／失敗時はnull
     */
    @Nullable
    static Bitmap create(@Size(min = 1L) int reqWidth,
                         @Size(min = 1L) int reqHeight,
                         StreamGetterStrategy streamStrategy,
                         FilepathGetterStrategy filepathStrategy) {
        // A null here means the size probe failed, so no decode is attempted.
        BitmapFactory.Options actualOptions = BitmapOptionsCreator.getActualBitmapOptions(streamStrategy);
        if (actualOptions == null) {
            return null;
        }
        BitmapFactory.Options options = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(
                reqWidth,
                reqHeight,
                actualOptions.outWidth,
                actualOptions.outHeight,
                true);
        InputStream stream = null;
        try {
            stream = streamStrategy.getInputStream();
            Bitmap bitmap = OpaqueBitmapDecoder.decode(stream, options);
            if (bitmap != null) {
                return bitmap;
            }
            // The stream is closed and cleared before the fallback so finally does not close it
            // twice. The fallback reopens the source by its Uri.
            stream.close();
            stream = null;
            bitmap = OpaqueBitmapDecoder.decodeViaTemporaryFile(
                    streamStrategy.getContentResolver(),
                    streamStrategy.getUri(),
                    filepathStrategy,
                    options);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (OutOfMemoryError | IOException e) {
            Mes.e(Log.getStackTraceString(e));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        return null;
    }

}
