/*
 * Lets the bitmap decoding code get its scratch-file location from whichever implementation it is
 * given.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.net.Uri;

/**
 * 復号に使う一時ファイルの Uri を取得する。
 */
interface FilepathGetterStrategy {

    Uri getTemporaryFileUri();
}
