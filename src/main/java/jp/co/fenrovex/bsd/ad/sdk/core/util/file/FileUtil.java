/*
 * Maps file extensions and MIME types to numeric format codes through three parallel arrays in
 * FileDefine, and derives the app's working-directory paths. initializeDefinition must run first:
 * it fills the FileDefine paths that init_mkdir then creates on disk. The lookup methods read
 * MIME_LIST, EXT_LIST and FORMAT_LIST by a shared index. The availability methods reduce a format
 * code to FORMAT_AVAILABLE, FORMAT_UNKNOWN_AVAILABILITY or FORMAT_UNAVAILABLE, counting codes 0
 * and 5 to 8 as images and 1 to 4 as documents. The remaining helpers build MediaStore projections
 * and time-based file names.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

/**
 * ファイル操作処理クラス
 *
 */
public class FileUtil {

    /**
     * 画像形式可用性：可用ではない
     */
    public static final int FORMAT_UNAVAILABLE = -1;

    /**
     * 画像形式可用性：不明
     */
    public static final int FORMAT_UNKNOWN_AVAILABILITY = 0;

    /**
     * 画像形式可用性：可用
     */
    public static final int FORMAT_AVAILABLE = 1;

    /**
     * 画像形式の可用有無の型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatAvailability {}

    /**
     * 処理初期化
     *
     * @param context コンテキスト
     */
    public static void initializeDefinition(@NonNull Context context) {

        // Entry i of EXT_LIST, MIME_LIST and FORMAT_LIST describes one format, and the lookups
        // below walk one array while indexing another. Unequal lengths would index past the
        // shorter array, so startup fails here with a RuntimeException instead.
        if (FileDefine.MIME_LIST.length != FileDefine.EXT_LIST
                .length || FileDefine.MIME_LIST.length != FileDefine.FORMAT_LIST
                .length || context == null) {
            throw new RuntimeException("");
        }

        // These three paths are cleared first so that, when no external files directory is
        // available, they are left empty rather than keeping a previous location. APP_DIR and
        // CONTENTS_THUMB_DIR are not cleared and keep their earlier values in that case.
        FileDefine.TEMP_PATH_DIR = "";
        FileDefine.WORK_DIR = "";
        FileDefine.THUMB_DIR = "";

        File file = context.getExternalFilesDir(null);

        if (file != null) {
            FileDefine.APP_DIR = file.getPath();

            // All four paths hang off the external files directory; for example, an APP_DIR of
            // "/x" gives "/x/ij/thumb", "/x/ij/work", "/x/ij/temp" and "/x/contents_thumb".
            FileDefine.THUMB_DIR = FileDefine.APP_DIR + "/ij/thumb";
            FileDefine.WORK_DIR = FileDefine.APP_DIR + "/ij/work";
            FileDefine.TEMP_PATH_DIR = FileDefine.APP_DIR + "/ij/temp";
            FileDefine.CONTENTS_THUMB_DIR = FileDefine.APP_DIR + "/contents_thumb";
        }

        // ALMログを格納する領域はアプリ専用の格納領域を使用
        FileDefine.ALM_LOG_FILEPATH = context.getDir("alm", Context.MODE_PRIVATE)
                .getAbsolutePath() + File.separator + "alm.xml";
    }

    /**
     * 可用な作業用フォルダ階層の作成
     * <p/>
     * <br/>
     * 失敗した場合は定義を初期化して再度作成する。
     * </p>
     *
     * @param context コンテキスト
     * @return [true]作成完了 [false]失敗
     */
    public static boolean init_mkdir(@NonNull Context context) {

        // A failed first attempt re-derives every path from the context and tries once more; the
        // second result is returned as it is, with no further retry.
        if (!init_mkdir_base()) {
            initializeDefinition(context);
            return init_mkdir_base();
        }

        return true;
    }

