/*
 * Decodes image data into Bitmaps with no visible transparency by compositing translucent pixels
 * onto white. The stream methods do the decoding, and the ContentResolver helpers open a Uri,
 * delegate to them and close the stream. The temporary-file paths copy the source to a Uri from
 * FilepathGetterStrategy, decode from that copy, then delete it. The region path decodes the whole
 * image with mutable options, flattens its alpha, saves it as a JPEG and decodes only the
 * requested rectangle from that file. Failures are logged through Mes and mostly come back as
 * null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * Bitmapのデコード機能を提供します。
 * 不透明（透明度なし）のBitmapのデコード結果を返します。
 * 透明情報を含むBitmapはデコード後に変換処理を行います。
 */
class OpaqueBitmapDecoder {

    /**
     * ストリームから不透明Bitmapとして、必要なオプションでBitmapをデコードして、デコード結果を返します。
     *
     * @param stream デコード対象のストリーム
     * @param options デコード時に設定するオプション
     * @return 生成されたBitmap／失敗時はnull
     */
    @Nullable
    static Bitmap decode(InputStream stream, BitmapFactory.Options options) {
        // BitmapFactory fills options.outWidth and outHeight during the decode, and a null bitmap
        // or a non-positive size counts as failure.
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        if (bitmap == null || options.outWidth < 1 || options.outHeight < 1) {
            Mes.e("failed to decode bitmap.");
            return null;
        }
        // A bitmap with no alpha channel is already opaque. Any other bitmap is flattened in
        // place, so the options must yield a mutable bitmap, because convertToOpaqueBitmap rejects
        // immutable ones.
        if (!bitmap.hasAlpha()) {
            return bitmap;
        }
        if (convertToOpaqueBitmap(bitmap)) {
            return bitmap;
        }
        // If flattening fails, the bitmap is dropped, so this method never returns one that may
        // still carry transparency.
        Mes.e("failed to convert to opaque bitmap.");

        return null;
    }

    /**
     * ストリームから不透明Bitmapとして、必要なオプションでBitmapをデコードして、デコード結果を返します。
     *
     * @param stream デコード対象のストリーム
     * @param options デコード時に設定するオプション
     * @param rect 切り出す範囲
     * @param rotation Bitmapの回転角度
     * @param needMirror 反転処理が必要かどうか
     * @return 生成されたBitmap／失敗時はnull
     */
    @Nullable
    static Bitmap decodeRegion(InputStream stream, BitmapFactory.Options options, Rect rect, int rotation, boolean needMirror) {
        // The canvas is the rectangle divided by the sample size, because the stream is decoded at
        // that reduced scale; a 600x400 rectangle with inSampleSize 2 gives 300x200.
        int regionWidth = calcBitmapLength(rect.right - rect.left, options.inSampleSize);
        int regionHeight = calcBitmapLength(rect.bottom - rect.top, options.inSampleSize);
        Bitmap bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The white fill leaves any area outside the decoded image white, and transparent pixels
        // drawn over it blend with white.
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, regionWidth, regionHeight, paint);

        Bitmap tmpBitmap = BitmapFactory.decodeStream(stream, null, options);
        // The whole decoded image is drawn shifted by minus the scaled left and top, so the
        // rectangle's corner lands at the origin and the rest is clipped; left 300 with sample 2
        // gives offset -150.
        canvas.drawBitmap(tmpBitmap, calcBitmapLength(0 - rect.left, options.inSampleSize), calcBitmapLength(0 - rect.top, options.inSampleSize), paint);
        // Only the pixels copied onto the canvas are needed, so the full intermediate is recycled
        // at once.
        tmpBitmap.recycle();
        if (bitmap == null || options.outWidth < 1 || options.outHeight < 1) {
            Mes.e("failed to decode bitmap.");
            return null;
        }
        // 回転／反転処理が不要の場合はそのまま返す
        if (rotation != 0 || needMirror) {
            Matrix matrix = new Matrix();
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }

            // Because the scale is pre-concatenated after postRotate, the mirror acts on the
            // pixels before the rotation.
            if (needMirror) {
                matrix.preScale(-1, 1);
            }

