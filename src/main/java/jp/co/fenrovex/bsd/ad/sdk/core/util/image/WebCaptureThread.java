/*
 * Runs on a background thread to turn a WebView page into a set of JPEG slice files, talking to
 * the owner through Handler messages and to the UI side through monitor waits on this object. run
 * first waits up to 5 seconds, then sends Message_CAPTURE_WAIT and blocks until setWebCapture sets
 * mIsDone. It then steps through the page one scroll at a time, signals again, waits for a second
 * setWebCapture, and slices that Picture into files that getUriList returns after Message_Finish.
 * cancel sets the stop flag that every loop checks and wakes any wait; get_Status reports progress
 * from 0 to 100.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * WEBキャプチャスレッド
 *
 * */
public class WebCaptureThread implements Runnable {

	/**
	 * Message_Error: エラー
	 * Message_Finish: 完了
	 * Message_Stop: 終了
	 * Message_CAPTURE_WAIT: キャプチャ完了待ち
	 * Message_Status: ステータスを更新
	 * WEB_CHECK_TIME: WEBロード完了待ちタイムアウト
	 * WEB_CHECK_TIME2: スクロール完了待ちタイムアウト
	 * RATIO_LOAD_SCROLL: WEBロード完了待ちの処理割合
	 * RATIO_CAPTURE: キャプチャ処理割合
	 */
	public static final int Message_Error = -1;
	public static final int Message_Finish = 0;
	public static final int Message_Stop = 1;
	public static final int Message_CAPTURE_WAIT = 2;
	public static final int Message_Status = 3;
	private static final long WEB_CHECK_TIME = 5000;
	private static final long WEB_CHECK_TIME2 = 2000;
	private static final int RATIO_LOAD_SCROLL = 50;
	private static final int RATIO_CAPTURE = 5;


	// 画像ファイル作成用
	ContentResolver mCr;
	// エラーメッセージ
	private String mMsg;
	// WEBキャプチャ用
	public String MSG_APP_ERROR;
	private WebView mWebView;
	private Handler mHandler;
	// 画像保存用
	private ArrayList<Uri> mUri;
	// 進行ステータス
	private double mStatus;
	// 中止フラグ
	private boolean mIsStop;
	// キャプチャ完了フラグ
	private boolean mIsDone;

	// ページ情報
	private Handler mLocalHandler = new Handler();
	private int mViewHeight;
	private int mPageLength;
	private int mY = 0;
	private Picture mPic = null;

	// 初期化正常フラグ
	private boolean mIsOk = false;

	// スリープ用
	private long mWaitStart;
	private long mWaitPass;


    /**
     * コンストラクタ
     *
     * @param cr
     * @param webView
     * @param handler
     * @param msg
     */
	public WebCaptureThread(ContentResolver cr, WebView webView, Handler handler, String msg) {

		// 正しく初期化するまでは引数エラーとする
		mIsOk = false;
		// If any argument is null the constructor returns with mIsOk false, and run reports
		// Message_Error at once.
		mUri = null;
		mIsStop = false;
		mIsDone = false;

		mWebView = null;
		mHandler = null;

		mY = 0;
		mPic = null;
		mStatus = 0;

		// 引数チェック
		if (cr == null || webView == null || handler == null || msg == null) {
			return;
		}

		mCr = cr;
		mMsg = "";
		mWebView = webView;
		mHandler = handler;
		MSG_APP_ERROR = msg;

		mWaitStart = 0;
		mWaitPass = 0;

		mIsOk = true;
	}


