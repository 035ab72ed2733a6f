/*
 * Produces the final image pieces for one placed image. After IBWrapper.execFinal runs on the
 * identifier, it loads "<identifier>.bmp" and resizes it to the rectangle's width and height when
 * those differ from the actual size. It then hands the bitmap to ImageSplitter, with pieces
 * computed by SVG.splitRect from the device RAM size. An empty identifier makes create do nothing.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Pair;

import canon.sdk.imageprocessing.IBWrapper;
import canon.sdk.rendering.resize.ResizeMethod;

import java.io.File;
import java.io.IOException;

public class RenderingImage {
    public final String identifier;
    /**
     * Holds the target width and height and the actualWidth/actualHeight they are compared
     * against.
     */
    public final Rect rect;

    public RenderingImage(String id, Rect _rect) {
        identifier = id;
        rect = _rect;
    }

    /**
     * The bitmap loaded after execFinal is recycled at the end on both branches; when a resize
     * happens, the resized copy is recycled too.
     */
    public void create(final Activity activity) throws CAPException, IOException{
        if(!identifier.isEmpty()) {

            new IBWrapper(activity).execFinal(identifier);

            final String originalImageBmpURL = PrintImage.calculateImageURLWithIdentifier(identifier, activity).getPath() + ".bmp";
            final Bitmap bmp = FileUtil.getBitmap(new File(originalImageBmpURL));

            // The pieces always cover rect.width by rect.height, the target size, on both
            // branches; their count depends on CgapUtil.getRAMSize.
            final RectF[] pieces = SVG.splitRect(0, 0, rect.width, rect.height, CgapUtil.getRAMSize());

            if(rect.width != rect.actualWidth || rect.height != rect.actualHeight ){
                final Pair<Integer, Integer> size = new Pair<>(rect.width, rect.height);
                final ResizeMethod method = new ResizeMethod();
                method.setMethod("Bilinear");
                PerformanceLogger.getInstance().lap("resize     id:" + identifier + " " + bmp.getWidth() + " x " + bmp.getHeight() + " (" + bmp.getWidth() * bmp.getHeight() + "px) -> " + rect.width + "x"+ rect.height + "(" + rect.width * rect.height +"pixel) start");
                final Bitmap resized = method.resize(bmp, size);
                PerformanceLogger.getInstance().lap("resize     id:" + identifier + " end");

                // params_tmp.xml records the resized size, separate from the params.xml that
                // PrintImage.saveParams writes.
                SVG.saveImageParams(FileUtil.getImageFilesDir(activity).getAbsolutePath(),
                        identifier,
                        "params_tmp.xml",
                        size.first,
                        size.second);

                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " splitNum:" + pieces.length + " start");
                ImageSplitter.splitImage(resized, pieces, identifier, activity);
                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " end");

                resized.recycle();
            }else{
                PerformanceLogger.getInstance().lap("no resize  id:" + identifier + " " + bmp.getWidth() + " x " + bmp.getHeight() + " (" + bmp.getWidth() * bmp.getHeight() + "pixel)");
                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " splitNum:" + pieces.length + " start");
                ImageSplitter.splitImage(bmp, pieces, identifier, activity);
                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " end");
            }

            bmp.recycle();
        }
    }
}
