/*
 * Gives the bitmap code its source as a stream, a resolver and a Uri; because each call restarts
 * the stream, the file can be read in several passes.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap の元となるファイルの入力ストリームを取得する。
 */
interface StreamGetterStrategy {

    /**
     * 呼び出すたびに先頭から読む新しいストリームを返す。閉じるのは呼び出し元。
     */
    InputStream getInputStream() throws IOException;

    ContentResolver getContentResolver();

    Uri getUri();
}
