package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * クラス定義: ファイル・フォルダの定義
 *
 * 作業用フォルダのパスは {@link FileUtil#initializeDefinition} が設定する。
 */
public class FileDefine {

    /** アプリ専用の外部格納領域 */
    public static String APP_DIR = "";
    /** サムネイル格納フォルダ */
    public static String THUMB_DIR = "";
    /** 作業用フォルダ */
    public static String WORK_DIR = "";
    /** 一時ファイル格納フォルダ */
    public static String TEMP_PATH_DIR = "";
    /** コンテンツのサムネイル格納フォルダ */
    public static String CONTENTS_THUMB_DIR = "";
    /** ALMログのファイルパス */
    public static String ALM_LOG_FILEPATH = "";

    /** スキャン画像の保存先(Android 10 未満) */
    public static final String SCANNED_IMG_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + "Scan";
    /** スキャンPDFの保存先(Android 10 未満) */
    public static final String SCANNED_PDF_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + File.separator + "Scan";

    /** ファイル一覧から除くフォルダ: 各アプリの専用領域 */
    public static final List<String> EXCLUSION_FOLDER_LIST = Collections.singletonList(
            Environment.getExternalStorageDirectory().getPath() + File.separator + "Android");

    /*
     * MIME_LIST, EXT_LIST and FORMAT_LIST are read by shared index and must have the same length.
     * Format codes: 0 JPEG, 5 PNG, 6 BMP, 7 GIF, 8 HEIF (images); 1 PDF, 2 text, 3 Word, 4 Excel
     * (documents). The first entry of a MIME type gives its extension.
     */
    /** MIMEタイプ一覧 */
    public static final String[] MIME_LIST = {
            "image/jpeg",
            "image/jpeg",
            "application/pdf",
            "text/plain",
            "application/msword",
            "application/vnd.ms-excel",
            "image/png",
            "image/bmp",
            "image/gif",
            "image/heif",
    };
    /** 拡張子一覧 */
    public static final String[] EXT_LIST = {
            ".jpg",
            ".jpeg",
            ".pdf",
            ".txt",
            ".doc",
            ".xls",
            ".png",
            ".bmp",
            ".gif",
            ".heic",
    };
    /** 形式種別一覧 */
    public static final int[] FORMAT_LIST = {
            0,
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
    };
}
