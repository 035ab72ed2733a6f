package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrintImageTest {

    private static final int ORANGE = 0xFFE08020;
    private static final int BLUE = 0xFF2040C0;

    private Context context;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = FileUtil.getImageFilesDir(context);
    }

    @Test
    public void jpegIsShrunkToTheRawWithinThePixelBudget() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "photo.jpg"), Bitmap.CompressFormat.JPEG, 400, 300, ORANGE, BLUE);

        final PrintImage image = new PrintImage(jpeg, context);
        assertEquals(PrintImage.ImageType.JPEG, image.imageType);
        assertTrue(image.identifier.matches("[0-9a-f-]{36}"));

        image.shrinkAndSaveAsRaw(60000);

        final Pair<Integer, Integer> size = image.getSize();
        assertTrue(size.first * size.second <= 60000);
        assertEquals(282, (int) size.first);
        assertEquals(212, (int) size.second);
        final File raw = new File(dir, image.identifier + "_orig.tmp");
        assertEquals(size.first * size.second * 3L, raw.length());
    }

    @Test
    public void pngIsKeptAsPngWithItsThumbnail() throws Exception {
        final File png = TestImages.write(new File(context.getCacheDir(), "drawing.png"), Bitmap.CompressFormat.PNG, 300, 200, ORANGE, BLUE);

        final PrintImage image = new PrintImage(png, context);
        assertEquals(PrintImage.ImageType.PNG, image.imageType);
        assertTrue(image.identifier.startsWith("asis_"));

        final String uri = image.createImageToPNG(50, context);

        assertTrue(uri.startsWith("data:image/png;base64,"));
        final Bitmap thumbnail = TestImages.decodeDataUri(uri);
        assertEquals(75, thumbnail.getWidth());
        assertEquals(50, thumbnail.getHeight());
        final Bitmap copy = BitmapFactory.decodeFile(new File(dir, image.identifier + "_orig.png").getPath());
        assertEquals(300, copy.getWidth());
        assertEquals(200, copy.getHeight());
        assertEquals(BLUE, copy.getPixel(10, 10));
        assertEquals(new Pair<>(300, 200), image.getSize());
    }

    @Test
    public void thumbnailsHaveTheStatedSize() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "photo.jpg"), Bitmap.CompressFormat.JPEG, 400, 300, ORANGE, BLUE);
        final PrintImage image = new PrintImage(jpeg, context);

        final Bitmap fromUri = TestImages.decodeDataUri(image.thumbnailDataURI(100));
        assertEquals(133, fromUri.getWidth());
        assertEquals(100, fromUri.getHeight());

        final String out = new File(dir, image.identifier + "_thubmnail.jpg").getPath();
        final Bitmap plain = TestImages.decodeDataUri(image.createThumbnailJpeg(jpeg.getPath(), out, 60, 90, 0));
        assertEquals(80, plain.getWidth());
        assertEquals(60, plain.getHeight());

        final Bitmap square = TestImages.decodeDataUri(image.createThumbnailJpeg(jpeg.getPath(), out, 60, 90, 1));
        assertEquals(60, square.getWidth());
        assertEquals(60, square.getHeight());
    }

    @Test
    public void imageBelowTheEngineMinimumIsRefused() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "tiny.jpg"), Bitmap.CompressFormat.JPEG, 40, 30, ORANGE, BLUE);
        final PrintImage image = new PrintImage(jpeg, context);

        try {
            image.shrinkAndSaveAsRaw(100);
            throw new AssertionError("no CAPException");
        } catch (CAPException e) {
            assertTrue(e.getMessage().contains("IMAGESIZE_MIN"));
        }
        assertFalse(new File(dir, image.identifier + "_orig.tmp").exists());
    }
}
