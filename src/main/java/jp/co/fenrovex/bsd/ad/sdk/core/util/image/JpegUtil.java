/*
 * Opens an ExifInterface for an image Uri and logs any IOException, returning null on failure.
 * Uris with the "file" scheme are read straight from their path unless
 * MobileDeviceUtil.isOverAndroid10() is true; all other cases go through a ContentResolver file
 * descriptor.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import java.io.IOException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

/**
 * Image-content handling class.<br>
 *
 */
@SuppressWarnings("unused")
public class JpegUtil {

    /**
     * File Scheme.<br>
     */
    private static final String FILE_SCHEME = "file";

    /**
     * Constructor disabled.<br>
     */
    private JpegUtil() {
    }

    /**
     * ExifInterface.<br>
     * @return ExifInterface
     * @param contentResolver  ContentResolver
     * @param uri  Target Uri
     * @param mode  Open Mode
     */
    @Nullable
    static ExifInterface getExifInterface(ContentResolver contentResolver, Uri uri,
            String mode) {
        // Only "r" and "w" are accepted; any other mode, including null, throws before anything is
        // opened.
        if (!("r".equals(mode) || "w".equals(mode))) {
            throw new IllegalArgumentException();
        }
        ParcelFileDescriptor descriptor = null;
        try {
            // Check File Scheme.
            if (!FILE_SCHEME.equals(uri.getScheme())
                    || MobileDeviceUtil.isOverAndroid10()) {
                // The descriptor constructor of ExifInterface needs API 24, so older devices get
                // null instead of falling back to the path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descriptor = contentResolver.openFileDescriptor(uri, mode);
                    if (descriptor == null) {
                        return null;
                    }
                    return new ExifInterface(descriptor.getFileDescriptor());
                } else {
                    return null;
                }
            }
            // Reached only for "file" Uris when isOverAndroid10() is false.
            return new ExifInterface(uri.getPath());
        } catch (IOException ioe) {
            Mes.e(ioe.toString());
        } finally {
            // This also runs after the return above, so the descriptor is closed once the
            // ExifInterface is built.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ioe) {
                    Mes.e(ioe.toString());
                }
            }
        }
        // Reached only after an IOException was logged.
        return null;
    }

}
