/*
 * Builds BitmapFactory.Options for the image creators. It covers bounds-only reads that fill
 * outWidth and outHeight without decoding pixels, mutable decode options with an sRGB preference
 * and an optional sample size, and a test of whether half-size sampling falls below a view size.
 * Every stream read goes through readBitmapOptions, which opens the strategy's stream, decodes
 * with inJustDecodeBounds set, and closes the stream again.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageUtil;

/**
 * Bitmapのオプションを各種パラメーターから作成するクラスです。SDK内以外から参照される必要はありません。<br>
 */
class BitmapOptionsCreator {
    /**
     * Because this is a long, the size products below are computed in 64-bit arithmetic. For
     * example, 4 × 3508 × 4961 = 69,612,752 bytes.
     */
    private final static long BYTE_PER_PIXEL = 4;

    /**
     * このメソッドは、引数に指定された画像ファイルの実際のサイズを読み込んだオプションを取得します。
     *
     * @param strategy StreamGetterStrategy
     * @return 読み込んだオプション。失敗時はnull
     */
    @Nullable
    static BitmapFactory.Options getActualBitmapOptions(StreamGetterStrategy strategy) {
        // The returned options still have inJustDecodeBounds set to true, so they carry sizes only
        // and are not set up for a pixel decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!readBitmapOptions(strategy, options)) {
            return null;
        }
        return options;
    }

    /**
     * このメソッドはデコードオプションを作成します。
     *
     * @param maxWidth         デコード後の最大の幅[pixel]
     * @param maxHeight        デコード後の最大の高さ[pixel]
     * @param bitmapWidth      元画像の幅[pixel]
     * @param bitmapHeight     元画像の高さ[pixel]
     * @param needSampling     サンプリングを行うか(サンプリングを行うと画像が荒くなる分、デコードされるメモリ量が減る)
     * @return サムネイルにスケーリングするためのデコードオプション
     */
    @NonNull
    static BitmapFactory.Options getOptionsForDecodingMutableBitmap(final int maxWidth, final int maxHeight,
                                                                    final int bitmapWidth, final int bitmapHeight, final boolean needSampling) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        // inPreferredColorSpace exists only from API 26. Older devices decode with the default
        // color space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decodeOptions.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }

        // サンプリングを行う場合はサンプリングサイズを設定
        if (needSampling) {
            final long maxBitmapSize = BYTE_PER_PIXEL * maxWidth * maxHeight;
            final long bitmapSize = BYTE_PER_PIXEL * bitmapWidth * bitmapHeight;
            // Both estimates come from ImageUtil, and the larger one wins. The result is never
            // finer than what either the memory budget or the safety limit allows.
            int samplingSize = ImageUtil.getSamplingSize(maxBitmapSize, bitmapSize);
            int safetySampleSize = ImageUtil.getSafetySamplingSize(bitmapWidth, bitmapHeight);
            Mes.v("samplingSize: " + samplingSize + ", safetySamplingSize: " + safetySampleSize);
            decodeOptions.inSampleSize = Math.max(samplingSize, safetySampleSize);
        }
        // Set on both paths, so any bitmap decoded with these options can be drawn on or changed
        // later.
        decodeOptions.inMutable = true;
        return decodeOptions;
    }

    /**
     * このメソッドは、samplingが可能か否かを返します。
     *
     * @param strategy StreamGetterStrategy
     * @param viewWidth サムネイルの幅[pixel]
     * @param viewHeight サムネイルの高さ[pixel]
     * @return 可否
     */
    static boolean canSample(StreamGetterStrategy strategy, int viewWidth, int viewHeight) {
        // 2分の1にサンプリングしたサイズが幅・高さともに指定サイズ未満の時サンプリング可とする
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inSampleSize 2, the bounds read reports half-size dimensions. A 1000×800 source
        // reads as 500×400, which passes for a 600×500 view.
        options.inSampleSize = 2;
        boolean canSample;
        // A failed read counts as "cannot sample", as does a case where only one side falls below
        // the view size.
        if (readBitmapOptions(strategy, options)
                && (options.outWidth < viewWidth && options.outHeight < viewHeight)) {
            canSample = true;
        } else {
            canSample = false;
        }

        Mes.v("canSample ? " + canSample);
        return canSample;
    }

    /**
     * このメソッドは、引数に指定された画像ファイルのサイズをオプションに読み込みます。
     *
     * @param strategy StreamGetterStrategy
     * @param options  読み込み結果を格納するオプション
     * @return 読み込みに成功したか
     */
    private static boolean readBitmapOptions(StreamGetterStrategy strategy, BitmapFactory.Options options) {
        boolean success = false;
        InputStream inputStream = null;
        try {
            inputStream = strategy.getInputStream();
            // This changes the caller's options object, so any options passed in come back
            // bounds-only.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // Success means both reported dimensions are at least 1. A stream that decodes to
            // nothing leaves them at their non-positive defaults.
            if ((options.outWidth < 1) || (options.outHeight < 1)) {
                success = false;
            } else {
                success = true;
            }
        } catch (IOException e) {
            Mes.e(e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        return success;
    }
}