    /**
     * 可用な作業用フォルダ階層の作成
     *
     * @return [true]作成完了 [false]失敗
     */
    private static boolean init_mkdir_base() {

        // The .nomedia marker in APP_DIR is written before anything else and its result is not
        // checked, so a missing APP_DIR does not stop the steps below.
        HandlingDir.makeNoMediaFile(FileDefine.APP_DIR);

        // Each directory is created with its own .nomedia file. The first one that cannot be
        // created or marked ends the method with false, leaving the later directories uncreated.
        if (HandlingDir.mkdir(FileDefine.THUMB_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        if (HandlingDir.mkdir(FileDefine.WORK_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        if (HandlingDir.mkdir(FileDefine.TEMP_PATH_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        if (HandlingDir.mkdir(FileDefine.CONTENTS_THUMB_DIR, true) == null) {
            Mes.e("");
            return false;
        }

        // The scanned image and PDF directories are only created below Android 10, and they get no
        // .nomedia file.
        if (!MobileDeviceUtil.isOverAndroid10()) {
            if (HandlingDir.mkdir(FileDefine.SCANNED_IMG_DIR, false) == null) {
                Mes.e("");
                return false;
            }

            if (HandlingDir.mkdir(FileDefine.SCANNED_PDF_DIR, false) == null) {
                Mes.e("");
                return false;
            }
        }

        // Removes thumb, work and temp directly under APP_DIR, which are distinct from the ij/
        // directories made above. Each deldir failure is only logged, so these steps never change
        // the true result.
        try {
            HandlingDir.deldir(FileDefine.APP_DIR + "/thumb");
        } catch (Exception e) {
            Mes.e("");
        }

        try {
            HandlingDir.deldir(FileDefine.APP_DIR + "/work");
        } catch (Exception e) {
            Mes.e("");
        }

        try {
            HandlingDir.deldir(FileDefine.APP_DIR + "/temp");
        } catch (Exception e) {
            Mes.e("");
        }
        return true;
    }

    /**
     * 拡張子からMimeタイプ取得
     *
     * @param ext 拡張子
     * @return MimeType
     */
    @Nullable
    public static String getMime(@NonNull String ext) {
        // A null extension returns null. Otherwise the first case-insensitive match in EXT_LIST
        // picks the MIME type at the same index; no leading dot is added here, unlike
        // getFormatByExtension.
        if (ext == null) {
            return null;
        }

        for (int nCnt = 0; nCnt < FileDefine.EXT_LIST.length; nCnt++) {
            if (FileDefine.EXT_LIST[nCnt].equalsIgnoreCase(ext)) {
                return FileDefine.MIME_LIST[nCnt];
            }
        }
        return null;
    }


    /**
     * Mimeタイプの形式種別取得
     *
     * @param mime MimeType
     * @return 形式種別
     */
    public static int getFormatByMime(@Nullable String mime) {

        // Null or empty input gives -1, which the availability methods read as unknown; a value
        // that is not in MIME_LIST gives -2 from getFormat.
        if (mime == null || mime.equals("")) {
            return -1;
        }

        return getFormat(mime, FileDefine.MIME_LIST);
    }

    /**
     * 拡張子の形式種別取得
     * <p>
     * <br/>
     * Point
     * <br/>
     * １．拡張子に先頭の"."が含まれていない場合は付加して検索を行う。(ex."pdf" -> ".pdf")
     * <br/>
     * ２．大文字で渡された場合は、強制的に小文字として検索を行う。(ex.".PDF" -> ".pdf")
     * </p>
     *
     * @param ext 拡張子<br/>例:".pdf"
     * @return 形式種別
     */
    public static int getFormatByExtension(@Nullable String ext) {

        // Empty input, including a lone dot, gives -1. Otherwise "Pdf", ".PDF" and "pdf" all end
        // up searching for ".pdf".
        if (ext == null || ext.equals("") || ext.equals(".")) {
            return -1;
        }

        ext = ext.toLowerCase();

        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }

        return getFormat(ext, FileDefine.EXT_LIST);
    }

    /**
     * 形式種別取得 (共通処理)
     *
     * @param key 識別文字
     * @param array 配列[Key]
     * @return 形式種別
     */
    private static int getFormat(@NonNull String key, @NonNull String[] array) {
        // A linear scan that returns the FORMAT_LIST code at the first matching index. The -2 it
        // returns for no match is distinct from the -1 that callers return for empty input.
        for (int nCnt = 0; nCnt < array.length; nCnt++) {
            if (array[nCnt].equalsIgnoreCase(key)) {
                return FileDefine.FORMAT_LIST[nCnt];
            }
        }

        return -2;
    }

    /**
     * MimeTypeから拡張子を取得する
     * <p/>
     * <br/>
     * 該当する拡張子が存在しない場合は null。
     * </p>
     *
     * @param mimeType マイム・タイプ
     * @return 拡張子
     */
    public static String getExtension(String mimeType) {
        if (null == mimeType) {
            return null;
        }
        // The wildcard image type is answered with ".jpg" before the list is searched, matching
        // the JPEG treatment in getImageFormatAvailabilityByMime. Otherwise the extension at the
        // first matching MIME index is returned, or null.
        if ("image/*".equalsIgnoreCase(mimeType)) {
            return ".jpg";
        }
        for (int i = 0; i < FileDefine.MIME_LIST.length; i++) {
            if (FileDefine.MIME_LIST[i].equalsIgnoreCase( mimeType) ) {
                return FileDefine.EXT_LIST[i];
            }
        }
        return null;
    }

    /**
     * 可用な画像形式を提供できるかどうかの判定
     * <p>
     * <br/>
     * MimeTypeをもとに判定する。"image/*"はJPEGとして扱う。
     * </p>
     *
     * @param mime MimeType
     * @return 可否 {@link FormatAvailability}
     */
    public static int getImageFormatAvailabilityByMime(String mime) {
        // A null mime skips this branch and reaches getFormatByMime, which returns -1, so the
        // result is FORMAT_UNKNOWN_AVAILABILITY.
        if ("image/*".equalsIgnoreCase(mime)) {
            mime = "image/jpeg";
        }

        return getImageFormatAvailability(mime, true);
    }

    /**
     * 可用な画像形式を提供できるかどうかの判定
     * <p/>
     * <br/>
     * URIからファイル名を取得し、それをもとに判定する。
     * </p>
     *
     * @param resolver コンテントリゾルバ(ファイル名検索に必要)
     * @param uri IMAGE URI
     * @return 可否 {@link FormatAvailability}
     */
    public static int getImageFormatAvailabilityByUri(ContentResolver resolver, Uri uri) {
        // The file name resolved from the URI decides the result; when it is null, the answer is
        // unknown rather than unavailable.
        return getImageFormatAvailabilityByFilename(HandlingFile.getFileName(resolver, uri));
    }

    /**
     * 可用な画像形式を提供できるかどうかの判定<br/>
     * nullで引数が来た場合は検索せずに不明を返す。
     *
     * @param fileName ファイル名
     * @return 可否 {@link FormatAvailability}
     */
    public static int getImageFormatAvailabilityByFilename(String fileName) {
        if (fileName == null) {
            return FORMAT_UNKNOWN_AVAILABILITY;
        }
        // The extracted extension goes through getFormatByExtension, which adds a missing leading
        // dot, so the lookup works whether or not the extension starts with one.
        return getImageFormatAvailability(HandlingFile.getExtension(fileName), false);
    }

    /**
     * 可用な画像形式を提供できるかどうかの判定
     * <p/>
     * <br/>
     * Point
     * <br/>
     * MimeTypeと拡張子のどちらで判定するかを引数で指定する。
     * </p>
     *
     * @param key MimeType or Extension
     * @param isMime [true]MimeTypeで判定 [false]拡張子で判定
     * @return 可否 {@link FormatAvailability}
     */
    public static int getImageFormatAvailability(@Nullable String key, boolean isMime) {
        // A key not in the lists gives -2 and falls through to FORMAT_UNAVAILABLE, and null or
        // empty input gives -1 and becomes FORMAT_UNKNOWN_AVAILABILITY. A document code such as 2
        // is also unavailable here.
        int format = isMime ? getFormatByMime(key) : getFormatByExtension(key);

        // 画像形式の種別値
        switch (format) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
                return FORMAT_AVAILABLE;
            case -1:
                return FORMAT_UNKNOWN_AVAILABILITY;
        }

        return FORMAT_UNAVAILABLE;
    }

    /**
     * 可用なドキュメント形式を提供できるかどうかの判定
     * <br/>
     * MimeTypeをもとに判定する。
     *
     * @param mime MimeType
     * @return 可否 {@link FormatAvailability}
     */
    public static int getDocFormatAvailabilityByMime(String mime) {
        // No wildcard rewrite is done here, so the MIME type is looked up exactly as given,
        // ignoring case.
        return getDocFormatAvailability(mime, true);
    }

    /**
     * 可用なドキュメント形式を提供できるかどうかの判定
     * <p/>
     * <br/>
     * URIからファイル名を取得し、それをもとに判定する。
     * </p>
     * @param context コンテキスト
     * @param uri ドキュメントURI
     * @return 可否 {@link FormatAvailability}
     */
    public static int getDocFormatAvailabilityByUri(Context context, Uri uri) {
        // The context is used only for its ContentResolver; a null file name yields
        // FORMAT_UNKNOWN_AVAILABILITY.
        return getDocFormatAvailabilityByFilename(
                HandlingFile.getFileName(context.getContentResolver(), uri));
    }

    /**
     * 可用なドキュメント形式を提供できるかどうかの判定<br/>
     * nullで引数が来た場合は検索せずに不明を返す。
     *
     * @param fileName ファイル名
     * @return 可否 {@link FormatAvailability}
     */
    public static int getDocFormatAvailabilityByFilename(String fileName) {
        if (fileName == null) {
            return FORMAT_UNKNOWN_AVAILABILITY;
        }
        return getDocFormatAvailability(HandlingFile.getExtension(fileName), false);
    }

    /**
     * 可用なドキュメント形式を提供できるかどうかの判定
     * <br/>
     * <br/>
     * <p/>
     * Point
     * <br/>
     * MimeTypeと拡張子のどちらで判定するかを引数で指定する。
     * </p>
     * @param key MimeType or Extension
     * @param isMime [true]MimeTypeで判定 [false]拡張子で判定
     *
     * @return 可否 {@link FormatAvailability}
     */
    public static int getDocFormatAvailability(@Nullable String key, boolean isMime) {
        // Image codes and the -2 no-match value both end up as FORMAT_UNAVAILABLE here.
        int format = isMime ? getFormatByMime(key) : getFormatByExtension(key);

        // ドキュメント形式の種別値
        switch (format) {
            case 1:
            case 2:
            case 3:
            case 4:
                return FORMAT_AVAILABLE;
            case -1:
                return FORMAT_UNKNOWN_AVAILABILITY;
        }

        return FORMAT_UNAVAILABLE;
    }

    /**
     * 可用ドキュメント形式のMimeTypeリスト取得
     *
     * @return MimeTypeリスト
     */
    @Nullable
    public static ArrayList<String> getDocMimeAvailability() {

        // Walks FORMAT_LIST and collects the MIME_LIST entries at indexes holding a document code,
        // keeping list order.
        ArrayList<String> list = new ArrayList<>();

        for (int cnt = 0; cnt < FileDefine.FORMAT_LIST.length; cnt++) {
            switch (FileDefine.FORMAT_LIST[cnt]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    list.add(FileDefine.MIME_LIST[cnt]);
                    break;
            }
        }
        // An empty result is reported as null rather than as an empty list, so callers must check
        // for null.
        if (list.size() == 0) {
            return null;
        }
        return list;
    }

    /**
     * 可用な画像形式のMimeTypeリスト取得
     *
     * @return MimeTypeリスト
     */
    @Nullable
    public static ArrayList<String> getImgMimeAvailability() {

        ArrayList<String> list = new ArrayList<>();

        boolean isImageFormat;
        for (int cnt = 0; cnt < FileDefine.FORMAT_LIST.length; cnt++) {

            // This is the same image code set as in getImageFormatAvailability; changing one set
            // without the other would let this list and the per-file check disagree.
            switch (FileDefine.FORMAT_LIST[cnt]) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                    isImageFormat = true;
                    break;
                default:
                    isImageFormat = false;
                    break;
            }

            if (!isImageFormat) {
                continue;
            }

            list.add(FileDefine.MIME_LIST[cnt]);
        }

        // As with the document list, finding no image format gives null.
        if (list.size() == 0) {
            return null;
        }
        return list;
    }

    /**
     * 共通利用のプロジェクション項目
     * <p/>
     * <br/>
     * Point
     * <br/>
     * コンテンツ取得時に使用する共通プロジェクション項目。
     * </p>
     *
     * @return プロジェクション配列
     */
    public static String[] get_projection() {
        // A new array is built on each call, so a caller may change its copy without affecting
        // others.
        return new String[] {
                MediaStore.Files.FileColumns._ID,            // ID
                MediaStore.Files.FileColumns.DATA,           // 絶対パス
                MediaStore.Files.FileColumns.DATE_ADDED,     // 追加された時間
                MediaStore.Files.FileColumns.DATE_MODIFIED,  // 修正された時間
                MediaStore.Files.FileColumns.DISPLAY_NAME,   // 表示名
                MediaStore.Files.FileColumns.TITLE,          // タイトル
                MediaStore.Files.FileColumns.MIME_TYPE
        };
    }

    /**
     * 必須項目のみのプロジェクション
     *
     * @return プロジェクション配列
     */
    public static String[] get_projectionEssential() {
        return new String[] {
                MediaStore.Files.FileColumns._ID,       // ID
                MediaStore.Files.FileColumns.DATA,      // 絶対パス
        };
    }

    /**
     * 出力用画像データファイル名生成
     *
     * @return ファイル名
     */
    public static String createImageDataOutputFileName() {
        // The nanosecond counter supplies only digits, so a counter value of 42 gives
        // "output_42.jpg".
        String uid = String.format("%s", System.nanoTime());
        return "output_" + uid + ".jpg";
    }

    /**
     * テンポラリファイル名生成
     *
     * @return ファイル名
     */
    public static String createTemporaryFileName() {
        // Milliseconds since the epoch are used with no extension added, so a clock value of 42
        // gives "temp_42".
        String uid = String.format("%s", System.currentTimeMillis());
        return "temp_" + uid;
    }
}