    /**
     * スレッド処理
     *
     */
	@Override
	public void run() {

		// 優先度を調整 0:高い-10:低い
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// 初期化チェック
		if (!mIsOk) {
			Mes.e("");
			mMsg = MSG_APP_ERROR;
			sendEmptyMessage(Message_Error);
			return;
		}

		// WEBロード完了待ち
		try {
			synchronized (this) {

				// Elapsed time is recomputed on each wakeup, so a spurious or early notify does
				// not stretch the total wait past WEB_CHECK_TIME; cancel's notifyAll ends it
				// early.
				mWaitStart = System.currentTimeMillis();
				while (!mIsStop) {
					mWaitPass = System.currentTimeMillis() - mWaitStart;
					if (mWaitPass >= WEB_CHECK_TIME) {
						break;
					}
					wait(WEB_CHECK_TIME - mWaitPass);
				}
			}
		} catch (InterruptedException e) {
			Mes.e("");
		}

		// 中止された
		if (mIsStop) {
			sendEmptyMessage(Message_Stop);
			return;
		}

		// キャプチャする
		sendEmptyMessage(Message_CAPTURE_WAIT);
		try {
			synchronized (this) {
				// Only setWebCapture (mIsDone) or cancel (mIsStop) ends this wait; mIsDone is
				// reset so the second wait below needs a fresh capture.
				while (!mIsDone && !mIsStop) {
					wait();
				}
				mIsDone = false;
			}
		} catch (InterruptedException e) {
		}

		// 中止された
		if (mIsStop) {
			sendEmptyMessage(Message_Stop);
			return;
		}

		// Pictureがnullだった
		if (mPic == null) {
			sendEmptyMessage(Message_Error);
			return;
		}

		// Both values come from setWebCapture and stay 0 if the capture failed; this check also
		// keeps the division below from dividing by zero.
		if (mPageLength <= 0 || mViewHeight <= 0) {
			Mes.e("");
			mMsg = MSG_APP_ERROR;
			sendEmptyMessage(Message_Error);
			return;
		}

		// WEBのキャプチャ
		mPic = null;
		// Ceiling division, e.g. page 2500 and view 800 give (2500+799)/800 = 4 pages and 12.5
		// status per page.
		int pages = (mPageLength + mViewHeight -1) / mViewHeight;
		double dPageStatus = ((double)RATIO_LOAD_SCROLL) / pages;
		// ここから先は、mViewHeightもmPageLengthも1以上
		mY = mViewHeight;
		while (true) {
			if (mY >= mPageLength) {
				break;
			}
			if (mIsStop) {
				sendEmptyMessage(Message_Stop);
				return;
			}

			// 最後のスクロールはmViewHeight分スクロールできない可能性があるので、
			// 丁度mViewHeight行分になるように調整する
			// この場合は絶対に0より大きくなる
			mY = Math.min(mY, mPageLength - mViewHeight);

			// スクロール
			mLocalHandler.post(new Runnable() {
				public void run() {
					try {
						// getScrollY reads mY when the posted task runs; the capture thread is
						// then in its 2-second wait, so mY is not yet advanced.
						mWebView.scrollTo(0, getScrollY());
					} catch (Exception e) {
						Mes.e(e.toString());
					}
				}
			});

			// スクロール完了待ち
			try {
				synchronized (this) {
					mWaitStart = System.currentTimeMillis();
					while (!mIsStop) {
						mWaitPass = System.currentTimeMillis() - mWaitStart;
						if (mWaitPass >= WEB_CHECK_TIME2) {
							break;
						}
						wait(WEB_CHECK_TIME2 - mWaitPass);
					}
				}
			} catch (InterruptedException e) {
				Mes.e("");
			}
			// ステータス更新
			set_Status(dPageStatus);

			mY += mViewHeight;
		}
		// スクロールを完了しても丁度RATIO_LOAD_SCROLLにならないので、
		// ここでRATIO_LOAD_SCROLLに合わせておく
		mStatus = RATIO_LOAD_SCROLL;
		set_Status(0);


		// 完了報告
		sendEmptyMessage(Message_CAPTURE_WAIT);

		// 作成待ち
		try {
			synchronized (this) {
				while (!mIsDone && !mIsStop) {
					wait();
				}
				mIsDone = false;
			}
		} catch (InterruptedException e) {
		}

		// 中止された
		if (mIsStop) {
			sendEmptyMessage(Message_Stop);
			return;
		}

		// JPEG作成
		mUri = make_capture();
		if (mUri == null) {
			sendEmptyMessage(Message_Error);
			return;
		}

		// 進行ステータス更新
		mStatus = 100;
		set_Status(0);

		// Handlerに通知
		sendEmptyMessage(Message_Finish);
	}


    /**
     * Handler更新
     *
     * @param message
     */
	private void sendEmptyMessage(int message) {

		if (mHandler == null || mIsStop) {
			return;
		}
		mHandler.sendEmptyMessage(message);
	}


    /**
     * JPEG作成
     *
     * @return
     */
	private ArrayList<Uri> make_capture() {

		if (mPic == null) {
			return null;
		}

		// サイズを確認する
		if (mPic.getWidth() <= 0 || mPic.getHeight() <= 0) {
			Mes.e("");
			mMsg = MSG_APP_ERROR;
			return null;
		}

		// キャプチャ後の移動キャプチャ(5%)
		set_Status(RATIO_CAPTURE);

		// 中止された
		if (mIsStop) {
			mPic = null;
			return null;
		}

		// A4サイズの縦横比でスライス画像を作成する
		ArrayList<Uri> uriList = DivideImage(mPic, 210, 297);
		if (uriList.size() < 1) {
			Mes.e("");
			return null;
		}
		mPic = null;
		return uriList;
	}


    /**
     * ページのPictureを取得
     *
     */
	public void setWebCapture() {

		mPic = null;
		mPageLength = 0;

		// キャプチャ開始
		System.gc();
		try {
			mWebView.scrollTo(0, 0);
			mPic = mWebView.capturePicture();
			if (mPic == null) {
				throw new Exception();
			}
			mPageLength = mPic.getHeight();
			mViewHeight = mWebView.getHeight();
		} catch (Exception e) {
			Mes.e(e.toString());
			mMsg = MSG_APP_ERROR;
		} catch (OutOfMemoryError e) {
			Mes.e("");
			System.gc();
			mMsg = MSG_APP_ERROR;
		} finally {
			try {
				synchronized (this) {
					mIsDone = true;
					notifyAll();
				}
			} catch (Exception e) {
				Mes.e(e.toString());
			}
		}
	}


