/*
 * Builds an in-memory list of image or document files modified within a time window, then serves
 * its entries by position. A caller sets a ContentResolver and a list type, plus root paths below
 * Android 10. It then calls make() on a worker thread and reads names, Uris, times, MIME types and
 * selection flags. Below Android 10, make walks the root directories recursively, sorts the merged
 * results and drops duplicate and legacy-path entries; from Android 10 on, it reads images only
 * from MediaStore. The list, make and the getters share one lock, while cancel sets a volatile
 * flag outside that lock, and the scan checks it as it goes.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.ThumbnailType;

/**
 * ファイル一覧を取得するクラス。<br>
 * Android10対応済み
 */
public class FileList {

    /**
     * List kinds chosen with setListType. FILE_TYEP_UNKNOWN is the starting value: make rejects it
     * from Android 10 on, and below that it yields an empty list.
     */
    public static final int FILE_TYEP_IMG = 0;
    public static final int FILE_TYEP_DOC = 1;
    public static final int FILE_TYEP_UNKNOWN = -1;
    /**
     * Status codes returned by make: OK, ERROR_PARAM or CANCEL.
     */
    public static int ERROR_PARAM = -1;
    public static int ERROR_MAKE_DIR = -2;
    public static int CANCEL = -3;
    public static int OK = 0;
    /**
     * Set by cancel from another thread without taking the lock; volatile so the running scan sees
     * the change.
     */
    private volatile boolean flg_cancel;
    /**
     * Result of the last make. Each scan clears and refills it, and every getter reads it by
     * position.
     */
    private ArrayList<InfoFile> infoFile = new ArrayList<>();
    /**
     * Inclusive modification-time window in milliseconds; the defaults keep every file.
     */
    private long mMinTime = 0;
    private long mMaxTime = Long.MAX_VALUE;
    private String mRootPath = null;
    /**
     * Optional second root, scanned after mRootPath below Android 10; its entries merge into the
     * same list.
     */
    private String mRootPathOld = null;
    private int mListType = FILE_TYEP_UNKNOWN;
    private ContentResolver mCr = null;
    private Set<String> mHistoryPath = null;

    /**
     * ファイル一覧を作成する.
     * Android10未満ではルートパス指定必須.
     *
     * @return 0=成功 負値=失敗
     * @throws Exception 異常
     */
    @WorkerThread
    public synchronized int make() throws Exception {
        int status ;

        // A ContentResolver is required on every version, though the directory scan uses it only
        // for thumbnail types.
        if (mCr == null) {
            return ERROR_PARAM;
        }
        // A cancel left over from before this call does not stop this scan.
        flg_cancel = false;
        // From Android 10 on, only images are listed, through MediaStore, and root paths play no
        // part.
        if (MobileDeviceUtil.isOverAndroid10()) {
            if (mListType != FILE_TYEP_IMG) {
                //Android10で未対応
                return ERROR_PARAM;
            }
            status = makeForImage(mCr);
        } else {
            // Below Android 10 a non-empty root is required; the old root may stay null.
            if (mRootPath == null) {
                return ERROR_PARAM;
            }
            if (mRootPath.equals("")) {
                return ERROR_PARAM;
            }
            status = make(mRootPath, mRootPathOld, mListType);
        }
        return status;
    }

