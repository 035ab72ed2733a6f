/*
 * Wraps one source image, reached through a ContentResolver and Uri, and produces Bitmaps of
 * several kinds: print size, trimmed print, thumbnail, trimmed thumbnail, center-inside and
 * center-crop. The constructor fixes a stream strategy that opens a new InputStream on each
 * request, wrapped for decryption when a non-null password was given. Each public method puts one
 * call to a helper creator inside a CreateStrategy and hands it to SyncController under the group
 * "group_using_lots_of_memory". The two printing methods use HIGH priority and the rest use NONE.
 * The caller then polls until the task has stored its result.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.VisibleForTesting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;
import jp.co.fenrovex.bsd.ad.sdk.core.util.misc.SyncController;

/**
 * このクラスは、Bitmapの作成に関するクラスです。
 * SDK使用者はこのクラスを使ってBitmapを作成します。このクラスでは作成優先度を設定でき、
 * プリント用のBitmapの作成は高い優先度で行います。<br>
 */
public class BitmapCreator {
    /**
     * The width and height here are passed as the fixed maximum size to the print, trimmed print
     * and trimmed thumbnail creators, but not to the scaled or thumbnail creators.
     */
    private static final int A3_300DPI_PIXEL_HEIGHT = 4961;
    private static final int A3_300DPI_PIXEL_WIDTH = 3508;
    @NonNull
    private FilepathGetterStrategy mFilepathGetterStrategy = new FilepathGetterStrategy() {
        @Override
        public Uri getTemporaryFileUri() {
            // The path is built as TEMP_PATH_DIR, then "/", then the generated name, and turned
            // into a file: Uri.
            return Uri.fromFile(new File(FileDefine.TEMP_PATH_DIR + "/" + FileUtil.createTemporaryFileName()));
        }
    };
    /**
     * This is set by exactly one of the two constructors and is shared by every create method of
     * this instance.
     */
    private final StreamGetterStrategy mStreamGetterStrategy;

    /**
     * The anonymous tasks read the field only when create() runs, so a strategy set here applies
     * to every creation started after this call.
     */
    @VisibleForTesting
    void setStrategy(@NonNull FilepathGetterStrategy strategy) {
        mFilepathGetterStrategy = strategy;
    }

