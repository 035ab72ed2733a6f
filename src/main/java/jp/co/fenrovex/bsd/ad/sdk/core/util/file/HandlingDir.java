/*
 * Creates, measures and deletes directories on the device's external storage, checking before each
 * write that the storage is mounted read-write. The two mkdir methods split a path into segments
 * and create each missing level in turn, optionally marking the result with a .nomedia file
 * through makeNoMediaFile. Deletion goes through a private recursive delete used by deldir and by
 * the age-based cleanup in delTemp and delWork, which read the FileDefine paths TEMP_PATH_DIR and
 * WORK_DIR. chkAllowWorkSize combines free space on external storage with the recursive size of
 * WORK_DIR.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * ディレクトリ操作クラス
 *
 */
public class HandlingDir {

    /**
     * ディレクトリ作成
     *
     * @param path ディレクトリのフルパス
     * @param nom  ノーメディアファイルを作成する
     * @return 成功時:作成したディレクトリのフルパス、失敗時:null
     */
    public static String mkdir(String path, boolean nom) {
        // Any exception, including a NullPointerException on a null path, is logged and turned
        // into a null return, the same failure value the array overload uses.
        try {
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.clear();
            // The tokenizer skips empty segments, so "a//b" gives ["a","b"]. An absolute path keeps
            // an empty first element, so the result stays absolute.
            if (path.startsWith("/")) {
                arrayList.add("");
            }
            StringTokenizer token = new StringTokenizer(path, "/");
            while (token.hasMoreTokens()) {
                arrayList.add(token.nextToken());
            }
            return mkdir(arrayList.toArray(new String[0]), nom);
        } catch (Exception e) {
            Mes.e(e.toString());
            return null;
        }
    }

    /**
     * ディレクトリ作成
     *
     * @param path フォルダ名の配列（各要素の/は取り除かれる）
     * @param nom  ノーメディアファイルを作成する
     * @return 成功時:作成したディレクトリのフルパス、失敗時:null
     */
    public static String mkdir(String[] path, boolean nom) {
        File file;

        if (path == null) {
            Mes.e("");
            return null;
        }

        if (path.length == 0) {
            Mes.e("");
            return null;
        }

        // A single empty segment is what the string overload builds from "/" alone, so a bare root
        // is rejected here.
        if (path.length == 1 && path[0].equals("")) {
            Mes.e("");
            return null;
        }

        // Checked before the file system is touched, so unmounted or read-only external storage
        // makes every call return null.
        if (!getAvailableExternalStorage()) {
            Mes.e("");
            return null;
        }

        boolean isDmake = true;
        // The first segment starts the path and is never created itself; each later segment is
        // appended and created if absent. For example, {"", "a", "b"} checks "/a" and then "/a/b",
        // and the loop stops at the first mkdir that returns false.
        StringBuilder dirStr = new StringBuilder(
                path[0].replaceAll("/", ""));
        // 先頭要素以降は一つずつ確認してディレクトリを作る。
        for (int i = 1; i < path.length && isDmake; i++) {
            dirStr.append("/" + path[i].replaceAll("/", ""));
            file = new File(dirStr.toString());
            try {
                if (!file.exists()) {
                    isDmake = file.mkdir();
                }
            } catch (RuntimeException e) {
                Mes.e(e.toString());
                return null;
            }
        }

        String ret = dirStr.toString();
        if (!isDmake) {
            Mes.e("");
            return null;
        }

        // Even when directory creation succeeded, a failed .nomedia write reports the whole call
        // as failed with null.
        if (nom && !makeNoMediaFile(ret)) {
            return null;
        }

        return ret;
    }

