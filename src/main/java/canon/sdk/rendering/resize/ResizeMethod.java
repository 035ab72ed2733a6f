package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

/**
 * Holds the resize method picked by name and scales with it. Bilinear is used until setMethod
 * picks another. The method is made on first use, never in the constructor: Bilinear and
 * NearestNeighbor extend this class, so making one here would recurse.
 */
public class ResizeMethod {

    private static final String BILINEAR = "Bilinear";
    private static final String NEAREST_NEIGHBOR = "NearestNeighbor";

    private String mMethodName = BILINEAR;
    private ResizeImage mMethod;

    /**
     * @param name "Bilinear" or "NearestNeighbor"; any other name selects Bilinear
     */
    public void setMethod(String name) {
        mMethodName = NEAREST_NEIGHBOR.equals(name) ? NEAREST_NEIGHBOR : BILINEAR;
        mMethod = null;
    }

    public Bitmap resize(final Bitmap bitmap, final Pair<Integer, Integer> size) {
        if (mMethod == null) {
            mMethod = NEAREST_NEIGHBOR.equals(mMethodName) ? new NearestNeighbor() : new Bilinear();
        }
        return mMethod.resize(bitmap, size);
    }
}
