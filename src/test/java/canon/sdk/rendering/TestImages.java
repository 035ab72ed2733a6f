package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images and callbacks for the tests of the image preparation.
 */
public final class TestImages {

    private TestImages() {
    }

    /**
     * Writes a w x h image of one colour, with a square of the second colour in its top-left
     * quarter.
     */
    public static File write(File file, Bitmap.CompressFormat format, int w, int h, int colour, int patch) throws IOException {
        final int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = (x < w / 4 && y < h / 4) ? patch : colour;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /**
     * @return the image of a "data:image/...;base64," URI
     */
    public static Bitmap decodeDataUri(String uri) {
        final byte[] data = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Keeps the last result a call sent.
     */
    public static class Result extends CallbackContext {
        public PluginResult last;

        public Result() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            last = pluginResult;
        }
    }
}