    /**
     * ピクチャーなどのアプリ組み込み画像ビューに表示させないNomediaファイルを作成する
     *
     * @param path パス
     * @return [true]成功または既存 [false]失敗
     */
    public static boolean makeNoMediaFile(String path) {

        // The marker is created inside path. An existing file counts as success, and only an
        // IOException or RuntimeException gives false.
        File file = new File(path, ".nomedia");

        try {

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Mes.e(e.toString());
                    return false;
                }
            }

        } catch (RuntimeException e) {
            Mes.e(e.toString());
            return false;
        }

        return true;
    }

    /**
     * ディレクトリのパスを取得する
     * <p>
     * <br/>
     * ファイルの絶対パスよりフォルダパスを抽出する
     * </p>
     * @param aFullFilePath ファイルフルパス
     * @return ファイルの絶対パスよりフォルダパス<br/>"/"がなければパスそのまま
     */
    public static String getParentFolderName(String aFullFilePath) {

        if (aFullFilePath == null) {
            return null;
        }

        // "/a/b.txt" gives "/a", "/b.txt" gives an empty string, and "b.txt" has no slash and
        // comes back unchanged.
        int lastIndex = aFullFilePath.lastIndexOf("/");
        if (lastIndex < 0) {
            return aFullFilePath;
        }

        return aFullFilePath.substring(0, lastIndex);
    }

    /**
     * 再帰的にフォルダ削除
     *
     * @param dir 削除対象のファイルまたはフォルダ
     */
    private static void delete(File dir) {

        // ファイル存在チェック
        if (!dir.exists()) {
            return;
        }

        // ファイルなら削除
        if (dir.isFile()) {
            if (!dir.delete()) {
                Mes.e("");
            }
        }

        // ディレクトリなら再帰的に削除
        if (dir.isDirectory()) {
            // 配下のファイル一覧取得
            File[] files = dir.listFiles();

            // When the listing cannot be read, both the directory and its contents are left in
            // place.
            if (files == null) {
                return;
            }

            // Children are removed before the directory because File.delete only removes an empty
            // directory.
            for (int i = 0; i < files.length; i++) {
                // 再帰的に削除
                delete(files[i]);
            }

            // ディレクトリ自身削除
            if (!dir.delete()) {
                Mes.e("");
            }
        }
    }

    /**
     * フォルダ削除
     *
     * @param dirPath 削除するフォルダパス
     * @throws Exception パスがnull、または外部ストレージが使用できない場合
     */
    public static void deldir(String dirPath) throws Exception {
        File baseDir;
        // A null path and storage that is not mounted read-write are both reported by throwing,
        // unlike the log-only failures inside delete. A path that does not exist is a silent
        // no-op.
        if (dirPath == null) {
            throw new Exception("dont exist work file.");
        }
        if (getAvailableExternalStorage()) {
            baseDir = new File(dirPath);
            delete(baseDir);
        } else {
            throw new Exception("External-storage cant used.");
        }
    }

    /**
     * 外部ストレージの可用を確認する。 読み込みのみ
     *
     * @return state True=可用
     */
    public static boolean getAvailableExternalStorageRead() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();

        if (state == null) {
            Mes.e("");
            return false;
        }

        // Unlike getAvailableExternalStorage, storage mounted read-only also counts as available
        // here.
        if (state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            ret = true;
        } else {
            Mes.e("");
            return false;
        }

        return ret;
    }

    /**
     * 外部ストレージの可用を確認する。 読み書き
     *
     * @return True=可用
     */
    public static boolean getAvailableExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (state == null) {
            Mes.e("");
            return false;
        }

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        Mes.e("");
        return false;
    }

    /**
     * 一時ファイルの保存場所から24時間より前に更新されたファイルを削除する。
     */
    public static void delTemp() {
        // 1000*60*60*24 is 86,400,000 ms, one day; the product fits in an int and is widened by
        // the trailing 1L.
        delForTimeStamp(FileDefine.TEMP_PATH_DIR, 1000 * 60 * 60 * 24 * 1L);
    }

    /**
     * 作業フォルダから指定ミリ秒より前に更新されたファイルを削除する。
     *
     * @param allow 経過時間の閾値(ミリ秒)。nullの場合は0として扱う
     */
    public static void delWork(Long allow) {

        delForTimeStamp(FileDefine.WORK_DIR, allow);
    }

    /**
     * <p>
     *     ***********************************************************<br/>
     *     ファイルの更新時間から指定ミリ秒を超えたものを削除する<br/>
     *     ***********************************************************
     * </p>
     * @param folderPath 対象フォルダのパス
     * @param allow 経過時間の閾値(ミリ秒)
     */
    private static void delForTimeStamp(String folderPath, Long allow) {

        // nullの場合は0として扱う
        if (allow == null) {
            // With a threshold of 0, every entry last modified strictly before now is removed.
            allow = 0L;
        }

        try {
            long now = System.currentTimeMillis();

            // 対象フォルダ以下の対象物リストを取得する。
            File[] files = (new File(folderPath)).listFiles();
            if (files == null) {
                return;
            }

            // 閾値を超えた物を全て削除
            for (int count = 0; count < files.length; count++) {

                // With allow set to 86,400,000 and a file last modified 90,000,000 ms ago, the
                // difference exceeds the threshold and the file is removed; at exactly 86,400,000
                // it stays. Directories are removed whole, including any .nomedia inside them.
                if (now - files[count].lastModified() > allow) {
                    if (files[count].isDirectory()) {
                        delete(files[count]);
                    } else {
                        // .nomediaファイルは残す
                        String imageTmpPath = files[count].getPath();
                        // Any file whose path contains ".nomedia" is kept, not only a file with
                        // exactly that name.
                        if (!imageTmpPath.contains(".nomedia")) {
                            if (!files[count].delete()) {
                                Mes.e("");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Mes.e(e.toString());
        }
    }

    /**
     * ストレージの空き容量と作業フォルダのサイズに余裕があるかチェックする
     *
     * @return true:余裕あり false:空き容量が200M未満、または作業フォルダが300Mを超えている
     * @throws Exception 容量の取得で何か失敗した時に発生
     */
    public static boolean chkAllowWorkSize() throws Exception {
        try {
            // 200 MiB is 209,715,200 bytes and 300 MiB is 314,572,800 bytes; the block product
            // below is also computed in double.
            final double AVAIABLE_NANDFLASH_SIZE = 200.0 * 1024 * 1024;
            final double ALLOW_WORKFOLDER_SIZE = 300.0 * 1024 * 1024;

            // ストレージの空き容量を取得
            File wExDir = Environment.getExternalStorageDirectory();

            String wPath = wExDir.getAbsolutePath();
            StatFs wFs = new StatFs(wPath);

            // ストレージの空き容量を取得
            double wFree = ((double) wFs.getBlockSize() * wFs.getAvailableBlocks());

            // 空き容量が200M未満
            if (wFree < AVAIABLE_NANDFLASH_SIZE) {
                return false;
            }

            // 作業フォルダ内のファイルサイズを取得
            double wWorkSize = getFolderLength(new File(FileDefine.WORK_DIR));

            // 作業フォルダ内のファイルサイズが300M超
            if (wWorkSize > ALLOW_WORKFOLDER_SIZE) {
                return false;
            }

            return true;

        } catch (Exception e) {
            // Any failure, such as StatFs rejecting the path, is rethrown as a plain Exception
            // carrying only the original's text.
            throw new Exception(e.toString());
        }
    }

    /**
     * 指定されたFILEの再帰をたどり合計サイズを返す (フォルダを指定すること)
     *
     * @param target 対象
     * @return 対象の全体容量
     */
    private static double getFolderLength(File target) {
        double length = 0;
        File files[];

        // A file returns its own length and a directory the sum over its children; a missing
        // target, or a directory whose listing is null, counts as 0.
        if (!target.exists()) {
            return 0;
        }

        if (target.isFile()) {
            return target.length();
        }

        if (target.isDirectory()) {

            files = target.listFiles();
            if (files == null) {
                return 0;
            }

            for (int cnt = 0; cnt < files.length; cnt++) {
                length = length + getFolderLength(files[cnt]);
            }
        }

        return length;
    }
}
