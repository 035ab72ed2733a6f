/*
 * Picks how a thumbnail for a URI is scaled. getPath resolves a file path for file and content
 * schemes, using the MediaStore DATA column for content URIs. getThumbnailScaleType shows paths
 * under FileDefine.WORK_DIR whole and otherwise decides by MIME type, falling back to centre-crop
 * when inputs or path are missing.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * サムネイルの種類（作業フォルダスキャン時か、それ以外か）を取得したときの結果
 */
public class ThumbnailType {

    /** 中央で表示 */
    public static final int SCALE_TYPE_CENTER_INSIDE  = 0;
    /** 画像に合わせてトリミング表示する */
    public static final int SCALE_TYPE_CENTER_CROP    = 3;

    /** @see ThumbnailType#getThumbnailScaleType(ContentResolver, Uri) */
    @IntDef({
            SCALE_TYPE_CENTER_INSIDE,
            SCALE_TYPE_CENTER_CROP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScaleType {
    }

    /**
     * サムネイルの種類を取得する<br>
     *
     * <li>作業フォルダ内のファイル、または画像以外のMIMEタイプの場合は全体表示、<br>
     * それ以外はトリミング表示とする。
     *
     * @param contentResolver ContentResolver
     * @param uri Uri
     * @return サムネイルの種類
     */
    @ScaleType
    public static int getThumbnailScaleType(@NonNull ContentResolver contentResolver, @NonNull Uri uri) {
        if (contentResolver == null || uri == null) return SCALE_TYPE_CENTER_CROP;

        String path = getPath(contentResolver, uri);
        // A URI with no resolvable path gets centre-crop before the MIME type is read, so a
        // non-image content URI without a DATA value is still cropped.
        if (path == null) {
            return SCALE_TYPE_CENTER_CROP;
        }

        //サムネイルの種類：作業フォルダ内のファイル
        if (path.contains(FileDefine.WORK_DIR)) {
            return SCALE_TYPE_CENTER_INSIDE;
        }

        String mime = HandlingFile.getMime(contentResolver, uri);
        // The pattern needs at least one character after "image/", so "image/jpeg" crops while
        // "video/mp4" or a bare "image/" is shown whole; an unknown MIME type also crops.
        if (mime == null || mime.matches("image/..*")) {
            //画像のMIMEタイプ、またはMIMEタイプ不明
            return SCALE_TYPE_CENTER_CROP;
        } else {
            //画像以外のMIMEタイプ
            return SCALE_TYPE_CENTER_INSIDE;
        }
    }

    @Nullable
    private static String getPath(ContentResolver contentResolver, Uri uri) {
        if (contentResolver == null || uri == null) {
            Mes.e("");
            return null;
        }

        if (uri == Uri.EMPTY) {
            Mes.e("");
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null) return null;

        if (scheme.equals("file")) {
            return uri.getPath().replace("file://", "");
        } else if (scheme.equals("content")) {
            String path = null;

            Cursor c = contentResolver.query(uri, null, null, null, null);
            // Only the first row is read, and a missing DATA column (index -1) leaves the path
            // null.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                int index = c.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    path = c.getString(index);
                }
            }
            if (c != null) c.close();

            // An empty DATA value is treated the same as a missing one.
            if ("".equals(path)) {
                return null;
            }
            return path;
        }
        return null;
    }

}