            // The filtered copy takes its size from the matrix, so a 300x200 region rotated by 90
            // comes out 200x300. The untransformed bitmap is then recycled.
            Bitmap bitmap2 = Bitmap.createBitmap(
                    bitmap
                    , 0
                    , 0
                    , calcBitmapLength(rect.right - rect.left, options.inSampleSize)
                    , calcBitmapLength(rect.bottom - rect.top, options.inSampleSize)
                    , matrix
                    , true);
            bitmap.recycle();
            return bitmap2;
        } else {
            return bitmap;
        }
    }

    // length / inSampleSizeを返す
    private static int calcBitmapLength(int length, int inSampleSize) {
        // A sample size of 0 or 1 means no reduction; larger values truncate toward zero, so 301
        // with sample 2 gives 150 and -301 gives -150.
        if (inSampleSize <= 1) {
            return length;
        } else {
            return length / inSampleSize;
        }
    }

    /**
     * ストリームを一度、一時ファイルに保存してから不透明Bitmapとして読み込み、必要なオプションでBitmapをデコードして、デコード結果を返します。
     *
     * @param cr ContentResolver
     * @param streamUri 入力ストリームのUri
     * @param filepathGetter 一時ファイルのUriを取得する{@link FilepathGetterStrategy}
     * @param options デコード時に設定するオプション
     * @return 生成されたBitmap／失敗時はnull
     * @throws IOException 呼び出し元へスローしたのち呼び出し元でcatch
     */
    @Nullable
    static Bitmap decodeViaTemporaryFile(ContentResolver cr, Uri streamUri, FilepathGetterStrategy filepathGetter, BitmapFactory.Options options) throws IOException {
        // If the copy fails, nothing was written to decode, so null is returned with no cleanup.
        final Uri temporaryFileUri = filepathGetter.getTemporaryFileUri();
        if (!HandlingFile.copyFile(cr, streamUri, temporaryFileUri)) {
            Mes.e("failed to copy as a temporary file.");
            return null;
        }
        Bitmap bitmap = decode(cr, temporaryFileUri, options);
        try {
            // The Uri's path is used as a local file path. The delete result is ignored and
            // exceptions are only logged, so the bitmap is returned either way.
            final File temporaryFile = new File(temporaryFileUri.getPath());
            temporaryFile.delete();
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        return bitmap;
    }

    /**
     * ストリームを一度、一時ファイルに保存してから不透明Bitmapとして読み込んでデコードし、デコード結果の任意の範囲を返します。
     *
     * @return Bitmap or null
     */
    @Nullable
    static Bitmap decodeRegionViaTemporaryFile(ContentResolver cr, Uri streamUri, FilepathGetterStrategy filepathGetter, BitmapFactory.Options options, int reqWidth, int reqHeight, int srcWidth, int srcHeight, Rect destRect, boolean needSampling) {
        if (cr == null || streamUri == null) {
            return null;
        }
        // The first pass decodes the whole image with options meant to give a mutable bitmap, so
        // its alpha can be flattened in place; the sample size in scaleOpts later scales destRect.
        BitmapFactory.Options scaleOpts = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(
                reqWidth,
                reqHeight,
                srcWidth,
                srcHeight,
                needSampling
        );

        InputStream iStream = null;
        Bitmap bitmap;
        try {
            iStream = cr.openInputStream(streamUri);
            bitmap = BitmapFactory.decodeStream(iStream, null, scaleOpts);
            if (bitmap == null || scaleOpts.outWidth < 1 || scaleOpts.outHeight < 1) {
                return null;
            }
        } catch (Exception ignore) {
            return null;
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        // The flattened image is written as a JPEG to this Uri, unless the fallback below replaces
        // it.
        Uri temporaryFileUri = filepathGetter.getTemporaryFileUri();

        // The fallback runs only for a bitmap that has alpha but could not be flattened. It copies
        // the source to another temporary Uri, decodes that copy with fresh options and flattens
        // it, and any failure returns null.
        if (bitmap.hasAlpha() && !convertToOpaqueBitmap(bitmap)) {

            Mes.v("failed to convert an original bitmap");

            final Uri newFileUri = filepathGetter.getTemporaryFileUri();

            try {
                if (!HandlingFile.copyFile(cr, streamUri, newFileUri)) {
                    Mes.e("failed to write as a JPEG file.");
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            scaleOpts = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(
                    reqWidth,
                    reqHeight,
                    srcWidth,
                    srcHeight,
                    needSampling
            );

            InputStream newStream = null;
            try {
                newStream = cr.openInputStream(newFileUri);
                bitmap = BitmapFactory.decodeStream(newStream, null, scaleOpts);
                if (bitmap == null || scaleOpts.outWidth < 1 || scaleOpts.outHeight < 1) {
                    return null;
                }
            } catch (FileNotFoundException fe) {
                return null;
            } finally {
                if (newStream != null) {
                    try {
                        newStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            if (!convertToOpaqueBitmap(bitmap)) {
                return null;
            }
            // 以降は新しい一時ファイルを使用する
            temporaryFileUri = newFileUri;
        }

        // The JPEG holds only opaque pixels. The region is decoded from it with the caller's
        // options, not scaleOpts.
        if (!HandlingFile.writeAsJpegFile(cr, bitmap, temporaryFileUri)) {
            return null;
        }

        // 指定範囲だけデコードしたBitmapを生成して返却
        Bitmap decodedBitmap;
        if (needSampling) {
            // When sampled, destRect is scaled by the first decode's sample size and rounded. For
            // example, left 301 with sample 2 gives 150.5, which rounds to 151. Without sampling,
            // destRect is used unchanged.
            int left = Math.round((float) destRect.left / scaleOpts.inSampleSize);
            int top = Math.round((float) destRect.top / scaleOpts.inSampleSize);
            int right = Math.round((float) destRect.right / scaleOpts.inSampleSize);
            int bottom = Math.round((float) destRect.bottom / scaleOpts.inSampleSize);
            decodedBitmap = decodeRegion(cr, temporaryFileUri, options, new Rect(left, top, right, bottom));
        } else {
            // Without sampling the rectangle is used as given, and the region decode applies no
            // rotation or mirroring.
            decodedBitmap = decodeRegion(cr, temporaryFileUri, options, destRect);

        }

        try {
            // The temporary JPEG is deleted whether or not the region decode succeeded.
            final File temporaryFile = new File(temporaryFileUri.getPath());
            temporaryFile.delete();
        } catch (Exception e) {
            Mes.e(e.toString());
        }

        return decodedBitmap;
    }

    /**
     * The stream opened from the Uri is closed in finally. IOException, OutOfMemoryError and any
     * other Exception are logged and become null.
     */
    @Nullable
    private static Bitmap decode(ContentResolver cr, Uri uri, BitmapFactory.Options options) {
        InputStream stream = null;
        try {
            stream = cr.openInputStream(uri);
            return decode(stream, options);
        } catch (IOException | OutOfMemoryError e) {
            Mes.e(e.toString());
            return null;
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * This follows the same open, delegate and close pattern, but passes rotation 0 and no mirror,
     * so no transformed copy is made.
     */
    @Nullable
    private static Bitmap decodeRegion(ContentResolver cr, Uri uri, BitmapFactory.Options options, Rect rect) {
        InputStream stream = null;
        try {
            stream = cr.openInputStream(uri);
            return decodeRegion(stream, options, rect, 0, false);
        } catch (IOException | OutOfMemoryError e) {
            Mes.e(e.toString());
            return null;
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    // 透過のある画素を白背景と合成して不透明にする
    // setPixelsを使うためBitmapはMutableである必要がある
    @VisibleForTesting
    static boolean convertToOpaqueBitmap(@NonNull Bitmap bitmap) {
        Mes.v("start : " + bitmap.toString());
        // A bitmap with no alpha also returns false, so callers test hasAlpha first, as decode
        // does, to avoid treating an opaque bitmap as a failure.
        if (!bitmap.isMutable()) {
            Mes.w("bitmap was immutable");
            return false;
        }
        if (!bitmap.hasAlpha()) {
            Mes.w("bitmap hasn't alpha channel");
            return false;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // One row buffer is reused for every line, so a 1000x800 bitmap needs 1000 ints rather
        // than 800000.
        int[] pixelsColor = new int[bitmapWidth];
        // 横1ライン単位で処理
        for (int y = 0; y < bitmapHeight; y++) {
            bitmap.getPixels(pixelsColor, 0, bitmapWidth, 0, y, bitmapWidth, 1);
            blendPixels(pixelsColor);
            bitmap.setPixels(pixelsColor, 0, bitmapWidth, 0, y, bitmapWidth, 1);
        }

        Mes.v("end   : " + bitmap.toString());
        return true;
    }

    /**
     * Each non-opaque channel becomes c*a/255 + 255*(1 - a/255), truncated to int, and alpha is
     * forced to 0xFF.
     */
    private static void blendPixels(int[] pixelsColor) {
        for (int i = 0; i < pixelsColor.length; i++) {
            int alpha = (pixelsColor[i] >>> 24) & 0xFF;
            if (alpha == 255) {
                // 不透明な画素はそのまま
                continue;
            }

            // RGB値にαを乗じ、残りを白で埋める

            float fa = alpha;
            // fx is white's share of the result. At alpha 0 it is 255, so the pixel turns pure
            // white. At alpha 128 each channel lands about halfway to 255, so a red of 0 comes out
            // near 127.
            float fx = (1.0f - fa / 255.f) * 255.0f;
            // red
            float src = pixelsColor[i] >> 16 & 0xFF;
            src = src * (fa / 255.f) + fx;

            int rgb = ((int) src) << 16;

            // green
            src = pixelsColor[i] >> 8 & 0xFF;
            src = src * (fa / 255.f) + fx;
            rgb |= ((int) src) << 8;

            // blue
            src = pixelsColor[i] & 0xFF;
            src = src * (fa / 255.f) + fx;
            rgb |= (int) src;

            pixelsColor[i] = 0xFF000000 | rgb;
        }
    }

}
