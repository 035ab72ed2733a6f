package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

/**
 * ファイルに関する関数を提供するクラス.
 */
public class HandlingFile {

    /**
     * ファイルが存在しているか判定.
     * @param cr ContentResolver
     * @param uri URI
     * @return ファイルが存在するか
     */
    public static boolean existFile(@NonNull final ContentResolver cr,
                                    @NonNull final Uri uri) {

        boolean ret = false;
        // Uri.EMPTY is compared by reference, so only that shared instance counts as empty; a
        // parsed empty URI goes on to the open attempt.
        if (cr == null || uri == null || uri == Uri.EMPTY) {
            return false;
        }
        try {
            // Existence is proven by actually opening the URI through the resolver, which covers
            // both file and content schemes; FileNotFoundException is an IOException, so a missing
            // target lands in the catch and yields false.
            cr.openInputStream(uri).close();
            ret = true;
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * ファイル削除. uri指定
     * @param uri Uri
     * @return int: 削除ファイル数
     * @throws Exception 例外
     */
    public static int delFile(@NonNull final Uri uri) throws Exception {
        // Wraps the single URI in a list so the counting and null rules of delFiles apply; a null
        // uri therefore yields 0, not -1.
        ArrayList<Uri> listFileUri = new ArrayList<Uri>();
        listFileUri.add(uri);
        return delFiles(listFileUri);
    }

    /**
     * ファイル削除. ArrayList<Uri>指定
     * @param listPath ArrayList<Uri>
     * @return int: 削除ファイル数
     */
    public static int delFiles(@NonNull final ArrayList<Uri> listPath) throws Exception {
        // -1 marks a missing list, distinct from 0, which means nothing was deleted.
        if (listPath == null) {
            return -1;
        }
        // A one-element list holding only null is treated as an empty request; nulls inside longer
        // lists are skipped by the loop instead.
        if (listPath.size() == 1 && listPath.get(0) == null) {
            return 0;
        }

        File file;
        int delCnt = 0;

        for (int i = 0; i < listPath.size(); i++) {
            if (listPath.get(i) != null) {
                // The URI's path component is used directly as a filesystem path, so this deletes
                // files on disk and never touches MediaStore rows.
                file = new File(listPath.get(i).getPath());
                if (file.exists()) { //まだ存在するかチェック
                    if (file.delete()) {
                        delCnt++;
                    }
                }
            }
        }
        // Counts only files that existed and whose delete() returned true; for example three URIs
        // where one is already gone and one fails to delete give 1.
        return delCnt;
    }

    /**
     * listFilesHolding内の file スキーム Uri のうち、一時ディレクトリのものを削除する.
     * @param listFilesHolding List<Uri>
     */
    public static void delFilesForTemp(@NonNull final ArrayList<Uri> listFilesHolding) {
        // A null list is ignored silently; any exception from the filtering or from delFiles is
        // logged and swallowed, so callers never see a failure.
        if (listFilesHolding == null) {
            return;
        }

        try {
            ArrayList<Uri> listFiles;
            listFiles = new ArrayList<Uri>();

            listFiles.clear();
            for (int i = 0; i < listFilesHolding.size(); i++) {
                // Selection is a plain string prefix test on the full URI text, so only
                // file-scheme URIs under FileDefine.TEMP_PATH_DIR are picked; content URIs and
                // files elsewhere are left alone.
                if (listFilesHolding.get(i).toString().
                        startsWith("file://" + FileDefine.TEMP_PATH_DIR)) {
                    listFiles.add(listFilesHolding.get(i));
                }
            }
            if (listFiles.size() > 0) {
                // The return count is discarded; a partial deletion is not reported.
                delFiles(listFiles);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }
    }

    /**
     * 文字列をuriへ変換(ファイル、コンテントDB).
     * @param cr ContentResolver
     * @param path 文字列
     * @return uri
     */
    @Nullable
    public static Uri StringToUri(@NonNull final ContentResolver cr,
                                  @NonNull final String path) {

        // Paths with no extension, or with one FileUtil has no MIME type for, are rejected before
        // any database query.
        if (getMime(path) == null) {
            return Uri.EMPTY;
        }
        Uri uri = null;
        try {
            // If AccessDB throws, uri stays null, the EMPTY check below is skipped and null is
            // returned, which is why the result is marked @Nullable.
            uri = AccessDB(cr, path);
        } catch (IllegalAccessException ignored) {
            // nop
        }
        if (uri == Uri.EMPTY) {
            try {
                uri = Uri.fromFile(new File(path));
            } catch (Exception e) {
                Mes.e(e.toString());
                uri = Uri.EMPTY;
            }
        }

        return uri;
    }

    /**
     * DBの指定パスのEntry内容を削除。.
     *
     * @param cr ContentResolver
     * @param pathName 対象ファイルパス
     * @return 削除成功：true 失敗：false
     */
    public static boolean item_delete(@NonNull final ContentResolver cr,
                                      @NonNull final String pathName) {
        // Returns false for null inputs, for paths with no MediaStore row, and when the resolver
        // throws.
        if ((pathName == null) || (cr == null)) {
            return false;
        }

        int count = 0;
        Uri uri = null;
        try {
            // An IllegalAccessException from the lookup leaves uri null, which the next check
            // turns into false.
            uri = AccessDB(cr, pathName);
        } catch (IllegalAccessException ignored) {
            // nop
        }
        if (uri == null || uri == Uri.EMPTY) {
            return false;
        }

        try {
            // The row URI already identifies a single entry, so the empty selection with no
            // arguments adds no further filter.
            count = cr.delete(uri, "", new String[]{});
        } catch (Exception e) {
            return false;
        }
        // True only when the resolver reports at least one removed row.
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * DBにEntryを登録。.
     *
     * @param cr ContentResolver
     * @param dir 対象ディレクトリ
     * @param strDisplayName 表示名
     * @return 登録成功：URI 失敗：Uri.EMPTY
     */
    @Nullable
    public static Uri item_entry(@NonNull final ContentResolver cr,
                                 @NonNull final String dir,
                                 @NonNull final String strDisplayName) throws IllegalAccessException {

        // Null inputs give Uri.EMPTY rather than an exception, even though the method declares
        // IllegalAccessException, which only AccessDB can raise here.
        if ((dir == null) || (cr == null) || (strDisplayName == null)) {
            return Uri.EMPTY;
        }
        Uri uri;

        // The MIME type comes from the display name's extension; for example "scan.png" is looked
        // up as ".png" through FileUtil, and an unknown extension stops registration.
        String mime = getMime(strDisplayName);
        if (mime == null) {
            return Uri.EMPTY;
        }

        String path = dir + "/" + strDisplayName;
        // An existing row for the same full path is reused, so repeated calls with the same dir
        // and name do not insert duplicates.
        uri = AccessDB(cr, path); //既に登録済みならそのUriを返す
        if (uri != Uri.EMPTY) {
            return uri;
        }

        // Indices 5 and 6 of the shared projection receive the display name and the MIME type,
        // while the named constants of this class address the other columns; the ContentValues
        // capacity of 6 matches the six puts.
        String[] projection = FileUtil.get_projection();
        ContentValues cv = new ContentValues(6);
        cv.put(projection[5], strDisplayName);
        cv.put(projection[HandlingFile.DISPLAY_NAME], strDisplayName);
        cv.put(projection[6], mime);
        cv.put(projection[HandlingFile.DATA], path);
        // Both timestamps are stored in whole seconds, the same unit getFileLastModify multiplies
        // by 1000 when reading DATE_MODIFIED back.
        cv.put(projection[HandlingFile.DATE_ADDED],
                System.currentTimeMillis() / 1000);
        cv.put(projection[HandlingFile.DATE_MODIFIED],
                System.currentTimeMillis() / 1000);

        try {
            // Rows are always inserted into the external images table, also for non-image MIME
            // types; a throwing insert is logged and reported as Uri.EMPTY, while a null return
            // from insert is passed through unchanged.
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        } catch (Exception e) {
            Mes.e(e.toString());
            uri = Uri.EMPTY;
        }
        return uri;
    }

    /**
     * DBの絶対パスからUriを取得.
     *
     * @param cr ContentResolver
     * @param pathName 絶対パス
     * @return 取得成功：Uri 取得失敗：Uri.EMPTY
     */
    @Nullable
    private static Uri AccessDB(@NonNull final ContentResolver cr,
                                @NonNull final String pathName) throws IllegalAccessException {

        // Null or empty paths give Uri.EMPTY without querying; the IllegalAccessException declared
        // here can only come from getSamePathList.
        if ((pathName == null) || (cr == null)) {
            return Uri.EMPTY;
        }
        if (pathName.equals("")) {
            return Uri.EMPTY;
        }

        // The cursor comes back already positioned on its first row, so the id below is read from
        // the first match without another move.
        Cursor c = getSamePathList(cr, pathName);
        if (c == null) {
            return Uri.EMPTY;
        }
        if (c.getCount() == 0) {
            c.close();
            return Uri.EMPTY;
        }
        Long lid = null;
        try {
            // A null id column is turned into an empty string so that parseLong fails into the
            // catch, leaving lid null and the result Uri.EMPTY.
            lid = Long.parseLong(c.isNull(HandlingFile.ID) ? "": c.getString(HandlingFile.ID));
        } catch (NumberFormatException e) {
            Mes.e(e.toString());
        }
        c.close();
        if (lid == null) {
            return Uri.EMPTY;
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lid);
    }

    /**
     * ファイルパス一致のCursor取得.
     *
     * @param cr ContentResolver
     * @param stPathName 絶対パス
     * @return cursor ファイルパスが合致したCursor
     */
    @Nullable
    private static Cursor getSamePathList(@NonNull final ContentResolver cr,
                                   @NonNull final String stPathName)
            throws IllegalAccessException {

        if (cr == null) {
            return null;
        }
        Cursor cursor = null;
        // Columns are taken from the shared projection by the index constants at the end of this
        // class, and the query is sorted by the id column so that with several rows for one path
        // the lowest id comes first.
        final String[] projection = FileUtil.get_projection();
        String unsortSelect = null;
        String[] selectionArgs = null;
        final String sortSelect = projection[HandlingFile.ID];
        // Order here must stay ID, DATA, DATE_ADDED, DATE_MODIFIED, DISPLAY_NAME so that cursor
        // column positions equal the index constants; AccessDB reads the id from column
        // HandlingFile.ID.
        final String[] projection_media = new String[]{
                projection[HandlingFile.ID], projection[HandlingFile.DATA],
                projection[HandlingFile.DATE_ADDED], projection[HandlingFile.DATE_MODIFIED],
                projection[HandlingFile.DISPLAY_NAME]};
        // A null path leaves selection and arguments null, which would query the whole table
        // instead of one path.
        if (stPathName != null) {
            unsortSelect = projection[HandlingFile.DATA] + " = ?";
            selectionArgs = new String[]{stPathName};
        }
        // When external storage is not readable no query is made and null is returned, which
        // callers treat the same as no match.
        if (HandlingDir.getAvailableExternalStorageRead()) {
            try {
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection_media, unsortSelect, selectionArgs, sortSelect);
            } catch (Exception e) {
                Mes.e(e.toString());
                cursor = null;
            }
            if (cursor == null) {
                return null;
            }
            // The cursor is moved to the first row here so callers can read it directly; an empty
            // result is closed and replaced by null, so a non-null return always has at least one
            // row.
            cursor.moveToFirst();
            if (cursor.getCount() <= 0) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * サムネイルファイルを検索.
     *
     * @param srcFilePath 検索元ファイル名
     * @param srcFileDate 検索元ファイルの日时
     * @return 生成URI null:失败
     */
    @Nullable
    public static Uri searchThumbFile(@NonNull final String srcFilePath,
                                      final long srcFileDate) {

        // The expected thumbnail location is recomputed from the source path and date; null means
        // no name could be built, for example because the source has no base name or the path
        // would be too long.
        final Uri dist = makeThumbUri(srcFilePath, srcFileDate);
        if (null == dist) {
            return null;
        }
        // A thumbnail is returned only when the file exists and its modification time is not older
        // than srcFileDate; for example srcFileDate 2000 and a file modified at 1500 gives null,
        // so the caller regenerates it.
        File file = new File(dist.getPath());
        if (file.exists()) {
            // 比较日时(检索元文件更新时,检索日时>生成日时)
            if (srcFileDate > file.lastModified()) {
                return null; // 再生成要
            }
            return dist; // 存在+日时=均ＯＫ -> そのまま返す
        }
        return null;
    }

    /**
     * 取得ファイル名からサムネイルのファイル名を作成.
     *
     * @param srcFilePath  入力ファイルパス
     * @param srcFileDate  入力ファイルの日付(ms)
     * @return String null:失败
     */
    @Nullable
    public static String makeThumbFileName(@NonNull final String srcFilePath,
                                           final long srcFileDate) {

        // Each failure path logs an empty message and returns null; callers cannot tell the cause
        // apart.
        if (null == srcFilePath) {
            Mes.e("");
            return null;
        }
        String thumbFileName = createThumbnailFilename(srcFilePath, srcFileDate);
        if (null == thumbFileName) {
            Mes.e("");
            return null;
        }
        // check length of path
        final String tempFile = FileDefine.THUMB_DIR + "/" + thumbFileName;
        // The combined length of FileDefine.THUMB_DIR, the slash and the name must stay below 255
        // characters, otherwise no name is produced.
        if (tempFile.length() >= 255) {
            return null;
        }
        return thumbFileName;
    }

    /**
     * 取得ファイルパスからサムネイルファイルパスを作成.
     *
     * @param srcFilePath  入力ファイルパス
     * @param srcFileDate  入力ファイルの日付(ms)
     * @return Uri null:失败
     */
    @Nullable
    public static Uri makeThumbUri(@NonNull final String srcFilePath,
                                   final long srcFileDate) {

        // Shares the naming and length rules of makeThumbFileName, so a null here means the same
        // failures.
        String thumbFileName = makeThumbFileName(srcFilePath, srcFileDate);
        if (null == thumbFileName) {
            Mes.e("");
            return null;
        }
        // The URI points into FileDefine.THUMB_DIR whether or not the file exists yet;
        // searchThumbFile checks existence separately.
        return Uri.fromFile(new File(FileDefine.THUMB_DIR + "/" + thumbFileName));
    }

    /**
     * サムネイルファイル名を生成.
     *
     * @param filename 検索元ファイル名
     * @param last_modify_date 検索元ファイルの更新日時
     * @return String  生成ファイル名(サムネイルファイル名)
     */
    @Nullable
    private static String createThumbnailFilename(@NonNull final String filename,
                                                  final long last_modify_date) {

        // Strips directories and then the last extension; for example "/a/b/photo.png" becomes
        // "photo", while a name consisting only of an extension such as ".png" gives null.
        final String displayName = getDisplayName(getFileName(filename));
        if (null == displayName) {
            return null;
        }
        // Embedding the source date makes the name change whenever the source's modification time
        // changes; for example "photo" with 1000 becomes "photo_1000".
        final String newName = displayName + "_" + String.valueOf(last_modify_date);
        // The switch compares the exact extension with a leading dot and is case-sensitive; a
        // missing extension gives ".null", which falls to the default.
        switch ("." + getExtension(filename)) {
            case ".png":
                /* FALLTHROUGH */
            case ".bmp":
                return String.format("thumb_%s.png", newName);
            case ".jpg":
                /* FALLTHROUGH */
            case ".jpeg":
                /* FALLTHROUGH */
            case ".jpe":
                /* FALLTHROUGH */
            case ".gif":
                /* FALLTHROUGH */
            default:
                break;
        }
        // Only ".png" and ".bmp" produce a PNG name; every other extension, including uppercase
        // ".PNG", ends here, so "/a/photo.gif" with date 1000 gives "thumb_photo_1000.jpg".
        return String.format("thumb_%s.jpg", newName);
    }

    /**
     * 表示名を取得.
     *
     * @param filename 映射元文件名(文件扩展名)
     * @return String 表示名
     */
    @Nullable
    private static String getDisplayName(@NonNull final String filename) {

        final int NOT_EXT_POS = -1;
        final int BASE_NAME_LEN = 0;
        String dispName = null;

        try {
            // Only the last dot counts, so "a.b.c" gives "a.b"; a null name throws inside the try
            // and is logged and returned as null.
            int extPos = filename.lastIndexOf(".");
            if (extPos < 0) {
                // filename not have extension
                dispName = filename;
            } else if (extPos == BASE_NAME_LEN) {
                // filename exist only extension
                dispName = null;
            } else {
                dispName = filename.substring(BASE_NAME_LEN, extPos);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            dispName = null;
        }
        return dispName;
    }

    /**
     * ファイル名を取得.
     *
     * @param cr ContentResolver
     * @param uri Uri
     * @return ファイル名
     */
    @Nullable
    public static String getFileName(@NonNull final ContentResolver cr,
                                     @NonNull final Uri uri) {

        // Unlike the other failures of this class, this method reports bad input as an empty
        // string, not null.
        if (cr == null || uri == null) {
            Mes.e("");
            return "";
        }
        if (uri == Uri.EMPTY) {
            Mes.e("");
            return "";
        }
        String result = "";
        String scheme = uri.getScheme();
        if (scheme == null) {
            return "";
        }
        if (scheme.equals("file")) {
            result = uri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            // Content URIs are queried with all columns; the display name is preferred and the
            // data path, trimmed to its last segment, is only a fallback when that column is
            // absent.
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null && (c.getCount() > 0 && c.moveToFirst())) {
                // A missing column gives -1, which is why the check below uses column < 0 rather
                // than an exception.
                final int column = c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                if (column < 0) {
                    final int column2 = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (column2 >= 0) {
                        result = getFileName(c.getString(column2));
                    }
                } else {
                    result = c.getString(column);
                }
            }
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * ファイル最終更新日時を取得.
     *
     * @param cr ContentResolver
     * @param uri Uri
     * @return last modifiedTime
     */
    public static long getFileLastModify(@NonNull final ContentResolver cr,
                                         @NonNull final Uri uri) {

        if (cr == null || uri == null) {
            Mes.e("");
            return 0;
        }
        if (uri == Uri.EMPTY) {
            Mes.e("");
            return 0;
        }
        long ret = 0;

        String scheme = uri.getScheme();
        if (scheme == null) {
            return 0;
        }
        // File URIs return the filesystem time in milliseconds, which is 0 when the file does not
        // exist.
        if (scheme.equals("file")) {
            ret = new File(uri.getPath()).lastModified();
        } else if (scheme.equals("content")) {
            // Any scheme other than file or content, and a content row without DATE_MODIFIED,
            // leaves the result at 0; for example a stored value of 12 seconds becomes 12000 ms.
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null && (c.getCount() > 0 && c.moveToFirst())) {
                final int column = c.getColumnIndex(
                        MediaStore.Images.ImageColumns.DATE_MODIFIED);
                if (column >= 0) {
                    // DATE_MODIFIED is in seconds, files give milliseconds.
                    ret = c.getLong(column) * 1000;
                }
            }
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * ファイル名(ファイルパス)からファイル名を取得.
     *
     * @param path 映射元文件路径
     * @return 文件名
     */
    @Nullable
    private static String getFileName(@NonNull final String path) {

        // Null and empty paths give null, which getDisplayName then turns into null as well.
        if ((null == path) || ("".equals(path))) {
            return null;
        }
        try {
            // Everything after the last slash is returned, so a path ending in "/" gives an empty
            // string and a path with no slash is returned unchanged.
            int dirPos = path.lastIndexOf("/");
            if (dirPos < 0) {
                // パスなし
                return path;
            } else {
                return path.substring(dirPos + 1);
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        }
    }

    /**
     * ファイル拡張名を取得.
     *
     * @param filename 映射元文件名
     * @return 文件拡張名 拡張子がない場合はnull
     */
    @Nullable
    public static String getExtension(@NonNull final String filename) {

        // The input must not be null, since lastIndexOf is called on it without a guard.
        int dirPos = filename.lastIndexOf("/");
        int extPos = filename.lastIndexOf(".");
        // An extension exists only if the last dot follows the last slash, is not the first
        // character, and is not the last character; for example "photo.png" gives "png", while
        // ".hidden", "name.", and "a.b/c" all give null.
        if ((extPos < dirPos)
                || (extPos < 1)
                || (extPos == filename.length() - 1)
                || (dirPos == filename.length() - 1)) {
            return null;
        }
        return filename.substring(extPos + 1);
    }

    /**
     * ファイル名を作成.
     *
     * @param mimeType mime type
     * @return String null:失败
     */
    @Nullable
    public static String makeBaseName(@NonNull final String mimeType) {

        // Only MIME types matching "image/" followed by at least one character, or exactly
        // "application/pdf", produce a name; every other type gives null.
        if (null == mimeType) {
            return null;
        }
        String strDir = null;
        if (mimeType.matches("image/..*")) {
            strDir = FileDefine.SCANNED_IMG_DIR;
        } else if (mimeType.equals("application/pdf")) {
            strDir = FileDefine.SCANNED_PDF_DIR;
        } else {
            return null;
        }
        // The name is the current local time in the form yyyyMMdd-HHmmss, with no extension or
        // directory, so two calls within the same second return the same string.
        SimpleDateFormat smf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        return smf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * ファイル移動.
     *
     * @param source ファイルパス
     * @param destination ファイルパス
     * @return boolean
     */
    public static boolean move(Uri source, Uri destination) throws Exception {
        File savedFile;
        File userSelectedFile;
        try {
            // Both URIs are treated as filesystem paths through getPath, so this works only for
            // file-scheme URIs.
            savedFile = new File(source.getPath());
            userSelectedFile = new File(destination.getPath());
            // An existing destination is deleted first; if that delete fails the move is abandoned
            // and the source stays in place.
            if (userSelectedFile.exists()) {
                if (!userSelectedFile.delete()) {
                    return false;
                }
            }
            // The result is whatever File.renameTo reports, which can be false when the rename is
            // not possible, for example across filesystems.
            return savedFile.renameTo(userSelectedFile);
        } catch (Exception e) {
            Mes.e(e.toString());
        }
        return false;
    }

    /**
     * MIMETypeを返す(ファイルパススキーム用).
     *
     * @param path ファイルパス
     * @return MIMEType null:失败
     */
    private static String getMime(String path) {
        // The extension is prefixed with a dot and lowercased before lookup, so "a/Photo.JPG" is
        // looked up as ".jpg".
        String ext = getExtension(path);
        if (ext == null) {
            return null;
        }
        return FileUtil.getMime(("." + ext).toLowerCase(Locale.getDefault()));
    }

    /**
     * MIMETypeを返す(ファイルパス、DB).
     * @param cr ContentResolver
     * @param uri URI
     * @return MIMEType null:失败
     */
    @Nullable
    public static String getMime(@NonNull final ContentResolver cr,
                                 @NonNull final Uri uri) {
        if (cr == null || uri == null || uri == Uri.EMPTY) {
            return null;
        }
        String type = null;
        // File URIs get a type from their extension only; every other scheme asks the resolver,
        // which may return null for an unknown URI.
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        if (scheme.equals("file")) {
            type = getMime(uri.getPath());
        } else {
            type = cr.getType(uri);
        }
        return type;
    }

    /**
     * 一時ディレクトリにファイルを生成する.
     *
     * @param cr ContentResolver
     * @param uri コピー元URI
     * @param mimeType MIMEType
     * @return 生成URI 失败:Uri.EMPTY
     */
    @Nullable
    public static Uri makeTempFile(@NonNull final ContentResolver cr,
                                   @NonNull final Uri uri, String mimeType) {

        // Uri.EMPTY stays the result unless the copy below completes, so any failure along the way
        // returns it.
        Uri uriF = Uri.EMPTY;
        if (uri == null || cr == null) {
            Mes.e("");
            return uriF;
        }

        final int DEFAULT_BUFFER_SIZE = 1024 * 4;
        String fileName;
        String fileExt;

        // An empty name from getFileName has no extension, which gives ".", so the MIME type must
        // then supply the extension.
        fileName = getFileName(cr, uri);
        fileExt = getExtension(fileName);
        fileExt = fileExt == null ? "" : fileExt;
        fileExt = "." + fileExt;
        // 対応する画像フォーマットに拡张子がない場合
        if (FileUtil.getFormatByExtension(fileExt) < 0) {
            // MIME -> 拡张子変换
            fileExt = FileUtil.getExtension(mimeType);
            // When neither the file name nor mimeType yields a supported extension, nothing is
            // copied and Uri.EMPTY is returned.
            if (fileExt == null) {
                mimeType.matches("image/..*");
                return uriF; // 該当なし
            }
        }

        InputStream is = null;
        FileOutputStream os = null;
        try {
            // Uriのファイルを、内部ストレージにコピー
            final String path;
            // The skip test comes after the extension check, so a source that could be read in
            // place still returns Uri.EMPTY when its type is unsupported.
            if (canSkipTempFile(uri)) {
                return uri;
            }
            is = cr.openInputStream(uri);
            if (is == null) {
                Mes.e("");
                throw new Exception();
            }
            // Temp names use the current time in milliseconds, for example "temp_1234.jpg"; two
            // copies started in the same millisecond with the same extension map to the same path.
            String strSaveName = String.format("temp_%s", System.currentTimeMillis());
            path = FileDefine.TEMP_PATH_DIR + "/" + strSaveName + fileExt;
            os = new FileOutputStream(new File(path));
            int size = -1;
            byte[] buff = new byte[DEFAULT_BUFFER_SIZE];
            // Copies in 4 KB chunks until read returns -1, so the whole source ends up in the temp
            // file regardless of its size.
            while (-1 != (size = is.read(buff))) {
                os.write(buff, 0, size);
            }
            // The temp URI is set only after the loop finishes, so a read or write failure leaves
            // the result at Uri.EMPTY.
            uriF = Uri.fromFile(new File(path));
        } catch (FileNotFoundException e) {
            Mes.e(e.toString());
        } catch (Exception e) {
            Mes.e(e.toString());
        } catch (OutOfMemoryError e) {
            Mes.e(e.toString());
            // OutOfMemoryError is caught here so a large copy fails with Uri.EMPTY instead of
            // propagating.
            System.gc(); // メモリ解放を促す
        } finally {
            // Both streams are closed whether or not the copy succeeded; a close failure is logged
            // and does not change the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        return uriF;
    }

    /**
     * 一時ディレクトリにファイルを生成する必要性があるか調べる.
     *
     * @param srcUri 検索元ファイルURI
     * @return boolean true:不要 false:必要
     */
    private static boolean canSkipTempFile(@NonNull final Uri srcUri) {

        if (srcUri == null) {
            return false;
        }

        // The check works on the URI's path component, not on its scheme.
        String path = srcUri.getPath();
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        // From Android 10 on the method always reports that a temp copy is needed; earlier
        // versions may use the source in place.
        if (MobileDeviceUtil.isOverAndroid10()) {
            // Android10以降は常にtemp経由
            return false;
        } else if (path.contains(sdcard) ||
                path.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            try {
                File f = new File(path);
                // Use in place only when the path lies under the external storage root or starts
                // with the images content URI text, and File reports it readable.
                if (f.canRead()) {
                    return true;
                }
            } catch (Exception ignored) {
                // nop
            }
        }
        return false;
    }

    /**
     * CipherInputStreamを取得する.
     *
     * @param is    対象InputStream
     * @param apass ライセンスパス
     * @return CipherInputStream
     */
    @Nullable
    public static CipherInputStream getCipherInputStream(final InputStream is,
                                                         @NonNull final String apass) {
        boolean erro = false;
        Cipher cipher = null;
        CipherInputStream cis;
        try {
            final String MONOGRAMA = "ARC4";
            // Cipher setup failures of any kind, including a missing ARC4 provider or a rejected
            // key, are caught as Throwable and reported as a null return.
            cipher = Cipher.getInstance(MONOGRAMA);

            final String ALGO_RC4 = "RC4";
            // Key bytes come from Util.getBytes(apass) and are used as an RC4 key; the cipher is
            // initialized only for decryption.
            SecretKeySpec ks = new SecretKeySpec(Util.getBytes(apass), ALGO_RC4);
            cipher.init(Cipher.DECRYPT_MODE, ks);

        } catch (Throwable e) {
            erro = true;
        }

        if (erro) {
            cis = null;
        } else {
            InputStream res = is;
            // The source is wrapped in a BufferedInputStream unless it already is one; no other
            // type check is made.
            if (!((res instanceof BufferedInputStream))) {
                res = new BufferedInputStream(res);
            }
            // Decryption happens lazily as the caller reads; the returned stream takes over the
            // given stream, so closing it also closes the source.
            cis = new CipherInputStream(res, cipher);
        }
        return cis;
    }

    /**
     * ビットマップをJpegファイルにて保存.
     * @param cr ContentResolver
     * @param bmp 保存ビットマップ
     * @param destUri 保存先
     * @return boolean 保存結果
     * @throws IllegalArgumentException 引数不正
     */
    public static boolean writeAsJpegFile(@NonNull final ContentResolver cr,
                                          @NonNull final Bitmap bmp,
                                          @NonNull final Uri destUri)
            throws IllegalArgumentException {

        // Null arguments are rejected with IllegalArgumentException instead of returning false,
        // unlike most methods here.
        if (cr == null || bmp == null || destUri == null) {
            throw new IllegalArgumentException("");
        }
        boolean result = false;

        OutputStream os = null;
        try {
            // The output stream is opened before the recycle check, so a recycled bitmap still
            // opens the destination but writes nothing and returns false.
            os = cr.openOutputStream(destUri);
            if (!bmp.isRecycled()) {
                // Quality 100 is the highest JPEG setting; the result mirrors compress's return
                // value.
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                    result = true;
                }
            }
        } catch (IOException e) {
            Mes.e(e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }

        return result;
    }

    /**
     * ファイルをコピーする.
     * @param cr ContentResolver
     * @param fromUri コピーするURI
     * @param toUri コピー先URI
     * @return boolean コピー結果
     */
    public static boolean copyFile(@NonNull final ContentResolver cr,
                                   @NonNull final Uri fromUri,
                                   @NonNull final Uri toUri) {

        InputStream fis = null;
        OutputStream fos = null;

        try {
            // Both URIs go through the resolver, so file and content schemes can be mixed; an
            // IOException at any step gives false after logging.
            fis = cr.openInputStream(fromUri);
            fos = cr.openOutputStream(toUri);
            byte[] buf = new byte[8192];
            int len;

            // Copies in 8 KB chunks until end of stream; true is returned only after the last
            // chunk is written.
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            return true;

        } catch (IOException e) {
            Mes.e(e.toString());
            return false;

        } finally {
            // Both streams opened here are closed whatever the outcome; a close failure is logged
            // but cannot change the returned value.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * ストリームを指定したファイルにコピーする.
     * @param cr ContentResolver
     * @param is コピー元Stream
     * @param toUri コピー先URI
     * @return boolean コピー結果
     * @throws IOException 入出力エラー
     */
    public static boolean copyFile(@NonNull final ContentResolver cr,
                                   @NonNull final InputStream is,
                                   @NonNull final Uri toUri) throws IOException{

        InputStream fis = null;
        OutputStream fos = null;

        try {
            // The caller's stream is read but not closed here, so closing it stays with the
            // caller; only the output opened here is closed.
            fis = is;
            fos = cr.openOutputStream(toUri);
            byte[] buf = new byte[8192];
            int len;

            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            return true;

        } catch (IOException e) {
            Mes.e(e.toString());
            // After logging, the IOException is rethrown, so failures reach the caller as
            // exceptions instead of false.
            throw e;

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * 移动文件.
     * @param cr ContentResolver
     * @param fromUri 移动元Uri
     * @param toUri 移动先Uri
     * @return 移动结果
     */
    public static boolean moveFile(@NonNull final ContentResolver cr,
                                   @NonNull final Uri fromUri,
                                   @NonNull final Uri toUri) {

        ParcelFileDescriptor pfdRead = null;
        ParcelFileDescriptor pfdWrite = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // Streams are opened on file descriptors from the resolver so that both content and
            // file URIs can be used; a null descriptor ends the move with false before anything is
            // written.
            pfdRead = cr.openFileDescriptor(fromUri, "r");
            if (pfdRead == null) {
                return false;
            }

            fis = new FileInputStream(pfdRead.getFileDescriptor());

            // The destination is opened in "w" mode only after the source opened successfully.
            pfdWrite = cr.openFileDescriptor(toUri, "w");
            if (pfdWrite == null) {
                return false;
            }

            fos = new FileOutputStream(pfdWrite.getFileDescriptor());
            byte[] buf = new byte[4096];
            int len;

            // The whole source is copied before the source is removed, so the source is never
            // deleted while the copy is incomplete.
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            // ファイル削除
            if (ContentResolver.SCHEME_CONTENT.equals(fromUri.getScheme())) {
                // For content URIs the move counts as done only if the resolver deletes at least
                // one row; other schemes fall through to deleting the file at the URI's path.
                return cr.delete(fromUri, null, null) > 0;
            }
            // A false result here, or from the resolver delete above, can follow a completed copy,
            // leaving the data in both places.
            File deleteFile = new File(fromUri.getPath());
            return deleteFile.delete();

        } catch (Exception e) {
            // Every exception, including the resolver refusing to open or delete, becomes false
            // without logging.
            return false;

        } finally {
            // All four handles are closed in the finally block on every path, including the early
            // false returns; close errors are ignored.
            if (pfdRead != null) {
                try {
                    pfdRead.close();
                } catch (IOException e) {
                    // dummy
                }
            }
            if (pfdWrite != null) {
                try {
                    pfdWrite.close();
                } catch (IOException e) {
                    // dummy
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // dummy
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // dummy
                }
            }
        }
    }

    /**
     * ファイルアクセス用の列インデックス.
     */
    public static final int ID = 0;
    /**
     * Positions match projection_media in getSamePathList (ID 0, DATA 1, DATE_ADDED 2,
     * DATE_MODIFIED 3, DISPLAY_NAME 4) and also index the array from FileUtil.get_projection(), so
     * reordering either breaks lookups and inserts.
     */
    public static final int DATA = 1;
    public static final int DATE_ADDED = ID + 2;
    public static final int DATE_MODIFIED = DATE_ADDED + 1;
    public static final int DISPLAY_NAME = DATE_MODIFIED + 1;
}
