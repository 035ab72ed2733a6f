/*
 * Static helpers that decode images with BitmapFactory, either from an InputStream or from a
 * ContentResolver and Uri, and log failures through Mes while returning null. Region decoding
 * creates an ARGB_8888 bitmap the size of the rect, fills it white, and draws the whole decoded
 * source shifted by the rect's top-left, so any part of the rect outside the source stays white.
 * decodeRegionViaTemporaryFile first decodes a mutable, possibly sampled bitmap and writes it as a
 * JPEG to a temporary Uri. It then region-decodes that file with the rect scaled to match and
 * deletes the file.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * Bitmapをさまざまな方法でデコードするデコーダーです。<br>
 */
public class BitmapDecoder {
    /**
     * このメソッドはInputStreamを読み、指定されたoptionsでのデコードを行います。
     *
     * @param inputStream 読み込み対象となるinputStream
     * @param options     BitmapFactoryに渡すオプション
     * @return デコードの結果のBitmap
     */
    @Nullable
    static Bitmap decode(InputStream inputStream, BitmapFactory.Options options) {
        // Success requires a non-null bitmap and both outWidth and outHeight of at least 1. With
        // inJustDecodeBounds set, decodeStream returns null, so this overload always reports
        // failure for a bounds-only read.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if ((bitmap == null) || (options.outWidth < 1) || (options.outHeight < 1)) {
            Mes.e("failed to decode bitmap.");
            return null;
        }
        return bitmap;
    }

    /**
     * このメソッドはcontentResolverとuriからInputStreamを生成し、Bitmapのデコードを行うメソッドです。
     *
     * @param contentResolver Bitmapの元となるファイルのUriから、InputStreamを取得するためのContentResolver
     * @param uri             Bitmapの元となるファイルのUri
     * @param options         BitmapFactoryに渡すオプション
     * @return デコードの結果のBitmap
     */
    @Nullable
    public static Bitmap decode(ContentResolver contentResolver, Uri uri, BitmapFactory.Options options) {
        // The stream is opened here and closed in finally on every path, including the early
        // returns.
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // Unlike the stream overload, success is judged only from outWidth and outHeight. Any
            // exception, including one from opening the Uri, is logged and turns into null.
            if ((options.outWidth < 1) || (options.outHeight < 1)) {
                Mes.e("failed to decode bitmap.");
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * このメソッドはInputStreamを読み、指定された範囲でのデコードを行います。
     *
     * @param inputStream 読み込み対象となるinputStream
     * @param options     BitmapFactoryに渡すオプション
     * @param rect        デコードする場所を示す矩形
     * @return デコードの結果のBitmap
     */
    @Nullable
    static Bitmap decodeRegion(InputStream inputStream, BitmapFactory.Options options, Rect rect) {
        // The result is sized from the rect, not from the source. For example, rect (100, 200,
        // 500, 800) gives a 400×600 bitmap.
        Bitmap resultBitmap = Bitmap.createBitmap(rect.right - rect.left,
                rect.bottom - rect.top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        // rectの範囲に対して余白が出る場合白にする
        paint.setColor(Color.WHITE);
        // 背景を作成
        canvas.drawRect(0, 0, rect.right - rect.left, rect.bottom - rect.top, paint);

        // 背景の上にrect範囲で指定した画像をdraw
        Bitmap drawBitmap = BitmapFactory.decodeStream(inputStream);
        // Drawing at (-left, -top) lines the rect up with the canvas origin. With rect (100, 200,
        // 500, 800), source pixel (100, 200) lands at (0, 0), and source pixels outside the rect
        // fall off the canvas.
        canvas.drawBitmap(drawBitmap, 0 - rect.left, 0 - rect.top, paint);
        return resultBitmap;
    }

    /**
     * このメソッドは、一度一時ファイル化するワークアラウンドを経て指定された範囲でのデコードを行うメソッドです。<br>
     * このメソッドでは、指定されたUriのBitmapを一時ファイルに出力したのち、
     * その一時ファイルから指定範囲のデコードを行います。<br>
     *
     * @param contentResolver ファイルを読み書きするためのContentResolver
     * @param uri             Bitmapの元となるファイルのUri
     * @param strategy        一時ファイル情報（ファイル名やパス）を持つ{@link FilepathGetterStrategy}
     * @param regionDecodeOptions 範囲デコード時に渡すオプション
     * @param reqWidth        デコードするBitmapの最大の幅
     * @param reqHeight       デコードするBitmapの最大の高さ
     * @param srcWidth        元画像の幅
     * @param srcHeight       元画像の高さ
     * @param rect            デコードする場所
     * @param needSampling    サンプリングを行うか
     * @return デコードの結果のBitmap
     */
    @Nullable
    static Bitmap decodeRegionViaTemporaryFile(ContentResolver contentResolver, Uri uri, final FilepathGetterStrategy strategy, BitmapFactory.Options regionDecodeOptions,
                                               int reqWidth, int reqHeight, int srcWidth, int srcHeight,
                                               Rect rect, boolean needSampling) {
        Bitmap bitmap;

        // inSampleSizeも考慮したオプション設定
        BitmapFactory.Options decodeOptions = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(
                reqWidth, reqHeight, srcWidth, srcHeight, needSampling);

        // 以下は暗号化に対応していない
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);

            // inSampleSize from decodeOptions is still needed after this block to scale the rect,
            // so the options object must not be reused in between.
            if ((bitmap == null) || (decodeOptions.outWidth < 1) || (decodeOptions.outHeight < 1)) {
                Mes.e("failed to decode bitmap.");
                return null;
            }
        } catch (FileNotFoundException e) {
            // A missing file returns null here without the log line used by the other failure
            // paths.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exp) {
                    //無視
                }
            }
        }
        // リサイズ後のBitmapを一時ファイルに保存
        Uri temporaryUri = strategy.getTemporaryFileUri();
        // The sampled bitmap is written out so the region step reads a smaller image than the
        // source. If the write fails, null is returned before any region decode.
        if (!HandlingFile.writeAsJpegFile(contentResolver, bitmap, temporaryUri)) {
            Mes.e("failed to write as a JPEG file.");
            return null;
        }

        // サンプリングした場合はRectにも反映する
        Bitmap resultBitmap;
        if (needSampling) {
            // The decoded file is at sampled scale, so the rect is divided by inSampleSize and
            // rounded. With inSampleSize 4, rect (101, 202, 803, 1606) becomes (25, 51, 201, 402).
            Rect calcRect = new Rect(
                    Math.round(rect.left / (float) decodeOptions.inSampleSize),
                    Math.round(rect.top / (float) decodeOptions.inSampleSize),
                    Math.round(rect.right / (float) decodeOptions.inSampleSize),
                    Math.round(rect.bottom / (float) decodeOptions.inSampleSize));
            // 一時ファイルに保存した後、範囲を指定してデコード
            resultBitmap = decodeRegion(contentResolver, temporaryUri, regionDecodeOptions, calcRect);

        } else {
            resultBitmap = decodeRegion(contentResolver, temporaryUri, regionDecodeOptions, rect);
        }

        // 不要になった一時ファイルを削除
        try {
            // Deletion runs whether the region decode succeeded or returned null. The boolean
            // result is ignored and only exceptions are logged.
            new File(temporaryUri.getPath()).delete();
        } catch (Exception exp) {
            Mes.e(exp.toString());
        }

        return resultBitmap;
    }

    /**
     * このメソッドはcontentResolverとuriからInputStreamを生成し、Bitmapのデコードを行うメソッドです。<br>
     * 指定された範囲でのデコードを行います。
     *
     * @param contentResolver Bitmapの元となるファイルのUriから、InputStreamを取得するためのContentResolver
     * @param uri             Bitmapの元となるファイルのUri
     * @param options         BitmapFactoryに渡すオプション
     * @param rect            デコードする場所を示す矩形
     * @return デコードの結果のBitmap
     */
    @Nullable
    private static Bitmap decodeRegion(ContentResolver contentResolver, Uri uri, BitmapFactory.Options options, Rect rect) {
        // OutOfMemoryError is an Error, not an Exception, so it must be listed separately to be
        // logged and turned into null. The stream is closed in finally.
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            return decodeRegion(inputStream, options, rect);
        } catch (IOException | OutOfMemoryError e) {
            Mes.e(e.toString());
            return null;
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }
}
