/*
 * Exception that carries an error code and a JSON body built from it: the constructor looks the
 * code up in a static table of names and stores both under "code" and "message", and
 * getJSONMessage returns that object.
 */
package canon.sdk.imageprocessing;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IBHander用の例外クラス
 */
public class IBException extends Exception
{
	/** 初期化時のエラー */
	public static final int INIT_ERROR = 3000;
	/** 実行時のエラー */
	public static final int EXEC_ERROR = 3001;
	/** ファイナル時のエラー */
	public static final int EXEC_FINAL_ERROR = 3002;

	/** 不明なエラー */
	public static final int UNKNOWN_ERROR = 3003;

	/** パラメータ設定系のエラー */
	public static final int SET_PARAMETER_ERROR = 3004;


	public static final String INIT_ERROR_MESSAGE = "INIT_ERROR";
	public static final String EXEC_ERROR_MESSAGE = "EXEC_ERROR";
	public static final String EXEC_FINAL_ERROR_MESSAGE = "EXEC_FINAL_ERROR";
	public static final String UNKNOWN_ERROR_MESSAGE = "JSON_ERROR";
	public static final String SET_PARAMETER_ERROR_MESSAGE = "SET_PARAMETER_ERROR_MESSAGE";


	private JSONObject message = new JSONObject();


	private static final HashMap<Integer, String> ERROR_MAP = new HashMap<Integer, String>()
	{{
			put(INIT_ERROR, INIT_ERROR_MESSAGE);
			put(EXEC_ERROR, EXEC_ERROR_MESSAGE);
			put(EXEC_FINAL_ERROR, EXEC_FINAL_ERROR_MESSAGE);
			put(UNKNOWN_ERROR, UNKNOWN_ERROR_MESSAGE);
			put(SET_PARAMETER_ERROR,SET_PARAMETER_ERROR_MESSAGE);
	}};


	/**
	 * コンストラクタ
	 * @param error エラーコード
	 */
	public IBException(int error)
	{

		try
		{
			message.put("code", error);
			// A code outside the five in ERROR_MAP gets null here, and org.json's put removes a
			// key given null, so the object keeps "code" but has no "message".
			message.put("message", ERROR_MAP.get(error));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// If building the object fails, getJSONMessage returns null rather than a partial
			// object.
			message = null;
		}
	}

	/**
	 * JSON形式のエラーレスポンス取得
	 * @return JSON形式
	 */
	public JSONObject getJSONMessage()
	{
		return message;
	}
}
