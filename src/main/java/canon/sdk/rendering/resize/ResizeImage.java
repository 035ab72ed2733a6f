package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

/**
 * Scales a bitmap to a width and height.
 */
public interface ResizeImage {
    Bitmap resize(Bitmap bitmap, Pair<Integer, Integer> size);
}