    /**
     * JPEG作成処理
     *
     * @param pic
     * @param width
     * @param height
     * @return
     */
	private ArrayList<Uri> DivideImage(Picture pic, int width, int height) {

		// By this point mStatus is normally 50 + 5 = 55, leaving 45 to share among the slices.
		int remain = (int) (100 - mStatus);

		ArrayList<Uri> list = new ArrayList<Uri>();
		list.clear();
		if (pic == null || width <= 0 || height <= 0) {
			Mes.e("");
			return list;
		}

		int imgW = pic.getWidth();
		int imgH = pic.getHeight();

		// スライスする領域の高さを求める
		int sliceH = (int) (imgW * (double) height / width);

		Bitmap slice = null;
		OutputStream os = null;

		try {
			slice = Bitmap.createBitmap(imgW, sliceH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(slice);

			// A 3000-high picture gives ceil(3000/1414) = 3 slices, each adding 45 / 3 = 15 to the
			// status.
			int count = (int) Math.ceil((double) imgH / sliceH);
			int partStatus = remain / count;
			int y = 0;
			while (!mIsStop && y < imgH) {

				canvas.drawColor(Color.WHITE); // 透明で埋まるので、白で塗りつぶす

				// Canvas translations add up, so each later slice shifts the drawing up by one
				// more sliceH; the last slice may extend past the picture and stays white there.
				if (y == 0) {
					canvas.translate(0, 0);
				} else {
					canvas.translate(0, -1 * sliceH);
				}

				pic.draw(canvas);

				// The time plus the list index keeps the file names within one run distinct.
				Uri uri = Uri.fromFile(new File(FileDefine.WORK_DIR + "/" + String.format("temp_%s_%d", System.currentTimeMillis(), list.size()) + ".jpg"));
				os = mCr.openOutputStream(uri);
				if (os != null) {
					slice.compress(Bitmap.CompressFormat.JPEG, MakeImage.QUALITY_MAX, os);
					try {
						os.close();
					} catch (IOException e) {
						mMsg = MSG_APP_ERROR;
						Mes.e(e.toString());
					}
					// 閉じたストリームは後で再度閉じない
					os = null;
				}
				list.add(uri);

				set_Status(partStatus);

				y += sliceH;
			}

		} catch (Exception e) {
			mMsg = MSG_APP_ERROR;
			Mes.e(e.toString());
		} catch (OutOfMemoryError e) {
			mMsg = MSG_APP_ERROR;
			Mes.e(e.toString());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					mMsg = MSG_APP_ERROR;
					Mes.e(e.toString());
				}
			}

			if (slice != null) {
				slice.recycle();
			}

			// A non-empty mMsg marks an error in this method, so all written files are deleted and
			// an empty list is returned, which make_capture treats as failure.
			if (!mMsg.equals("") || mIsStop)
			{
				try {
					HandlingFile.delFiles(list);
				} catch (Exception e) {
					Mes.e(e.toString());
				}
				list.clear();
			}
		}

		return list;
	}


    /**
     * ステータス更新
     *
     * @param increment
     */
	private void set_Status(double increment) {

		if (mIsStop) {
			return;
		}

		// Increments are clamped so the status never exceeds 100.
		mStatus += increment;
		if (mStatus > 100) {
			mStatus = 100;
		}
		sendEmptyMessage(Message_Status);
	}


    /**
     * ステータス取得
     *
     * @return int
     */
	public int get_Status() {

		// 中止
		if (mIsStop) {
			// After cancel, progress always reads as 0.
			return 0;
		}

		return (int) mStatus;
	}


    /**
     * 画像作成中止
     *
     */
	public void cancel() {

		try {
			synchronized (this) {
				// Setting the flag and calling notifyAll under the same monitor wakes whichever
				// wait run is in, whether timed or untimed.
				mIsStop = true;
				notifyAll();
			}
		} catch (Exception e) {
			Mes.e(e.toString());
		}
	}


    /**
     * 画像アドレスを返す
     *
     * @return ArrayList<Uri>
     */
	public ArrayList<Uri> getUriList() {

		if (mIsStop) {
			return null;
		}

		return mUri;
	}


    /**
     * エラーメッセージを返す
     *
     * @return String
     */
	public String getMessage() {

		return mMsg;
	}


    /**
     * Y座標を返す
     *
     * @return int
     */
	private int getScrollY() {

		if (mIsStop) {
			return 0;
		}

		return mY;
	}
}
