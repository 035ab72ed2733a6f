/*
 * Bridges Cordova requests to a native image-processing library loaded as "ibhandler".
 * setImageToIB registers an image, its size, EXIF data and three derived file paths with
 * jIbhSetup; the set and get methods then push or read per-image processing settings keyed by the
 * "print-image-id" of the first JSON argument, and exec runs processing and sends the output JPEG
 * back through the callback. One static single-permit semaphore makes setup, exec and every
 * parameter call run one at a time across all instances. Static fields hold the current EXIF data
 * and output path, which the static jGet* and jSetOutputJpegPath methods read and write.
 */
package canon.sdk.imageprocessing;

import android.app.Activity;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Pair;

import canon.sdk.rendering.CAPException;
import canon.sdk.rendering.PerformanceLogger;
import canon.sdk.rendering.PrintImage;
import canon.sdk.rendering.SDKCustomLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JNI経由でCIBの関数を呼び出すクラス
 */
public class IBWrapper
{
	private static final String TAG = IBWrapper.class.getName();
	public Activity mActivity = null;
	/**
	 * Chooses what exec returns: 0 sends the JPEG at mJpegPath as a base64 data URL, and any other
	 * value sends the path itself; it starts at 0 and no code in this class assigns it.
	 */
	private int mRetDataType = 0;

	/** CIB呼び出しの排他制御用 */
    static final Semaphore semaphore = new Semaphore(1);

	/**
	 * Shared by all instances and replaced by each setImageToIB call, so the EXIF readers below
	 * answer for the most recently set-up image.
	 */
	private static ExifInterface	mExifInterface;
	/**
	 * Written only through jSetOutputJpegPath; exec loads the output image from this path, so it
	 * must be set before exec runs.
	 */
	private static String mJpegPath;

