/*
 * Renders a page so that the renderer directory holds exactly one file, then adds two empty files
 * to the image directory with different modification times. It checks that
 * SVGRendererClient.cleanUp with a limit of 1 removes the rendered file and the older image and
 * keeps the newer one.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * cleanUpGarbage's clean-up: SVGRendererClient.cleanUp empties the renderer directory and cleans
 * the image directory as ImageManager.cleanUp does (keeps the newest maxSize images).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGRendererClientTest {

    @Test
    public void cleanUpEmptiesRendererDirAndKeepsNewestImages() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<>();
        // the cancel flag is static: a job cancelled by another test class would still hold it
        SVGRenderer.setCancelRendering(false);
        new SVGRendererClientExt1().rendering(SVGRendererClientExt1Test.page(SVGRendererClientExt1Test.PAGE, "jpeg"),
                SVGRendererClientExt1Test.into(result), activity);
        assertTrue(SVGRendererClientExt1Test.await(result).startsWith("ok:"));
        final File rendererDir = FileUtil.getRendererDir(activity);
        assertEquals(1, rendererDir.list().length);

        final File imageDir = FileUtil.getImageFilesDir(activity);
        // The names follow the identifier forms seen in PrintImageTest, a bare UUID and "asis_"
        // plus a UUID; the files are empty, and only their modification times tell them apart.
        final File older = new File(imageDir, "0b1e9c52-1111-4d7a-9c55-6f1f0c3d2a10_orig.bmp");
        final File newer = new File(imageDir, "asis_7c0d3e11-2222-4b8e-8a11-0e2f3c4d5b60_orig.png");
        assertTrue(older.createNewFile());
        assertTrue(newer.createNewFile());
        // Back-dating by a minute makes the order certain, since two files created in a row can
        // share a timestamp.
        assertTrue(older.setLastModified(System.currentTimeMillis() - 60000));

        // With a limit of 1 only the newest image may stay.
        SVGRendererClient.cleanUp(activity, 1);

        final long end = System.currentTimeMillis() + 5000;
        // The files may disappear only after cleanUp has returned, so the test polls for up to 5
        // seconds before asserting.
        while ((rendererDir.list().length > 0 || older.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, rendererDir.list().length);
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }
}
