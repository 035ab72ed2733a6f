/*
 * Produces a Bitmap scaled to a requested area in two stages. First a reduced decode through
 * inSampleSize, then an exact filtered rescale. The sample size comes from integer size ratios,
 * chosen by mode, and is raised to ImageUtil's safety sampling size if that is larger.
 * CENTER_INSIDE fits the image within the area, and any other mode makes it cover the area.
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
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageUtil;

/**
 * 拡大縮小した{@link Bitmap}を生成して返します。
 */
class ScaledBitmapCreator {

    /**
     * デコードの方法を指定して拡大縮小した{@link Bitmap}を生成して返します。
     *
     * @param mode デコード時に使用するモード。0のときは表示領域に収まるように、それ以外は表示領域を覆うように拡縮する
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
        BitmapFactory.Options actualOptions = BitmapOptionsCreator.getActualBitmapOptions(streamStrategy);
        if (actualOptions == null) {
            return null;
        }
        BitmapFactory.Options options = getOptionsForDecodingScaledBitmap(mode, actualOptions.outWidth, actualOptions.outHeight, reqWidth, reqHeight);

        InputStream stream = null;
        try {
            stream = streamStrategy.getInputStream();
            Bitmap bitmap = BitmapDecoder.decode(stream, options);
            if (bitmap == null) {
                Mes.e("");
                return null;
            }
            float fixedScale;
            // Ratios are taken against the already sampled size. For a 400x300 bitmap and a
            // 200x200 area they are 0.5 and about 0.667, so CENTER_INSIDE gives 200x150 and other
            // modes give 266x200.
            float scaleWidth = (float) reqWidth / bitmap.getWidth();
            float scaleHeight = (float) reqHeight / bitmap.getHeight();
            if (mode == ThumbnailType.SCALE_TYPE_CENTER_INSIDE) {
                fixedScale = Math.min(scaleWidth, scaleHeight);
            } else {
                fixedScale = Math.max(scaleWidth, scaleHeight);
            }
            // The int casts truncate, so a side can come out a pixel smaller than the exact
            // product.
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * fixedScale), (int) (bitmap.getHeight() * fixedScale), true);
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

    /**
     * Integer division gives the reduction per axis. For 4000x3000 into 1000x1000 that is 4 and 3:
     * CENTER_INSIDE takes 4, and other modes take 3 so the covering side stays at least 1000.
     */
    private static BitmapFactory.Options getOptionsForDecodingScaledBitmap(int mode, int bitmapWidth, int bitmapHeight, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int resSample;
        // 元Bitmapのサンプリングをモードに応じて最大／最小で算出
        if (reqWidth != 0 && reqHeight != 0) {
            if (mode == ThumbnailType.SCALE_TYPE_CENTER_INSIDE) {
                //最大
                resSample = Math.max((bitmapWidth / reqWidth), (bitmapHeight / reqHeight));
            } else {
                //最小
                resSample = Math.min((bitmapWidth / reqWidth), (bitmapHeight / reqHeight));
            }
        } else {
            // Zero request sizes would divide by zero, so sampling falls back to 1.
            Mes.w("");
            resSample = 1;
        }
        // A source smaller than the area divides to 0, which is raised to 1, meaning no reduction.
        if (resSample < 1) {
            resSample = 1;
        }

        // 安全なサンプリングサイズを下回らないようにする
        int safetySamplingSize = ImageUtil.getSafetySamplingSize(reqWidth, reqHeight);
        Mes.v("samplingSize: " + resSample + ", safetySamplingSize: " + safetySamplingSize);
        options.inSampleSize = Math.max(resSample, safetySamplingSize);

        options.inDither = true;
        return options;
    }

}
