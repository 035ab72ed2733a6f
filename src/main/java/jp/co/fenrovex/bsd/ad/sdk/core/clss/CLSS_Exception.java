/*
 * Checked exception CLSSXml throws, wrapping parser and reflection failures as message text.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * CLSS コマンドの作成・解析で起きた異常。
 */
public class CLSS_Exception extends Exception {

    public CLSS_Exception() {
        super();
    }

    public CLSS_Exception(String message) {
        super(message);
    }

    /**
     * @param message 内容
     * @param result  ネイティブ処理の戻り値。メッセージに付けて残す
     */
    public CLSS_Exception(String message, int result) {
        // Message "x" with result 3 gives "x (result=3)"; only the text keeps the code.
        super(message + " (result=" + result + ")");
    }
}
