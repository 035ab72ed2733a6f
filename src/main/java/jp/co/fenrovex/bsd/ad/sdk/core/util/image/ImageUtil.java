package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Image process utilities.
 */
public class ImageUtil {
    private static final float MEMORY_USAGE_PERCENTAGE = 0.25f;

    /**
     * Get safety sampling size
     *
     * @param resolver ContentResolver object.
     * @param path file uri.
     * @return sampling size.
     */
    public static int getSafetySamplingSize(ContentResolver resolver, Uri path)  {
        BitmapFactory.Options opts = getBitmapOptions(resolver, path);
        if (opts == null) {
            return -1;
        }
        return getSafetySamplingSize(opts.outWidth, opts.outHeight);
    }

    public static int getSafetySamplingSize(int width, int height) {
        return 1;
    }

    /**
     * Get sampling sampling size.
     * <p>
     * Doubles the size while {@code maxMemory} is less than {@code occupiedMemory}
     * divided by the square of the size.
     * </p>
     *
     * @param maxMemory maximum memory available for the application on the system.
     * @param occupiedMemory occupied memory by the application.
     * @return sampling size.(not less than 1)
     */
    @Size(min=1)
    public static int getSamplingSize(long maxMemory, long occupiedMemory) {
        int size = 1;
        while (maxMemory < occupiedMemory / (size * size)) {
            size *= 2;
        }
        return size;
    }

    @Nullable
    private static BitmapFactory.Options getBitmapOptions(@NonNull ContentResolver resolver,
                                                          @NonNull Uri path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = resolver.openInputStream(path);
            BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // failure to close is ignored
                }
            }
        }
        return opts;
    }

}