    /**
     * 独自パスのリスト化Android版(infoFile)
     *
     * @param infoFile 格納先
     * @param orgPath  独自パス指定
     * @param type     取得する種別
     */
    private void make_OtherOrgPathList(@NonNull ArrayList<InfoFile> infoFile,
                                       @NonNull String orgPath, int type) {
        // Any exception ends the scan of this directory only; the parent directory's loop carries
        // on with its next entry.
        try {
            // Exclusion compares whole path strings, so only that exact spelling of a directory is
            // skipped.
            if (FileDefine.EXCLUSION_FOLDER_LIST.contains(orgPath)) {
                return;
            }
            File dir = new File(orgPath);
            File[] fList = dir.listFiles();
            if (fList == null) {
                return;
            }

            // A .nomedia file skips this directory and every subdirectory beneath it, since the
            // recursion below is never reached.
            File noMedia = new File(orgPath + "/.nomedia");
            if (noMedia.exists()) {
                return;
            }

            for (File file : fList) {
                // Cancel is checked per entry at each level, so each recursive call returns at its
                // next entry and the walk unwinds.
                if (flg_cancel) {
                    return;
                }
                if (!file.exists()) {
                    continue;
                }
                if (!file.canRead()) {
                    continue;
                }
                //隠しディレクトリが含まれていたら次へ
                if (file.getPath().indexOf("/.") > 0) {
                    continue;
                }
                // ディレクトリかどうかの判定.
                if (file.isDirectory()) {
                    // ディレクトリの場合は再帰呼び出し.
                    make_OtherOrgPathList(infoFile, file.getPath(), type);
                } else if (file.isFile()) {
                    // ファイルの場合は、更新日時が範囲内のものを格納.
                    long modifiedTime = file.lastModified();
                    // Both bounds are inclusive: a file modified exactly at mMinTime or mMaxTime
                    // is kept.
                    if (modifiedTime < mMinTime) {
                        continue;
                    }
                    if (mMaxTime < modifiedTime) {
                        continue;
                    }

                    // The canonical path resolves symbolic links and dot segments, so one file
                    // reached by two routes gets one path, which lets the duplicate pass in make
                    // match them.
                    String canonicalPath = file.getCanonicalPath();
                    Uri uri = Uri.fromFile(new File(canonicalPath));
                    int status;
                    switch (type) {
                        case FILE_TYEP_IMG:
                            status = FileUtil.getImageFormatAvailabilityByFilename(canonicalPath);
                            // Only FORMAT_AVAILABLE adds the file. Other results drop it silently.
                            if (status == FileUtil.FORMAT_AVAILABLE) {
                                infoFile.add(getInfo(canonicalPath,
                                        uri,
                                        getFileName(canonicalPath),
                                        ThumbnailType.getThumbnailScaleType(mCr, uri),
                                        file.lastModified(),
                                        FileUtil.getMime(getExtension(canonicalPath))));
                            }
                            break;
                        case FILE_TYEP_DOC:
                            status = FileUtil.getDocFormatAvailabilityByFilename(canonicalPath);
                            if (status == FileUtil.FORMAT_AVAILABLE) {
                                infoFile.add(getInfo(canonicalPath,
                                        uri,
                                        getFileName(canonicalPath),
                                        ThumbnailType.getThumbnailScaleType(mCr, uri),
                                        file.lastModified(),
                                        FileUtil.getMime(getExtension(canonicalPath))));
                            }
                            break;
                        default:
                            // An unknown type throws here and the catch above logs it, ending this
                            // directory, so no file of that type is ever added.
                            throw new IllegalArgumentException("");
                    }
                }
            }
        } catch (Exception e) {
            /*エラーは無処理*/
            Mes.e(e.toString());
        }
    }

    /**
     * パスからファイル名のみを取得する.
     *
     * @param path パス
     * @return null=なし
     */
    @Nullable
    private static String getFileName(@NonNull String path) {
        if (path == null || "".equals(path)) {
            return null;
        }

        try {
            // Takes the text after the last slash, so "/a/b.jpg" gives b.jpg; a path without a
            // slash is returned whole.
            int dirPos = path.lastIndexOf("/");
            if (dirPos < 0) {
                return path;
            }
            return path.substring(dirPos + 1);
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        }
    }

