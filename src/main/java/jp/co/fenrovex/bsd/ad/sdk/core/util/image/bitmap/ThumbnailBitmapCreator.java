/*
 * Makes a thumbnail from ScaledBitmapCreator's result. In CENTER_CROP mode it cuts a centred
 * rectangle of the requested size; other modes return the scaled bitmap unchanged.
 * OutOfMemoryError in either step is logged and becomes null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * サムネイル用の{@link Bitmap}を生成して返します。
 */
class ThumbnailBitmapCreator {

    /**
     * サムネイル用の{@link Bitmap}を生成して返します。
     *
     * @param mode デコード時に使用するモード。3のときは中央で切り抜く
     * @param reqWidth 表示領域の幅／min:1
     * @param reqHeight 表示領域の高さ／min:1
     * @param streamStrategy 入力ストリームを取得する{@link StreamGetterStrategy}
     * @return 生成されたBitmap／失敗時はnull
     */
    @Nullable
    static Bitmap create(int mode,
                         @Size(min = 1L) int reqWidth,
                         @Size(min = 1L) int reqHeight,
                         StreamGetterStrategy streamStrategy) {
        try {
            Bitmap bitmap = ScaledBitmapCreator.create(mode, reqWidth, reqHeight, streamStrategy);
            if (bitmap == null) {
                Mes.e("");
                return null;
            }

            return mode == ThumbnailType.SCALE_TYPE_CENTER_CROP
                    ? createCroppedBitmap(bitmap, reqWidth, reqHeight)
                    : bitmap;
        } catch (OutOfMemoryError e) {
            Mes.e(Log.getStackTraceString(e));
            return null;
        }

    }

    /**
     * 中央揃えCrop処理
     *
     * @param source 対象のBitmap
     * @param dstWidth 切り出す幅
     * @param dstHeight 切り出す高さ
     */
    private static Bitmap createCroppedBitmap(@NonNull Bitmap source, int dstWidth, int dstHeight) {
        // A zero-sized source or target cannot be cropped, so the source is returned as is.
        if (source.getWidth() == 0 || source.getHeight() == 0 || dstWidth == 0 || dstHeight == 0) {
            return source;
        }

        int inWidth = source.getWidth();
        int inHeight = source.getHeight();
        int outWidth;
        int outHeight;
        // When the request exceeds the source on either axis, the crop keeps the requested aspect
        // ratio but shrinks by the larger ratio to fit. A 300x200 source with a 400x400 request
        // gives ratio 2 and a 200x200 crop at offset (50, 0).
        if (dstWidth > inWidth || dstHeight > inHeight) {
            // 縮小すべき場合
            float widthRatio = (float) dstWidth / source.getWidth();
            float heightRatio = (float) dstHeight / source.getHeight();
            float ratio = Math.max(widthRatio, heightRatio);
            outWidth = (int) (dstWidth / ratio);
            outHeight = (int) (dstHeight / ratio);
        } else {
            // 指定サイズのまま切り出す
            outWidth = dstWidth;
            outHeight = dstHeight;
        }

        // CROPに使用するX,Y座標の算出
        final int offsetX = (source.getWidth() - outWidth) / 2;
        final int offsetY = (source.getHeight() - outHeight) / 2;
        return Bitmap.createBitmap(source, offsetX, offsetY, outWidth, outHeight);
    }
}