	/**
	 * JNI経由でCIB.so関数をロードするようのstatic宣言
	 */
	static
	{
        // Runs once when the class is first initialized, so the native methods are bound before
        // any instance can call them; a missing library makes initialization fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("ibhandler");
	}

	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 */
	public IBWrapper(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * 出力画像のパスを保持する
	 * @param path 出力ファイルのパス
	 */
	public static void jSetOutputJpegPath(String path)
	{
		mJpegPath = path;
	}

	/**
	 * EXIFのOrientationを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifOrientation()
	{
		// Needs mExifInterface set by setImageToIB first. A missing tag yields the default 1 and a
		// stored 0 is also turned into 1, so the result is never 0: absent tag gives 1, "0" gives
		// 1, "6" gives 6.
		int ret = mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		if (ret == 0)
		{
			ret = 1;
		}
		return ret;
	}
	/**
	 * EXIFのGammaを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifGamma()
	{
		return 0;
	}
	/**
	 * EXIFのWhitePointを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifWhitePoint()
	{
		// String readers like this one return null when the tag is absent, as
		// ExifInterface.getAttribute does.
		return mExifInterface.getAttribute(ExifInterface.TAG_WHITE_POINT);
	}
	/**
	 * EXIFのPrimaryChromaticitiesを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifPrimaryChromaticities()
	{
		return mExifInterface.getAttribute(ExifInterface.TAG_PRIMARY_CHROMATICITIES);
	}
	/**
	 * EXIFのYCbCrCoefficientsを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifYCbCrCoefficients()
	{
		return mExifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_COEFFICIENTS);
	}
	/**
	 * EXIFのExifVersionを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifExifVersion()
	{
		return mExifInterface.getAttribute(ExifInterface.TAG_EXIF_VERSION);
	}
	/**
	 * EXIFのDateTimeOriginalを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifDateTimeOriginal()
	{
		return mExifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
	}
	/**
	 * EXIFのExposureTimeを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifExposureTime()
	{
		return mExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
	}
	/**
	 * EXIFのFlashを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifFlash()
	{
		// Integer readers like this one fall back to 0 when the tag is missing.
		return mExifInterface.getAttributeInt(ExifInterface.TAG_FLASH, 0);
	}
	/**
	 * EXIFのExposureModeを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifExposureMode()
	{
		return mExifInterface.getAttributeInt(ExifInterface.TAG_EXPOSURE_MODE, 0);
	}
	/**
	 * EXIFのSceneCaptureTypeを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifSceneCaptureType()
	{
		return mExifInterface.getAttributeInt(ExifInterface.TAG_SCENE_CAPTURE_TYPE, 0);
	}
	/**
	 * EXIFのWhiteBalanceを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifWhiteBalance()
	{
		return mExifInterface.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0);
	}
	/**
	 * EXIFのCustomRenderedを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifCustomRendered()
	{
		return mExifInterface.getAttributeInt(ExifInterface.TAG_CUSTOM_RENDERED, 0);
	}
	/**
	 * EXIFのISOを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifISO()
	{
		return mExifInterface.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
	}
	/**
	 * EXIFのFileSourceを取得する
	 * @return EXIFの値
	 */
	public static String jGetExifFileSource()
	{
		return mExifInterface.getAttribute(ExifInterface.TAG_FILE_SOURCE);
	}
	/**
	 * EXIFのColorSpaceを取得する
	 * @return EXIFの値
	 */
	public static int jGetExifColorSpace()
	{
		return mExifInterface.getAttributeInt(ExifInterface.TAG_COLOR_SPACE, 0);
	}

	/**
	 * CIBへ画像データを転送する
	 * @param image 画像
	 * @param size サイズ
	 * @throws CAPException CIBのセットアップ失敗
	 */
	public void setImageToIB(PrintImage image, double size) throws CAPException, IOException, InterruptedException
	{
		String id;

		// Tracks whether a permit is held so finally releases only after a successful acquire;
		// releasing after an interrupted acquire would add an extra permit and let two callers in
		// at once.
		boolean acquired = false;
		try {
	        semaphore.acquire();
	        acquired = true;

		id = image.identifier;
		URL data = PrintImage.calculateImageURLWithIdentifier(id, mActivity);

		// Stored before jIbhSetup is called, so from this point the static EXIF readers return
		// this image's values.
		mExifInterface = image.getExifData();
		// Each path is the URL path plus a suffix, e.g. a path of /d/img1 gives /d/img1_orig.tmp,
		// /d/img1.bmp and /d/img1.jpg.
		String pathOrig = data.getPath() + "_orig.tmp";
		String pathDisp = data.getPath() + ".bmp";
		String pathImageset = data.getPath() + ".jpg";

		Pair<Integer, Integer> pair = image.getSize();
		int w = pair.first;
		int h = pair.second;

		PerformanceLogger.getInstance().lap("IB Setup   id:" + id + " shortSize:" + (int)size + " start");

		// Width and height go in as the max_size arguments, with 1 and 100 fixed for
		// use_big_longside and jpg_qualty; size is truncated to int only in the log text, not in
		// the call.
		boolean flag = jIbhSetup(image.identifier, w, h, pathOrig, pathDisp, pathImageset, size, 1, 100);

		PerformanceLogger.getInstance().lap("IB Setup   id:" + id + " shortSize:" + (int)size + " end");

		if (!flag)
		{
			SDKCustomLog.d(TAG, "jIbhSetup failed");
			// Neither catch clause below matches CAPException, so it leaves the method directly,
			// with finally still releasing the permit.
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhSetup failed");
		}
		} catch (IOException e) {
			SDKCustomLog.d(TAG, "setImageToIB IOException");
			// Logged then rethrown unchanged so the caller still receives the original exception.
			throw e;
 		} catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "setImageToIB InterruptedException");
			throw e;
	        } finally {
        		if (acquired) semaphore.release();
        	}
	}

	/**
	 * ファイルを読み込んでbyte配列で返す
	 * @param filePath ファイルパス
	 * @return 画像データ（byte配列）
	 * @throws CAPException 読み込み失敗
	 * @throws IOException IOException
	 */
	public byte[] convImageToByte(String filePath) throws CAPException, IOException
	{
		File file = new File(filePath);
		// The buffer is sized from the file length before the file is opened; an empty file gives
		// a zero-length buffer, read then returns 0 rather than -1, and an empty array comes back.
		byte outBuf[] = new byte[(int) file.length()];

		// Both streams are closed on every exit, including the CAPException thrown inside.
		try (FileInputStream in = new FileInputStream(file);
			BufferedInputStream bfiStream = new BufferedInputStream(in))
		{
			// Only -1 from this single read is treated as failure.
			if (bfiStream.read(outBuf) == -1)
			{
				SDKCustomLog.d(TAG, "convImageToByte read failed");
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "convImageToByte read failed");
			}
		} catch (IOException e)
		{
			// A missing path surfaces here as FileNotFoundException from the stream constructor,
			// logged and rethrown.
			SDKCustomLog.d(TAG, "convImageToByte IOException");
			throw e;
		}
		return outBuf;
	}

	/**
	 * CIBのExecを実行し、出力画像をclient側へ返す。
	 * @param param 設定情報（print-image-id）
	 * @param callbackContext 結果の返却先
	 * @throws CAPException CIBの実行失敗
	 */
	public void exec(JSONArray param, CallbackContext callbackContext) throws CAPException, IOException, InterruptedException, JSONException
	{
		boolean acquired = false;
		try {
	        semaphore.acquire();
	        acquired = true;

		String id;
		try
		{
			// Only the first array element is read; a missing element or key throws JSONException
			// before any native call.
			JSONObject item = param.getJSONObject(0);
			id = item.getString("print-image-id");

		    // The timer started here is stopped on both the failure and success branches, so each
		    // start has a matching stop.
		    PerformanceLogger.getInstance().start("execNormal id:" + id + " start");

			if (!jIbhExecNormal(id))
			{
				SDKCustomLog.d(TAG, "jIbhExecNormal failed");
				PerformanceLogger.getInstance().stop("execNormal id:" + id + " failed");
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhExecNormal failed");
			}
			PerformanceLogger.getInstance().stop("execNormal id:" + id + " end");

		} catch (JSONException e){
			SDKCustomLog.d(TAG, "exec readJson JSONException");
			throw e;
		}

		String ret;
		JSONObject json = new JSONObject();
		try
		{
			// With type 0 the whole output file is read into memory and base64-encoded;
			// Base64.DEFAULT wraps lines, so the data URL contains line breaks.
			if (mRetDataType == 0)
			{
				byte[] buf = convImageToByte(mJpegPath);
				ret = "data:image/jpeg;base64," + Base64.encodeToString(buf, Base64.DEFAULT);
				json.put("imageData", ret);
				// The callback receives the plain string and is invoked while the permit is still
				// held.
				callbackContext.success(ret);
			}
			else
			{
				// Any nonzero type hands back the path, so no file is read here.
				ret = mJpegPath;
				json.put("imageData", ret);
				callbackContext.success(ret);
			}
		} catch (JSONException e){
			SDKCustomLog.d(TAG, "exec crateJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "exec InterruptedException");
			throw e;
	    } finally {
        	if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBのExecFinalを実行する。
	 * @param id PrintImageId
	 * @throws CAPException CIBの実行失敗
	 */
	public void execFinal(String id) throws CAPException
	{
		// Runs without the semaphore, unlike setImageToIB and exec, and records start, failure and
		// end as laps rather than a start/stop pair.
		PerformanceLogger.getInstance().lap("execFinal  id:" + id + " start");

		if (!jIbhExecFinal(id))
		{
			SDKCustomLog.d(TAG, "jIbhExecFinal failed");
			PerformanceLogger.getInstance().lap("execFinal  id:" + id + " failed");
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhExecFinal failed");
		}
		PerformanceLogger.getInstance().lap("execFinal  id:" + id + " end");
	}

	/**
	 * CIBへ対してAuto Image Fixを設定する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 設定失敗
	 */
	public void ibhSetAutoImageFixParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
        		semaphore.acquire();
        		acquired = true;

		String id;
		try
		{
			// All six keys are required: a missing key or wrong type throws JSONException, which
			// is logged and rethrown before jIbhSetAutoImageFixParam runs, so nothing reaches
			// native code.
			JSONObject json = param.getJSONObject(0);

			id = json.getString("print-image-id");
			int process = json.getInt("processType");
			boolean redeye = json.getBoolean("autoRedEyeFlag");
			boolean exp = json.getBoolean("expWBFlag");
			boolean cr = json.getBoolean("crFlag");
			int sceneManual = json.getInt("sceneManualSetting");

			// processType is passed as transID and sceneManualSetting in the slot the native
			// declaration names _tapCnt.
			if (!jIbhSetAutoImageFixParam(id, process, redeye, exp, cr, sceneManual))
			{
				SDKCustomLog.d(TAG, "jIbhSetAutoImageFixParam failed");
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhSetAutoImageFixParam failed");
			}
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhSetAutoImageFixParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{
			// The reply {"code":0,"ret":"OK","id":id} is sent only after the native call returned
			// true.
			json.put("code", 0);
			json.put("ret", "OK");
			json.put("id", id);
			callbackContext.success(json);
		} catch (JSONException e){
			SDKCustomLog.d(TAG, "ibhSetAutoImageFixParam crateJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhSetAutoImageFixParam InterruptedException");
			throw e;
	    } finally {
        	if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBへ対してAuto Redeye Removalを設定する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 設定失敗
	 */
	public void ibhSetAutoRedeyeRemovalParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
    			semaphore.acquire();
    			acquired = true;

		String id;
		try
		{
			JSONObject json = param.getJSONObject(0);

			id = json.getString("print-image-id");
			int process = json.getInt("processType");
			// The generic "data" key carries the redeye level.
			int level = json.getInt("data");

			if (!jIbhSetAutoRedeyeRemovalParam(id, process, level))
			{
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhSetAutoRedeyeRemovalParam failed");
			}
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhSetAutoRedeyeRemovalParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{
			json.put("code", 0);
			json.put("ret", "OK");
			json.put("id", id);
			callbackContext.success(json);
		} catch (JSONException e){
			SDKCustomLog.d(TAG, "ibhSetAutoRedeyeRemovalParam crateJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhSetAutoRedeyeRemovalParam InterruptedException");
			throw e;
	    } finally {
        	if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBへ対してSepiaを設定する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 設定失敗
	 */
	public void ibhSetSepiaTransParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
        semaphore.acquire();
        acquired = true;

		String id;
		try
		{
			JSONObject json = param.getJSONObject(0);

			id = json.getString("print-image-id");
			int process = json.getInt("processType");
			// Here "data" is passed as the sepia level.
			int level = json.getInt("data");

			if (!jIbhSetSepiaTransParam(id, process, level))
			{
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "ibhSetSepiaTransParam failed");
			}
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhSetSepiaTransParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{	json.put("code", 0);
			json.put("ret", "OK");
			json.put("id", id);
			callbackContext.success(json);
		}
		catch (JSONException e)
		{
			SDKCustomLog.d(TAG, "ibhSetSepiaTransParam createJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhSetSepiaTransParam InterruptedException");
			throw e;
	    } finally {
        	if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBへ対してArtFilterを設定する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 設定失敗
	 */
	public void ibhSetArtFilterParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
        semaphore.acquire();
        acquired = true;

		String id;
		try
		{
			JSONObject json = param.getJSONObject(0);

			id = json.getString("print-image-id");
			int process = json.getInt("processType");
			// Here "data" is passed as filterNo.
			int level = json.getInt("data");

			if (!jIbhSetArtFilterParam(id, process, level))
			{
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "ibhSetArtFilterParam failed");
			}
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhSetArtFilterParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{
			json.put("code", 0);
			json.put("ret", "OK");
			json.put("id", id);
			callbackContext.success(json);
		}
		catch (JSONException e)
		{
			SDKCustomLog.d(TAG, "ibhSetArtFilterParam createJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhSetArtFilterParam InterruptedException");
			throw e;
	    } finally {
        		if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBへ対してAuto Image Fixのパラメータを取得する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 取得失敗
	 */
	public void ibhGetAutoImageFixParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
        semaphore.acquire();
        acquired = true;

		// Native code fills the five slots that are read below by index as autoRedEyeFlag,
		// expWBFlag, IsBackOK, IsForwardOK and IsFuncOn.
		int[] rtnInt = new int[5];
		try
		{
			JSONObject json = param.getJSONObject(0);
			String id = json.getString("print-image-id");
			if (!jIbhGetAutoImageFixParam(id, rtnInt))
			{
				SDKCustomLog.d(TAG, "jIbhGetAutoImageFixParam failed");
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhGetAutoImageFixParam failed");
			}
		} catch (JSONException e){
			SDKCustomLog.d(TAG, "ibhGetAutoImageFixParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{
			String ret = "false";
			// Each slot becomes the string "true" only when it equals 1; any other value, such as
			// 0 or 2, gives "false", and values are sent as strings, not JSON booleans. For
			// {1,0,1,1,0}: autoRedEyeFlag "true", expWBFlag "false", IsBackOK "true", IsForwardOK
			// "true", IsFuncOn "false".
			if (rtnInt[0] == 1)
			{
				ret = "true";
			}
			json.put("autoRedEyeFlag", ret);
			ret = "false";
			if (rtnInt[1] == 1)
			{
				ret = "true";
			}
			json.put("expWBFlag", ret);
			ret = "false";
			if (rtnInt[2] == 1)
			{
				ret = "true";
			}
			json.put("IsBackOK", ret);
			ret = "false";
			if (rtnInt[3] == 1)
			{
				ret = "true";
			}
			json.put("IsForwardOK", ret);
			ret = "false";
			if (rtnInt[4] == 1)
			{
				ret = "true";
			}
			json.put("IsFuncOn", ret);

			callbackContext.success(json);

		} catch (JSONException e){
			SDKCustomLog.d(TAG, "ibhGetAutoImageFixParam crateJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhGetAutoImageFixParam InterruptedException");
			throw e;
	    } finally {
        	if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBへ対してAuto Redeye Removalのパラメータを取得する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 取得失敗
	 */
	public void ibhGetAutoRedeyeRemovalParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
        		semaphore.acquire();
        		acquired = true;

		// Four slots: a level number followed by the IsBackOK, IsForwardOK and IsFuncOn flags.
		int[] rtnInt = new int[4];
		try
		{
			JSONObject json = param.getJSONObject(0);
			String id = json.getString("print-image-id");
			if (!jIbhGetAutoRedeyeRemovalParam(id, rtnInt))
			{
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "jIbhGetAutoRedeyeRemovalParam failed");
			}
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhGetAutoRedeyeRemovalParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{
			// The level is sent as a JSON number as returned, while the three flags follow the
			// same 1-to-"true" string rule, e.g. {3,1,0,1} gives level 3, IsBackOK "true",
			// IsForwardOK "false", IsFuncOn "true".
			json.put("level", rtnInt[0]);
			String ret = "false";

			if (rtnInt[1] == 1)
			{
				ret = "true";
			}
			json.put("IsBackOK", ret);
			ret = "false";
			if (rtnInt[2] == 1)
			{
				ret = "true";
			}
			json.put("IsForwardOK", ret);
			ret = "false";
			if (rtnInt[3] == 1)
			{
				ret = "true";
			}
			json.put("IsFuncOn", ret);

			callbackContext.success(json);
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhGetAutoRedeyeRemovalParam crateJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhGetAutoRedeyeRemovalParam InterruptedException");
			throw e;
	    } finally {
        	if (acquired) semaphore.release();
        }
	}

	/**
	 * CIBへ対してArtFilterのパラメータを取得する
	 * @param param 設定情報
	 * @param callbackContext 結果の返却先
	 * @throws CAPException 取得失敗
	 */
	public void ibhGetArtFilterParam(JSONArray param, CallbackContext callbackContext) throws CAPException, JSONException, InterruptedException
	{
		boolean acquired = false;
		try {
        semaphore.acquire();
        acquired = true;

		// Same four-slot layout as the redeye getter, with the filter number in slot 0.
		int[] rtnInt = new int[4];
		try
		{
			JSONObject json = param.getJSONObject(0);
			String id = json.getString("print-image-id");

			if (!jIbhGetArtFilterParam(id, rtnInt))
			{
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "ibhGetArtFilterParam failed");
			}
		} catch (JSONException e) {
			SDKCustomLog.d(TAG, "ibhGetArtFilterParam readJson JSONException");
			throw e;
		}

		JSONObject json = new JSONObject();
		try
		{
			// filterNo passes through as a number; only slots 1 to 3 become "true" or "false"
			// strings.
			json.put("filterNo", rtnInt[0]);
			String ret = "false";
			if (rtnInt[1] == 1)
			{
				ret = "true";
			}
			json.put("IsBackOK", ret);
			ret = "false";
			if (rtnInt[2] == 1)
			{
				ret = "true";
			}
			json.put("IsForwardOK", ret);
			ret = "false";
			if (rtnInt[3] == 1)
			{
				ret = "true";
			}
			json.put("IsFuncOn", ret);

			callbackContext.success(json);
		} catch (JSONException e){
			SDKCustomLog.d(TAG, "ibhGetArtFilterParam createJson JSONException");
			throw e;
		}
	    } catch (InterruptedException e) {
			SDKCustomLog.d(TAG, "ibhGetArtFilterParam InterruptedException");
			throw e;
	    } finally {
        		if (acquired) semaphore.release();
        }
	}


    public void reset(JSONArray param, CallbackContext callbackContext) throws IBException {
    }

    public void freeIBAllMemory() {
		// Calls straight into native code without acquiring the semaphore, as do the two
		// capability getters below.
		jIbhFreeAllMemory();
	}

	/**
	 * Capabilityの取得(CIB_IMAGE_SIZE_MIN)
	 * @return CIB_IMAGE_SIZE_MIN
	 */
	public int getCIBImageSizeMIN()
	{
		// Returns the native value unchanged with no caching, so each call crosses into native
		// code.
		return jIbhGetCIBImageSizeMIN();
	}

	/**
	 * Capabilityの取得(JPEG_DIMENSION)
	 * @return JPEG_DIMENSION
	 */
	public int getJpegDimensionMAX()
	{
		return jIbhGetJpegDimensionMAX();
	}

	/** CIB呼び出し用(native) */
	private native boolean jIbhSetup(String id, int max_size_w, int max_size_h, String path_orig, String path_disp, String path_imageset, double image_size, int use_big_longside, int jpg_qualty);
	/** CIB呼び出し用(native) */
	private native boolean jIbhExecNormal(String id);
	/** CIB呼び出し用(native) */
	private native boolean jIbhExecFinal(String id);
	/** CIB呼び出し用(native) */
	private native boolean jIbhSetAutoImageFixParam(String id, int transID, boolean autoRedEyeFlag, boolean expWBFlag, boolean crFlag, int _tapCnt);
	/** CIB呼び出し用(native) */
	private native boolean jIbhSetAutoRedeyeRemovalParam(String id, int transID, int level);
	/** CIB呼び出し用(native) */
	private native boolean jIbhSetArtFilterParam(String id, int transID, int filterNo);
	/** CIB呼び出し用(native) */
	private native boolean jIbhSetSepiaTransParam(String id, int transID, int level);
	/** CIB呼び出し用(native) */
	private native boolean jIbhGetAutoImageFixParam(String id, int[] rtn);
	/** CIB呼び出し用(native) */
	private native boolean jIbhGetAutoRedeyeRemovalParam(String id, int[] rtn);
	/** CIB呼び出し用(native) */
	private native boolean jIbhGetArtFilterParam(String id, int[] rtn);
	/** CIB呼び出し用(native) */
	private native int jIbhGetCIBImageSizeMIN();
	/** CIB呼び出し用(native) */
	private native int jIbhGetJpegDimensionMAX();
	/** CIB MEMORY開放(native) */
	private native void jIbhFreeAllMemory();
}
