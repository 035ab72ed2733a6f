/*
 * Scales a bitmap to the width (first) and height (second) in the pair, with filtering turned off.
 */
package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

public class NearestNeighbor extends ResizeMethod implements ResizeImage {
    @Override
    public Bitmap resize(final Bitmap bitmap, final Pair<Integer, Integer> size) {
        return Bitmap.createScaledBitmap(
                bitmap, size.first, size.second, false);
    }
}
