/*
 * Decodes the srcRect region of an image for a thumbnail and scales the result to fit inside viewW
 * by viewH. The region is read from the stream first, then through a temporary file via
 * filepathGetter if that yields null. The decode options come from
 * getOptionsForDecodingScaledBitmap, which may subsample by the ratio of region size to view size.
 * Errors are logged and give null.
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
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageUtil;

/**
 * トリミングしたサムネイル用のビットマップを作成するクラス
 */
class TrimmedThumbnailBitmapCreator {

    @Nullable
    static Bitmap create(@Size(min = 1) int imageW, @Size(min = 1) int imageH,
                         @Size(min = 1) int viewW, @Size(min = 1) int viewH,
                         @NonNull Rect srcRect,
                         StreamGetterStrategy streamGetter, FilepathGetterStrategy filepathGetter) {


        final BitmapFactory.Options options = BitmapOptionsCreator.getActualBitmapOptions(streamGetter);
        if (options == null) return null;

        boolean canSample = BitmapOptionsCreator.canSample(streamGetter, options.outWidth, options.outHeight);

        int srcW = Math.abs(srcRect.width());
        int srcH = Math.abs(srcRect.height());

        // Unlike the printing creator, the target size here is the view, so a large region can be
        // subsampled while it is decoded.
        final BitmapFactory.Options optionsForDecodingRegion = getOptionsForDecodingScaledBitmap(srcW, srcH, viewW, viewH, canSample);

        InputStream inputStream = null;
        Bitmap bitmap;
        try {
            inputStream = streamGetter.getInputStream();

            bitmap = BitmapDecoder.decodeRegion(inputStream, optionsForDecodingRegion, srcRect);
            if (bitmap == null) {
                inputStream.close();
                // Cleared so the finally block skips the stream that was just closed.
                inputStream = null;
                bitmap = BitmapDecoder.decodeRegionViaTemporaryFile(
                        streamGetter.getContentResolver(), streamGetter.getUri(), filepathGetter,
                        optionsForDecodingRegion, imageW, imageH, options.outWidth, options.outHeight, srcRect, canSample);

                if (bitmap == null) {
                    Mes.e("");
                    return null;
                }

            }

            float scaleW = viewW / (float) bitmap.getWidth();
            float scaleH = viewH / (float) bitmap.getHeight();
            // The smaller ratio fits the whole bitmap inside the view: a 400x300 bitmap in a
            // 200x200 view gives 0.5 and 0.667, so 0.5 and a 200x150 result; a bitmap smaller than
            // the view is scaled up.
            float scale = Math.min(scaleW, scaleH);

            // The int casts truncate the sizes toward zero; the true flag requests filtered
            // scaling.
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);

        } catch (OutOfMemoryError | IOException e) {
            Mes.e(Log.getStackTraceString(e));
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
                Mes.e(ignored.toString());
            }
        }
        //エラー
        return null;
    }


    /**
     * リージョンデコード向けのオプションを作成する。<br>
     * 間引きを許可する場合、ソース画像と出力先のサイズ比から求めたサンプリングサイズと<br>
     * 出力先サイズに対する安全なサンプリングサイズのうち、大きい方を設定する。
     *
     * @param srcW           ソース画像横ピクセル幅
     * @param srcH           ソース画像縦ピクセル幅
     * @param dstW           サムネイル出力先横ピクセル幅
     * @param dstH           サムネイル出力先縦ピクセル幅
     * @param insampleEnable 間引きを許可する場合、true
     * @return オプション
     */
    private static BitmapFactory.Options getOptionsForDecodingScaledBitmap(int srcW, int srcH, int dstW, int dstH, boolean insampleEnable) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (insampleEnable) {
            int samplingSize;
            if (dstW == 0 || dstH == 0) {
                Mes.w("");
                samplingSize = 1;
            } else {
                // Integer division: a 1000x800 source for a 200x300 target gives 5 and 2, so 5; a
                // source smaller than the target gives 0, which is raised to 1.
                samplingSize = Math.max(srcW / dstW, srcH / dstH);
                if (samplingSize < 1) {
                    samplingSize = 1;
                }
            }

            int safeSamplingSize = ImageUtil.getSafetySamplingSize(dstW, dstH);
            Mes.v("samplingSize: " + samplingSize + ", safetySamplingSize: " + safeSamplingSize);

            // The larger value wins, so the safety size acts as a floor; when insampleEnable is
            // false, inSampleSize keeps its default.
            options.inSampleSize = Math.max(samplingSize, safeSamplingSize);
        }

        options.inDither = true;

        return options;
    }
}
