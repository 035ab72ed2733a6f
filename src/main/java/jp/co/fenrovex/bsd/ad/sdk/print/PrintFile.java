package jp.co.fenrovex.bsd.ad.sdk.print;

import android.net.Uri;

import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * 印刷するファイル(1ページ).
 */
public class PrintFile {

    /**
     * Decrypts an encrypted page file.
     */
    public interface CipherProvider {
        /**
         * @param inputStream the encrypted file
         * @param printFile   the page, whose password is the key
         * @return the plain stream, or null on failure
         */
        CipherInputStream getCipherInputStream(InputStream inputStream, PrintFile printFile);
    }

    /** null stands for the white page the workers add for duplex. */
    private final Uri mUri;

    private String mPassword;

    private CipherProvider mCipherProvider;

    public PrintFile(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * The workers wait until the page is ready. A file is complete when it is handed over, so it
     * is always ready.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * @return true when the file must be read through its cipher provider
     */
    public boolean isEncrypted() {
        return mPassword != null && mCipherProvider != null;
    }

    public CipherProvider getCipherProvider() {
        return mCipherProvider;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password, CipherProvider cipherProvider) {
        mPassword = password;
        mCipherProvider = cipherProvider;
    }
}