    /**
     * コンストラクタ<br>
     * 第一引数にContentResolver、第二引数にBitmapを元とするファイルのUriとを渡すことで、各種Bitmapを作成することができます。
     *
     * @param cr  各種Bitmapを作成する元となるファイルのUriから、InputStreamを取得するためのContentResolver
     * @param uri 各種Bitmapを作成する元となるファイルのUri
     */
    public BitmapCreator(@NonNull final ContentResolver cr, @NonNull final Uri uri) {
        // Without a password the stream is returned as opened. If openInputStream yields null,
        // null is passed on to the helper creators.
        mStreamGetterStrategy = new StreamGetterStrategy() {
            @Override
            public InputStream getInputStream() throws IOException {
                return cr.openInputStream(uri);
            }

            @Override
            public ContentResolver getContentResolver() {
                return cr;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }

    /**
     * コンストラクタ<br>
     * 第一引数にContentResolver、第二引数にBitmapを元とするファイルのUri、第三引数に復号に用いるパスワードとを渡すことで、
     * 各種Bitmapを作成することができます。<br>
     * パスワードがnullの場合は復号を行いません。
     *
     * @param cr       各種Bitmapを作成する元となるファイルのUriから、InputStreamを取得するためのContentResolver
     * @param uri      各種Bitmapを作成する元となるファイルのUri
     * @param password 復号に用いるパスワード
     */
    public BitmapCreator(@NonNull final ContentResolver cr, @NonNull final Uri uri, @Nullable final String password) {
        mStreamGetterStrategy = new StreamGetterStrategy() {
            @Override
            public InputStream getInputStream() throws IOException {
                // A new stream is opened on every call, so each helper that reads the image
                // several times (bounds first, then pixels) gets a fresh stream.
                InputStream inputStream = cr.openInputStream(uri);
                // Decryption is applied only when both the password and the opened stream are
                // non-null. A null password gives the plain stream, as in the other constructor.
                if ((password != null) && (inputStream != null)) {
                    inputStream = new BufferedInputStream(inputStream);
                    // The stream is buffered first because getCipherInputStream takes a
                    // BufferedInputStream.
                    return HandlingFile.getCipherInputStream((BufferedInputStream) inputStream, password);
                }
                return inputStream;
            }

            @Override
            public ContentResolver getContentResolver() {
                return cr;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }

    /**
     * このメソッドは、コンストラクタの呼び出し確定後に呼び出すことで、プリント用Bitmapを生成します。
     *
     * @return プリント用Bitmap
     */
    public Bitmap createPrintingBitmap() {
        // This uses HIGH priority, and so does createTrimmedPrintingBitmap. All other public
        // methods use NONE.
        return createWithPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return PrintingBitmapCreator.create(A3_300DPI_PIXEL_WIDTH, A3_300DPI_PIXEL_HEIGHT, mStreamGetterStrategy, mFilepathGetterStrategy);
            }
        });
    }

    /**
     * このメソッドは、コンストラクタの呼び出し確定後に呼び出すことで、トリミング後のプリント用Bitmapを生成します。<br>
     * 引数にトリミング領域 {@link Rect} 、レイアウト回転角度 {@code int} 、左右反転有無 {@code boolean} を渡します。<br>
     *
     * @param rect    トリミング領域
     * @param angle   トリミングするBitmapの角度
     * @param reverse 左右反転有無(trueは有)
     * @return トリミング後のプリント用Bitmap
     */
    public Bitmap createTrimmedPrintingBitmap(@NonNull final Rect rect, final int angle, final boolean reverse) {
        // The rect, angle and reverse flag are captured as final values and read only when the
        // task runs.
        return createWithPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return TrimmedPrintingBitmapCreator.create(A3_300DPI_PIXEL_WIDTH, A3_300DPI_PIXEL_HEIGHT,
                        rect, mStreamGetterStrategy, mFilepathGetterStrategy, angle, reverse);
            }
        });
    }

    /**
     * このメソッドは、コンストラクタの呼び出し確定後に呼び出すことで、引数の幅・高さのサムネイル用Bitmapを生成します。<br>
     * 引数にスケーリング方法、幅、高さを渡します。
     *
     * @param scaleType   スケーリング方法
     * @param viewWidth   生成するサムネイル用Bitmapの幅[pixel]
     * @param viewHeight  生成するサムネイル用Bitmapの高さ[pixel]
     * @return 引数の幅・高さのサムネイル用Bitmap
     */
    public Bitmap createThumbnailBitmap(final int scaleType, @Size(min = 1) final int viewWidth, @Size(min = 1) final int viewHeight) {
        // This is the only thumbnail path that passes scaleType through and gives no fixed maximum
        // size or temporary file strategy.
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return ThumbnailBitmapCreator.create(scaleType, viewWidth, viewHeight, mStreamGetterStrategy);
            }
        });
    }

    /**
     * このメソッドは、コンストラクタの呼び出し確定後に呼び出すことで、トリミング後のサムネイル用Bitmapを生成します。<br>
     * 引数にサムネイルの幅・高さ、トリミング領域 {@link Rect} を渡します。
     *
     * @param thumbnailWidth  生成するサムネイル用Bitmapの幅[pixel]
     * @param thumbnailHeight 生成するサムネイル用Bitmapの高さ[pixel]
     * @param rect            トリミング領域
     * @return トリミング後のサムネイル用Bitmap
     */
    public Bitmap createTrimmedThumbnailBitmap(@Size(min = 1) final int thumbnailWidth,
                                               @Size(min = 1) final int thumbnailHeight, @NonNull final Rect rect) {
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                // The trimmed thumbnail is given both the fixed maximum size and the requested
                // thumbnail size, along with the temporary file strategy used for region decoding.
                return TrimmedThumbnailBitmapCreator.create(A3_300DPI_PIXEL_WIDTH, A3_300DPI_PIXEL_HEIGHT,
                        thumbnailWidth, thumbnailHeight, rect, mStreamGetterStrategy, mFilepathGetterStrategy);
            }
        });
    }

    /**
     * このメソッドは、コンストラクタの呼び出し確定後に呼び出すことで、引数の幅・高さに収まるように
     * スケーリングした Bitmap を生成します。<br>
     * 引数の幅・高さはView等のアスペクト比となります。
     *
     * @param viewWidth  viewの幅[pixel]
     * @param viewHeight viewの高さ[pixel]
     * @return 引数の幅・高さに収めるように縮小したBitmap
     */
    public Bitmap createCenterInsideBitmap(@Size(min = 1) final int viewWidth, @Size(min = 1) final int viewHeight) {
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                // This and createCenterCroppedBitmap call the same ScaledBitmapCreator and differ
                // only in the ThumbnailType constant they pass.
                return ScaledBitmapCreator.create(ThumbnailType.SCALE_TYPE_CENTER_INSIDE, viewWidth, viewHeight, mStreamGetterStrategy);
            }
        });
    }

    /**
     * このメソッドは、コンストラクタの呼び出し確定後に呼び出すことで、引数の幅・高さを満たすように
     * スケーリングし、中心から切り出したBitmapを生成します。<br>
     * 引数の幅・高さはView等のアスペクト比となります。
     *
     * @param viewWidth  viewの幅[pixel]
     * @param viewHeight viewの高さ[pixel]
     * @return 引数の幅・高さを満たすように拡大→切り取りしたBitmap
     */
    public Bitmap createCenterCroppedBitmap(@Size(min = 1) final int viewWidth, @Size(min = 1) final int viewHeight) {
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return ScaledBitmapCreator.create(ThumbnailType.SCALE_TYPE_CENTER_CROP, viewWidth, viewHeight, mStreamGetterStrategy);
            }
        });
    }

    /**
     * このメソッドは、高い優先度で渡されたクラスのcreateメソッドを実行するメソッドです。<br>
     * createメソッドの実行結果が出るまでこのメソッド自体は待機します。<br>
     *
     * @param strategy createメソッドを実装したクラス
     * @return createメソッドの生成結果
     */
    @Nullable
    private Bitmap createWithPrecedence(final CreateStrategy strategy) {
        // A single-element array lets the anonymous task write its result back to this method's
        // locals; the atomic completion flag makes that write visible to the polling thread.
        final AtomicBoolean isFinished = new AtomicBoolean(false);
        final Bitmap[] bitmapHolder = new Bitmap[1];

        // Both wait helpers submit to the same group name. The only difference between them is the
        // Priority argument, which decides how this task is ordered against other memory-heavy
        // tasks.
        SyncController.execute("group_using_lots_of_memory", SyncController.Priority.HIGH, new SyncController.Task() {
            @Override
            public void onCalled() {
                bitmapHolder[0] = strategy.create();

                // bitmapが上の代入で完了したことを保証してからtrueにする
                isFinished.set(true);
            }
        });

        // 上記タスクの完了を待ち、メソッドからは返却する
        while (!isFinished.get()) {
            // The flag is checked every 50 ms, so the return can lag completion by up to about one
            // sleep interval.
            Util.sleep(50);
        }
        // When create() returns null, null reaches the public caller, which is why the helpers are
        // marked @Nullable.
        return bitmapHolder[0];
    }

    /**
     * このメソッドは、優先度なしで渡されたクラスのcreateメソッドを実行するメソッドです。<br>
     * createメソッドの実行結果が出るまでこのメソッド自体は待機します。<br>
     *
     * @param strategy createメソッドを実装したクラス
     * @return createメソッドの生成結果
     */
    @Nullable
    private Bitmap createWithNoPrecedence(final CreateStrategy strategy) {
        final AtomicBoolean isFinished = new AtomicBoolean(false);
        final Bitmap[] bitmapHolder = new Bitmap[1];
        // The group name and the hand-off through the array and flag must stay in step with
        // createWithPrecedence.
        SyncController.execute("group_using_lots_of_memory", SyncController.Priority.NONE, new SyncController.Task() {
            @Override
            public void onCalled() {
                bitmapHolder[0] = strategy.create();

                // bitmapが上の代入で完了したことを保証してからtrueにする
                isFinished.set(true);
            }
        });

        // 上記タスクの完了を待ち、メソッドからは返却する
        while (!isFinished.get()) {
            Util.sleep(50);
        }
        return bitmapHolder[0];
    }

    /**
     * Each public method implements this one no-argument method, so the work it captures runs
     * later inside the SyncController task instead of on the calling path.
     */
    private interface CreateStrategy {
        Bitmap create();
    }
}
