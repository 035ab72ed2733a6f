/*
 * Runs one picture through the whole preparation chain: PrintImage shrinks it to raw,
 * IBWrapper.setImageToIB takes it, then RenderingImage.create writes it out. It checks the single
 * PNG piece and its entry in params_tmp.xml in the image directory.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import canon.sdk.imageprocessing.IBWrapper;

@RunWith(RobolectricTestRunner.class)
public class RenderingImageTest {

    @Test
    public void createWritesThePiecesAtTheTargetSize() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File jpeg = TestImages.write(new File(activity.getCacheDir(), "photo.jpg"), Bitmap.CompressFormat.JPEG, 200, 150, 0xFF3080C0, 0xFFDC2020);
        final PrintImage image = new PrintImage(jpeg, activity);
        image.shrinkAndSaveAsRaw(1);
        new IBWrapper(activity).setImageToIB(image, 100);

        // The piece is expected at 120 x 90, the first two Rect values.
        new RenderingImage(image.identifier, new Rect(120, 90, 200, 150)).create(activity);

        final File dir = FileUtil.getImageFilesDir(activity);
        final Bitmap piece = BitmapFactory.decodeFile(new File(dir, image.identifier + "_0.png").getPath());
        assertEquals(120, piece.getWidth());
        assertEquals(90, piece.getHeight());
        // The red patch covers the top-left quarter, 30 x 22 pixels at this size, so (5, 5) lies
        // in it; its red channel 0xDC = 220 passes 180, while the blue background's 0x30 = 48
        // would not.
        assertTrue(((piece.getPixel(5, 5) >> 16) & 0xFF) > 180);
        // This rectangle yields a single piece; no second file is written.
        assertFalse(new File(dir, image.identifier + "_1.png").exists());
        final String params = new String(Files.readAllBytes(new File(dir, "params_tmp.xml").toPath()), StandardCharsets.UTF_8);
        // The params text is the failure message, so a mismatch shows the whole file.
        assertTrue(params, params.contains("id=\"" + image.identifier + "\" width=\"120\" height=\"90\""));
    }
}
