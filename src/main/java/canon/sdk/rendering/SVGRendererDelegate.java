package canon.sdk.rendering;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Writes the bands an SVGRenderer captures into one image file. The renderer calls begin once,
 * writeBand for each band from top to bottom, then end; abort instead of end when it gives up.
 */
public interface SVGRendererDelegate {

    /**
     * Opens the output for an image of width x height pixels.
     */
    void begin(String id, int width, int height) throws IOException;

    /**
     * Puts the band's rows at the image rows starting at top. Rows below the image are left out.
     */
    void writeBand(Bitmap band, int top) throws IOException;

    /**
     * Completes the file.
     *
     * @return the absolute path of the written image
     */
    String end() throws IOException;

    /**
     * Drops what was written so far.
     */
    void abort();
}
