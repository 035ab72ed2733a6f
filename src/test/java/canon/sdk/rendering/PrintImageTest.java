/*
 * Checks how PrintImage prepares a picture file for printing: on construction it reads the type
 * and gives an identifier; it shrinks a JPEG into a raw file within a pixel budget, keeps a PNG as
 * a copy, makes thumbnails and data URIs, and refuses images it cannot decode or that are too
 * small. Each test writes its source image with TestImages into the cache directory. It then
 * checks the files PrintImage leaves in the directory from FileUtil.getImageFilesDir. One test
 * reads the static PrintImage.semaphore, whose count every PrintImage in the JVM shares.
 */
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
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrintImageTest {

    /**
     * Both colours are opaque (alpha 0xFF), so a pixel read back from a lossless PNG equals the
     * constant exactly, as the PNG test asserts with BLUE.
     */
    private static final int ORANGE = 0xFFE08020;
    private static final int BLUE = 0xFF2040C0;

    private Context context;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // PrintImage writes its _orig, raw and thumbnail files here; tests build the expected file
        // names in this directory from image.identifier.
        dir = FileUtil.getImageFilesDir(context);
    }

    @Test
    public void jpegIsShrunkToTheRawWithinThePixelBudget() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "photo.jpg"), Bitmap.CompressFormat.JPEG, 400, 300, ORANGE, BLUE);

        final PrintImage image = new PrintImage(jpeg, context);
        assertEquals(PrintImage.ImageType.JPEG, image.imageType);
        // 36 characters of hex digits and hyphens, the length of a UUID in its usual text form;
        // the PNG test expects another form, with an "asis_" prefix.
        assertTrue(image.identifier.matches("[0-9a-f-]{36}"));

        image.shrinkAndSaveAsRaw(60000);

        final Pair<Integer, Integer> size = image.getSize();
        assertTrue(size.first * size.second <= 60000);
        // 400 x 300 is 120,000 pixels, twice the budget, so each side scales by about 0.707: 282 x
        // 212 = 59,784 pixels, under 60,000, keeping the 4:3 shape to within a pixel.
        assertEquals(282, (int) size.first);
        assertEquals(212, (int) size.second);
        final File raw = new File(dir, image.identifier + "_orig.tmp");
        // Three bytes per pixel and no header: 282 x 212 x 3 = 179,352 bytes.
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
        // A 300 x 200 image at a height of 50 keeps its 3:2 shape: 75 x 50.
        assertEquals(75, thumbnail.getWidth());
        assertEquals(50, thumbnail.getHeight());
        final Bitmap copy = BitmapFactory.decodeFile(new File(dir, image.identifier + "_orig.png").getPath());
        assertEquals(300, copy.getWidth());
        assertEquals(200, copy.getHeight());
        // The patch fills the top-left quarter, here 75 x 50 pixels, so (10, 10) lies inside it;
        // the copy is lossless, so the colour matches exactly.
        assertEquals(BLUE, copy.getPixel(10, 10));
        assertEquals(new Pair<>(300, 200), image.getSize());
    }

    @Test
    public void thumbnailsHaveTheStatedSize() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "photo.jpg"), Bitmap.CompressFormat.JPEG, 400, 300, ORANGE, BLUE);
        final PrintImage image = new PrintImage(jpeg, context);

        final Bitmap fromUri = TestImages.decodeDataUri(image.thumbnailDataURI(100));
        // A height of 100 for a 400 x 300 image gives a width of 133.3, which comes out as 133.
        assertEquals(133, fromUri.getWidth());
        assertEquals(100, fromUri.getHeight());

        final String out = new File(dir, image.identifier + "_thubmnail.jpg").getPath();
        final Bitmap plain = TestImages.decodeDataUri(image.createThumbnailJpeg(jpeg.getPath(), out, 60, 90, 0));
        assertEquals(80, plain.getWidth());
        assertEquals(60, plain.getHeight());

        // The same call with a last argument of 1 instead of 0 gives a 60 x 60 square rather than
        // an 80 x 60 thumbnail.
        final Bitmap square = TestImages.decodeDataUri(image.createThumbnailJpeg(jpeg.getPath(), out, 60, 90, 1));
        assertEquals(60, square.getWidth());
        assertEquals(60, square.getHeight());
    }

    @Test
    public void aShrinkInterruptedWhileWaitingForThePermitLeavesTheOnePermit() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "photo.jpg"), Bitmap.CompressFormat.JPEG, 400, 300, ORANGE, BLUE);
        final PrintImage image = new PrintImage(jpeg, context);

        // The interrupt flag is set before the call, so the wait for the permit fails at once; one
        // permit afterwards shows the call neither kept a permit nor gave back one it never took.
        Thread.currentThread().interrupt();
        try {
            image.shrinkAndSaveAsRaw(1);
            throw new AssertionError("not interrupted");
        } catch (InterruptedException expected) {
        }
        // semaphore is static, so the count read here is the one every later PrintImage in this
        // JVM starts from.
        assertEquals(1, PrintImage.semaphore.availablePermits());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the decoder of a device
    public void aJpegThatCannotBeDecodedIsRefusedByLoadBitmap() throws Exception {
        final File whole = TestImages.write(new File(context.getCacheDir(), "whole.jpg"), Bitmap.CompressFormat.JPEG, 400, 300, ORANGE, BLUE);
        // The same file without its quantization tables (DQT segments): its size can be read, its
        // pixels cannot.
        final byte[] bytes = Files.readAllBytes(whole.toPath());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Keeps the two-byte start-of-image marker, then walks the marker segments that follow it.
        out.write(bytes, 0, 2);
        int at = 2;
        // Each segment is 0xFF, a marker byte and a big-endian length that counts its own two
        // bytes but not the marker. The walk stops at the start-of-scan marker 0xDA, whose
        // compressed data carries no such length.
        while (bytes[at + 1] != (byte) 0xDA) {
            // The length field plus the two marker bytes: length bytes 0x00 0x43 give 2 + 67 = 69
            // bytes to copy or skip.
            final int length = 2 + ((bytes[at + 2] & 0xFF) << 8 | (bytes[at + 3] & 0xFF));
            if (bytes[at + 1] != (byte) 0xDB) {
                out.write(bytes, at, length);
            }
            at += length;
        }
        // Copies the scan segment and everything after it unchanged.
        out.write(bytes, at, bytes.length - at);
        final File cut = new File(context.getCacheDir(), "cut.jpg");
        Files.write(cut.toPath(), out.toByteArray());
        final PrintImage image = new PrintImage(cut, context);
        // The header still gives the size, so construction and the type check succeed; the failure
        // has to come when the pixels are decoded.
        assertEquals(PrintImage.ImageType.JPEG, image.imageType);

        try {
            image.loadBitmap("0", "");
            // If no CAPException comes, the message shows what getBitmap holds, so a bitmap
            // produced anyway is visible in the failure.
            throw new AssertionError("no CAPException, bitmap " + image.getBitmap());
        } catch (CAPException expected) {
        }
    }

    @Test
    public void imageBelowTheEngineMinimumIsRefused() throws Exception {
        final File jpeg = TestImages.write(new File(context.getCacheDir(), "tiny.jpg"), Bitmap.CompressFormat.JPEG, 40, 30, ORANGE, BLUE);
        final PrintImage image = new PrintImage(jpeg, context);

        try {
            // A 40 x 30 image, 1,200 pixels; the refusal is recognised by IMAGESIZE_MIN in the
            // message.
            image.shrinkAndSaveAsRaw(100);
            throw new AssertionError("no CAPException");
        } catch (CAPException e) {
            assertTrue(e.getMessage().contains("IMAGESIZE_MIN"));
        }
        // A refused image leaves no raw file behind.
        assertFalse(new File(dir, image.identifier + "_orig.tmp").exists());
    }
}