    /**
     * 拡張子を取得する.
     *
     * @param fileName ファイル名
     * @return 拡張子
     */
    @Nullable
    private static String getExtension(@NonNull String fileName) {
        try {
            // "/x/y.JPG" gives .JPG with its case kept; a name without a dot comes back unchanged
            // rather than as an empty extension.
            int extPos = fileName.lastIndexOf(".");
            if (extPos < 0) {
                return fileName;
            }
            return "." + fileName.substring(extPos + 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 情報設定（fullPath無）
     *
     * @param uri           uri
     * @param fileName      ファイル名(フルパスではない)
     * @param thumbType     サムネイルタイプ
     * @param lastModified  更新日時(ミリ秒)
     * @param mime          mime
     * @return info
     */
    @TargetApi( Build.VERSION_CODES.Q )
    private InfoFile getInfo(Uri uri, String fileName, int thumbType, long lastModified, String mime) {
        InfoFile info = new InfoFile();
        info.mFileName = fileName;
        info.mThumbType = thumbType;
        // New entries start unselected; selection changes only through setIsSelect.
        info.mIsSelect = false;
        info.mUri = uri;
        info.mLastModified = lastModified;
        info.mMime = mime;
        // MediaStore entries keep a null path; only the directory scan sets one, through the
        // overload below.
        info.mFullPath = null;
        return info;
    }

    /**
     * 情報設定
     *
     * @param fullPath    フルパス
     * @param uri         uri
     * @param fileName    ファイル名(フルパスではない)
     * @param thumbType   URIから取得できるサムネイルタイプ
     * @param lastModified 更新日時(ミリ秒)
     * @param mime         mime
     * @return info
     */
    private InfoFile getInfo(String fullPath, Uri uri, String fileName, int thumbType, long lastModified, String mime) {
        InfoFile info = getInfo(uri, fileName, thumbType, lastModified, mime);
        info.mFullPath = fullPath;
        return info;
    }

    // 格納情報クラス.
    private static class InfoFile {
        public Uri mUri;
        public String mFileName;
        public int mThumbType;
        public boolean mIsSelect;
        public long mLastModified;
        public String mMime;
        /**
         * Set only for directory-scan entries; the document sort and the duplicate pass in make
         * rely on it being non-null there.
         */
        String mFullPath;
    }

    /**
     * <<Android10から限定>>
     * MediaStoreの画像のリスト化(infoFile)
     * @param cr ContentResolver
     */
    @TargetApi( Build.VERSION_CODES.Q )
    private int makeForImage(@NonNull ContentResolver cr) throws Exception{
        // Clears first, so results from an earlier make never mix with this query's rows.
        infoFile.clear();
        Cursor cursor = null;
        try {
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            // No cursor, or no images, is a successful empty list.
            if (cursor == null || cursor.getCount() <= 0) {
                return OK;
            }
            cursor.moveToFirst();
            do {
                // DATE_MODIFIED is in seconds, and multiplying by 1000 puts it in the milliseconds
                // of the time window, so 1500 becomes 1500000.
                long modifiedMilliTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
                try {
                    if (modifiedMilliTime < mMinTime) {
                        // Inside a do-while, continue jumps to the loop condition, so a skipped
                        // row still advances the cursor and the cancel check still runs.
                        continue;
                    }
                    if (mMaxTime < modifiedMilliTime) {
                        continue;
                    }
                } catch (Exception e) {
                    /*無処理*/
                }
                //ID
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                //ファイル名
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                //取得できないときがあるので、その場合
                if (name == null || "".equals(name)) {
                    // DATA holds a file path, whose last segment serves as the name. A missing one
                    // becomes an empty name, which keeps the sort below from meeting null.
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    name = getFileName(path);
                    if (name == null || "".equals(name)) {
                        name = "";
                    }
                }
                //MIME
                String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                //対象種別
                int status = FileUtil.getImageFormatAvailability(mime, true);

                if (status == FileUtil.FORMAT_AVAILABLE) {
                    /* ContentResolverから得たIDでUriを取得 */
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    InfoFile info = getInfo(uri,
                            name,
                            ThumbnailType.SCALE_TYPE_CENTER_INSIDE,
                            modifiedMilliTime,
                            mime);
                    // The loop condition checks cancel after each row, so once cancel is set, at
                    // most the current row finishes.
                    infoFile.add(info);
                }
            } while (cursor.moveToNext() && !flg_cancel);
        } catch (Exception e) {
            /*異常発生*/
            return ERROR_PARAM;
        } finally {
            // The cursor is closed on every exit, including the early OK and the error return.
            if (cursor != null) {
                cursor.close();
            }
        }

        // A cancelled scan clears the flag and returns CANCEL, leaving the rows read so far in the
        // list, unsorted.
        if (flg_cancel) {
            flg_cancel = false;
            return CANCEL;
        }

        //ソート
        Collections.sort(infoFile, new Comparator<InfoFile>() {
            @Override
            public int compare(InfoFile o1, InfoFile o2) {
                //日付昇順
                if (o1.mLastModified > o2.mLastModified) {
                    // Oldest first; equal times fall back to name order.
                    return 1;
                }
                if (o1.mLastModified == o2.mLastModified) {
                    return o1.mFileName.compareTo(o2.mFileName);
                }
                return -1;
            }
        });

        return OK;
    }

    /**
     * 独自パスのリスト化Android版(infoFile)<br>
     * Android10では未対応
     * @param rootPath ルートパス
     * @param rootPathOld ルートパス(外部ストレージ)
     * @param type FileList.FILE_TYEP_IMG or  FileList.FILE_TYEP_DOC
     */
    private int make(@NonNull String rootPath, String rootPathOld, int type) throws Exception {
        // The main root fills the list directly. The old root goes into its own list, which is
        // appended after it, and the sort below merges the two.
        infoFile.clear();

        // 独自パスのリスト化Android版(infoFile)
        make_OtherOrgPathList(infoFile, rootPath, type);

        // 外部ストレージのMediaパスもある場合.
        if (rootPathOld != null) {
            if (!rootPathOld.equals("")) {
                ArrayList<InfoFile> infoFileOld = new ArrayList<>();
                infoFileOld.clear();
                // 独自パスのリスト化Android版(infoFileOld)
                make_OtherOrgPathList(infoFileOld, rootPathOld, type);
                // 配列に格納.
                infoFile.addAll(infoFileOld);
            }
        }
        // Cancel is checked only after both walks; a cancelled call returns CANCEL with the
        // partial, unsorted list left in place.
        if (flg_cancel) {
            flg_cancel = false;
            return CANCEL;
        }

        //ソート
        Collections.sort(infoFile, new Comparator<InfoFile>() {
            @Override
            public int compare(InfoFile o1, InfoFile o2) {

                if (type == FILE_TYEP_DOC) {
                    //文字列昇順(同名はパス順にして同一パスを隣り合わせる)
                    int c = o1.mFileName.compareTo(o2.mFileName);
                    return c != 0 ? c : o1.mFullPath.compareTo(o2.mFullPath);
                } else {
                    //日付昇順
                    if (o1.mLastModified > o2.mLastModified) {
                        return 1;
                    }
                    if (o1.mLastModified == o2.mLastModified) {
                        return o1.mFileName.compareTo(o2.mFileName);
                    }
                    return -1;
                }
            }
        });

        //重複排除
        String external = Environment.getExternalStorageDirectory().toString();

        // Builds the sibling legacy directory of external storage, so /storage/emulated/0 gives
        // /storage/emulated/legacy; it stays null when external storage already is that path.
        String externalLegacy = null;
        try {
            int dirPos = external.lastIndexOf("/");
            String parent = external.substring(0, dirPos);
            externalLegacy = parent + "/legacy";
            if (external.equals(externalLegacy)) {
                externalLegacy = null;
            }
        } catch (Exception e) {
            /*異常は無処理とする*/
            Mes.e(e.toString());
        }

        // True when any entry lies under external storage, and the loop stops at the first hit. An
        // empty list leaves it true, but then there is nothing to remove.
        boolean upper = true;
        for (int i = 0; i < infoFile.size(); i++) {
            upper = infoFile.get(i).mFullPath.startsWith(external);
            if (upper) {
                break;
            }
        }

        // Walks the sorted list once, removing in place. i stays put after a removal, so the next
        // entry shifts into slot i, and pathOld always holds the last path kept.
        String pathOld = null;
        int i = 0;
        while (i < infoFile.size()) {
            String currentPath = infoFile.get(i).mFullPath;
            //外部ストレージ配下のパスがあるときは、legacyパスを消す
            if (upper && externalLegacy != null && currentPath.startsWith(externalLegacy)) {
                infoFile.remove(i);
                continue;
            }
            //同一パスが存在
            if (currentPath.equals(pathOld)) {
                infoFile.remove(i);
                continue;
            }
            i++;
            pathOld = currentPath;
        }
        return OK;
    }

    /**
     * 要求値取得(uriをArrayListに)
     *
     * @return ArrayList
     */
    @Nullable
    public synchronized ArrayList<Uri> getUriList() {
        try {
            // Returns a new list in the current sort order, so changing it leaves the stored
            // entries untouched.
            ArrayList<Uri> uris = new ArrayList<>();
            for (InfoFile info : infoFile) {
                uris.add(info.mUri);
            }
            return uris;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 要求値取得
     *
     * @return リスト数
     */
    public synchronized int getTotal() {
        try {
            return infoFile.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * ファイル名を取得
     *
     * @param pos 位置
     * @return ファイル名
     */
    public synchronized String getFileName(int pos) {
        try {
            // Each positional getter takes the same lock as make, so it waits for a running scan.
            // An out-of-range position gives a default instead of throwing: null here, and
            // Uri.EMPTY, false, 0 or null in the others.
            return infoFile.get(pos).mFileName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uriを取得
     *
     * @param pos 位置
     * @return uri
     */
    public synchronized Uri getUri(int pos) {
        try {
            return infoFile.get(pos).mUri;
        } catch (Exception e) {
            // Uri.EMPTY rather than null, so callers always get a non-null Uri.
            return Uri.EMPTY;
        }
    }

    /**
     * 選択状態の取得
     *
     * @param pos 位置
     * @return true=選択/false=未選択
     */
    public synchronized boolean getIsSelect(int pos) {
        try {
            return infoFile.get(pos).mIsSelect;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 選択状態の設定
     *
     * @param pos      位置
     * @param isSelect true=選択/false=未選択
     */
    public synchronized void setIsSelect(int pos, boolean isSelect) {
        try {
            infoFile.get(pos).mIsSelect = isSelect;
        } catch (Exception e) {
            // A bad position is logged and otherwise ignored.
            Mes.e("");
        }
    }

    /**
     * 更新日時
     *
     * @param pos 位置
     * @return 更新日時(ミリ秒)(取得できなければ0)
     */
    public synchronized long getLastModified(int pos) {
        try {
            return infoFile.get(pos).mLastModified;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * MIME
     *
     * @param pos 位置
     * @return mime(取得できなければnull)
     */
    @Nullable
    public synchronized String getMime(int pos) {
        try {
            return infoFile.get(pos).mMime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 内部でサブディレクトリを読み込む処理において、<br>
     * ユーザが長時間の読み込みを中断したい場合に実行する<br>
     * 実行すると、サブディレクトリの読み込み中の場合<br>
     * make(...)の戻値=CANCELとなる.<br>
     */
    @WorkerThread
    public void cancel() {
        // Not synchronized, so it can run while make holds the lock. make clears the flag when it
        // starts and again when it returns CANCEL, so a cancel outside a running scan has no
        // lasting effect.
        flg_cancel = true;
    }

    /**
     * setMinTime.<br>
     * 設定していなければ 0
     *
     * @param minTime minTime
     * @return this
     */
    @NonNull
    public FileList setMinTime(long minTime) {
        // Compared against milliseconds, the same unit as File.lastModified.
        mMinTime = minTime;
        return this;
    }

    /**
     * setMaxTime.<br>
     * 設定していなければ Long.MAX_VALUE
     *
     * @param maxTime maxTime
     * @return this
     */
    @NonNull
    public FileList setMaxTime(long maxTime) {
        mMaxTime = maxTime;
        return this;
    }

    /**
     * setRootPath.<br>
     * Android10未満では必須項目
     *
     * @param rootPath rootPath
     * @return this
     * @throws IllegalArgumentException Android10以上の場合
     */
    @NonNull
    public FileList setRootPath(@NonNull String rootPath) throws IllegalArgumentException {
        // Root paths are rejected from Android 10 on, where make reads MediaStore instead.
        if (MobileDeviceUtil.isOverAndroid10()) {
            throw new IllegalArgumentException("");
        }
        mRootPath = rootPath;
        return this;
    }

    /**
     * setOldRootPath.<br>
     * Android10以上の場合は指定するとエラー
     *
     * @param rootPathOld rootPathOld
     * @return this
     * @throws IllegalArgumentException Android10以上の場合
     */
    @NonNull
    public FileList setOldRootPath(@Nullable String rootPathOld) throws IllegalArgumentException {
        if (MobileDeviceUtil.isOverAndroid10()) {
            throw new IllegalArgumentException("");
        }
        // A null or empty old root means only mRootPath is scanned.
        mRootPathOld = rootPathOld;
        return this;
    }

    /**
     * setContentResolver.<br>
     * 必須
     * @param cr cr
     * @return this
     */
    @NonNull
    public FileList setContentResolver(@NonNull ContentResolver cr) throws IllegalArgumentException {
        // make returns ERROR_PARAM until this is set.
        mCr = cr;
        return this;
    }

    /**
     * setListType.<br>
     * 必須
     * @param type FileList.FILE_TYEP_IMG or  FileList.FILE_TYEP_DOC
     * @return this
     */
    @NonNull
    public FileList setListType(int type) {
        // Not checked here; an unknown type is handled in make.
        mListType = type;
        return this;
    }

}
