/*
 * Renders one SVG page through SVGRendererClientExt1.rendering and checks the file the callback
 * names: its format, directory, size and colours at chosen points. When the renderer works in
 * bands, it also checks that rows land in place. The static helpers page, await, into and
 * assertPage are shared with SVGRendererClientTest. The cancel flag and the input threshold are
 * static in SVGRenderer, so setUp and tearDown reset them around every test.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * One SVG page through SVGRendererClientExt1.rendering, as CGAPJobHandler asks for it: the
 * renderer draws it through the WebView (its stand-in draws with JSVG) and the delegate writes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGRendererClientExt1Test {

    /** Top half red left and blue right, bottom half green: a 400 x 200 page drawn in units of 200 x 100. */
    static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"200\" viewBox=\"0 0 200 100\">"
            + "<rect x=\"0\" y=\"0\" width=\"100\" height=\"50\" fill=\"#ff0000\"/>"
            + "<rect x=\"100\" y=\"0\" width=\"100\" height=\"50\" fill=\"#0000ff\"/>"
            + "<rect x=\"0\" y=\"50\" width=\"200\" height=\"50\" fill=\"#00ff00\"/>"
            + "</svg>";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A cancel left set by another test would otherwise end this job at once.
        SVGRenderer.setCancelRendering(false);
    }

    @After
    public void tearDown() {
        SVGRenderer.setCancelRendering(false);
        // Undoes the 400 x 60 threshold that the band test sets.
        SVGRenderer.setRenderingInputThresholdPixels(0);
    }

    static JSONObject page(String svg, String type) throws Exception {
        // paperWidth and paperHeight of 400 x 200 match the SVG's width and height, and assertPage
        // expects that size in pixels; type picks the output format, "bmp" or "jpeg" in these
        // tests.
        return new JSONObject().put("id", "Print Data test").put("original", svg)
                .put("paperWidth", 400.0).put("paperHeight", 200.0)
                .put("scaleType", 0).put("rotateType", 0).put("type", type);
    }

    /** Runs the main looper until the callback has answered; returns "ok:path" or "ng:message". */
    static String await(AtomicReference<String> result) throws InterruptedException {
        // Gives up after 30 seconds and returns null; a caller's startsWith on null then throws,
        // and assertEquals fails.
        final long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Under Robolectric this thread has to idle the main looper itself for posted work to
            // run; the 5 ms sleep leaves time to the renderer's other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    static SVGRendererCallback into(final AtomicReference<String> result) {
        return new SVGRendererCallback() {
            @Override
            public void onSuccess(String path) {
                // The "ok:" and "ng:" prefixes let one string carry both outcomes; callers strip
                // three characters to get the path.
                result.set("ok:" + path);
            }

            @Override
            public void onFailure(String message) {
                result.set("ng:" + message);
            }
        };
    }

    static void assertPage(File file) {
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(file.getPath(), bitmap);
        assertEquals(400, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // The viewBox is scaled by 2, so the red rectangle covers x 0-199 and y 0-99 in pixels.
        // (100, 50) is its middle and (300, 50) the middle of the blue one. (200, 150) and (5,
        // 195) sit in the green lower half, the latter near its corner.
        assertColor(Color.RED, bitmap.getPixel(100, 50));
        assertColor(Color.BLUE, bitmap.getPixel(300, 50));
        assertColor(Color.GREEN, bitmap.getPixel(200, 150));
        assertColor(Color.GREEN, bitmap.getPixel(5, 195));
    }

    static void assertColor(int expected, int actual) {
        // Each RGB channel may differ by up to 23, which leaves room for JPEG compression; alpha
        // is not compared.
        final boolean near = Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
        // On failure the message shows both colours in hex, for example ffff0000 != ff00ff00.
        assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual), near);
    }

    private String render(JSONObject page) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        new SVGRendererClientExt1().rendering(page, into(result), activity);
        return await(result);
    }

    @Test
    public void rendersBmpInBandsAtTheAskedSize() throws Exception {
        // 400 x 60 pixels a pass: four bands, the last one shorter.
        SVGRenderer.setRenderingInputThresholdPixels(400 * 60);
        // A threshold of 24,000 pixels gives 60 rows of 400 a pass: bands over rows 0-59, 60-119,
        // 120-179 and 180-199.
        final String result = render(page(PAGE, "bmp"));
        assertTrue(result, result.startsWith("ok:"));
        final File file = new File(result.substring(3));
        assertTrue(file.getName().endsWith(".bmp"));
        // Output goes to the renderer directory, the one SVGRendererClient.cleanUp empties in
        // SVGRendererClientTest.
        assertEquals(FileUtil.getRendererDir(activity), file.getParentFile());
        assertPage(file);
        // The red/green edge at row 100 lies inside the second band: rows sit where they belong.
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Row 99 is the last red row and row 100 the first green one, both in the band of rows
        // 60-119, so a band drawn at the wrong offset shows the wrong colour here.
        assertColor(Color.RED, bitmap.getPixel(100, 99));
        assertColor(Color.GREEN, bitmap.getPixel(100, 100));
    }

    @Test
    public void rendersJpeg() throws Exception {
        final String result = render(page(PAGE, "jpeg"));
        assertTrue(result, result.startsWith("ok:"));
        final File file = new File(result.substring(3));
        assertTrue(file.getName().endsWith(".jpg"));
        assertPage(file);
    }

    @Test
    public void cancelWhileRenderingEndsCancelled() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        new SVGRendererClientExt1().rendering(page(PAGE, "bmp"), into(result), activity);
        // The renderer waits for the UI thread, which this test holds until the cancel.
        Thread.sleep(200);
        // No looper has been idled yet, so the job cannot have finished before the flag is set;
        // await then lets it run on and see the cancel.
        SVGRenderer.setCancelRendering(true);
        assertEquals("ng:Rendering cancelled.", await(result));
        final String[] left = FileUtil.getRendererDir(activity).list();
        // A cancelled job leaves no partial file; null also passes, for a directory that does not
        // exist.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void pageThatCannotRenderFailsAfterRetries() throws Exception {
        // The SVG is cut off inside its first element, so every attempt fails and the renderer
        // reports its retry limit.
        final String result = render(page("<svg xmlns=\"http://www.w3.org/2000/svg\"><rect", "jpeg"));
        assertEquals("ng:Failed to rendering: exceeds retry max.", result);
        final String[] left = FileUtil.getRendererDir(activity).list();
        // As after a cancel, no file is left behind.
        assertFalse(left != null && left.length > 0);
    }
}
