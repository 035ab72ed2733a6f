/*
 * Seeds the image files directory with per-id files and a params.xml written through
 * SVG.saveImageParams. It then runs ImageManager.cleanUp and cleanUnusedImages and checks which
 * files and param ids survive. cleanUp with 1 must keep only the image changed last, and with 0
 * must leave nothing but params.xml. cleanUnusedImages must keep only images that have a params
 * entry.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates one empty file per suffix, all named after a single random UUID and given the same
     * modification time, and returns that UUID. For example, suffixes "_orig.tmp" and ".bmp" give
     * <id>_orig.tmp and <id>.bmp.
     */
    private String image(File dir, long changed, String... suffixes) throws Exception {
        final String id = UUID.randomUUID().toString();
        for (String suffix : suffixes) {
            final File file = new File(dir, id + suffix);
            assertTrue(file.createNewFile());
            assertTrue(file.setLastModified(changed));
        }
        return id;
    }

    @Test
    public void cleanUpKeepsTheImagesChangedLastAndZeroKeepsNone() throws Exception {
        final File dir = FileUtil.getImageFilesDir(context);
        // Two fixed times far apart, so the recent image is clearly the one changed last.
        final String old = image(dir, 1000000000000L, "_orig.tmp", ".bmp", ".jpg");
        final String recent = image(dir, 2000000000000L, "_orig.tmp", "_thubmnail.jpg");
        SVG.saveImageParams(dir.getPath(), old, "params.xml", 10, 20);
        SVG.saveImageParams(dir.getPath(), recent, "params.xml", 30, 40);

        ImageManager.cleanUp(context, 1);

        assertFalse(new File(dir, old + ".bmp").exists());
        assertTrue(new File(dir, recent + "_orig.tmp").exists());
        assertEquals(Collections.singleton(recent), SVG.getImageParamIds(dir.getPath(), "params.xml"));

        ImageManager.cleanUp(context, 0);

        assertEquals(Collections.singletonList("params.xml"), java.util.Arrays.asList(dir.list()));
        assertTrue(SVG.getImageParamIds(dir.getPath(), "params.xml").isEmpty());
    }

    @Test
    public void cleanUnusedImagesDeletesImagesWithoutParams() throws Exception {
        final File dir = FileUtil.getImageFilesDir(context);
        final String kept = image(dir, 1000000000000L, "_orig.tmp");
        final String unused = image(dir, 1000000000000L, "_orig.tmp");
        SVG.saveImageParams(dir.getPath(), kept, "params.xml", 10, 20);
        // An entry that has params but no files at all; after the clean-up it must be gone from
        // params.xml too.
        SVG.saveImageParams(dir.getPath(), "asis_" + UUID.randomUUID(), "params.xml", 10, 20);

        ImageManager.cleanUnusedImages(context);

        assertTrue(new File(dir, kept + "_orig.tmp").exists());
        assertFalse(new File(dir, unused + "_orig.tmp").exists());
        assertEquals(Collections.singleton(kept), SVG.getImageParamIds(dir.getPath(), "params.xml"));
    }
}
