/*
 * Exercises IBWrapper, the image-correction wrapper, under Robolectric. Each test starts from a
 * 200 x 160 JPEG in GREEN_BLUE with a RED patch, shrunk to raw and registered at preview size 100.
 * It then sets a correction through an ibhSet call and reads back either a rendered preview
 * through exec or the stored parameters through an ibhGet call. Every call takes a one-element
 * JSONArray keyed by print-image-id and answers through a TestImages.Result, whose last message is
 * read. A missing argument surfaces as JSONException; other failures surface as CAPException named
 * after the call that failed.
 */
package canon.sdk.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import canon.sdk.rendering.CAPException;
import canon.sdk.rendering.FileUtil;
import canon.sdk.rendering.PrintImage;
import canon.sdk.rendering.TestImages;

@RunWith(RobolectricTestRunner.class)
public class IBWrapperTest {

    /** A colour with a red patch (top-left quarter). */
    private static final int GREEN_BLUE = 0xFF3080C0;
    /**
     * The patch colour passed to TestImages.write; tests sample the preview at (10,10) to find it,
     * and at (100,80) for the body colour.
     */
    private static final int RED = 0xFFDC2020;

    private Activity activity;
    private IBWrapper ib;
    private PrintImage image;

    @Before
    public void setUp() throws Exception {
        // A fresh activity per test; its cache dir receives the test JPEGs, and it is the Context
        // given to both IBWrapper and PrintImage.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ib = new IBWrapper(activity);
        image = prepare("photo.jpg", GREEN_BLUE);
        // The 200 x 160 source comes back as a 125 x 100 preview (see the first test), so the 5:4
        // ratio is kept at size 100.
        ib.setImageToIB(image, 100);
    }

    /**
     * Writes a 200 x 160 JPEG of the given colour with a RED patch and wraps it in a PrintImage.
     * shrinkAndSaveAsRaw(1) runs before the wrapper sees it; the caller must still call
     * setImageToIB.
     */
    private PrintImage prepare(String name, int colour) throws Exception {
        final File jpeg = TestImages.write(new File(activity.getCacheDir(), name), Bitmap.CompressFormat.JPEG, 200, 160, colour, RED);
        final PrintImage prepared = new PrintImage(jpeg, activity);
        prepared.shrinkAndSaveAsRaw(1);
        return prepared;
    }

    /**
     * Reads keyValues in pairs after the fixed print-image-id of the current image field. For
     * example, args("processType", 0, "data", 10) gives [{print-image-id: id, processType: 0,
     * data: 10}]. Reassigning image makes later calls address the new image.
     */
    private JSONArray args(Object... keyValues) throws JSONException {
        final JSONObject o = new JSONObject().put("print-image-id", image.identifier);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONArray().put(o);
    }

    /**
     * exec with no extra keys renders every correction set so far; the last message is a data URI
     * that decodes to the preview Bitmap.
     */
    private Bitmap preview() throws Exception {
        final TestImages.Result result = new TestImages.Result();
        ib.exec(args(), result);
        return TestImages.decodeDataUri(result.last.getStrMessage());
    }

    /**
     * Any name other than "redeye" or "art" falls through to the auto image fix getter; the last
     * result's message is parsed as the parameter JSON.
     */
    private JSONObject get(String which) throws Exception {
        final TestImages.Result result = new TestImages.Result();
        if (which.equals("redeye")) {
            ib.ibhGetAutoRedeyeRemovalParam(args(), result);
        } else if (which.equals("art")) {
            ib.ibhGetArtFilterParam(args(), result);
        } else {
            ib.ibhGetAutoImageFixParam(args(), result);
        }
        return new JSONObject(result.last.getMessage());
    }

    /**
     * Channel extractors for ARGB ints as Bitmap.getPixel returns them. For example, r(0xFFDC2020)
     * shifts to 0x...FFDC, and masking leaves 0xDC = 220.
     */
    private static int r(int p) { return (p >> 16) & 0xFF; }
    private static int g(int p) { return (p >> 8) & 0xFF; }
    private static int b(int p) { return p & 0xFF; }

    @Test
    public void previewIsAtTheSetSizeAndSepiaTurnsItBrown() throws Exception {
        final Bitmap before = preview();
        assertEquals(125, before.getWidth());
        assertEquals(100, before.getHeight());
        // Before any correction the body is blue-leaning: GREEN_BLUE carries blue 0xC0 against red
        // 0x30.
        assertTrue(b(before.getPixel(100, 80)) > r(before.getPixel(100, 80)));

        final TestImages.Result result = new TestImages.Result();
        // processType 0 with data 10 applies sepia at level 10; the answer's ret must be OK before
        // the preview is re-rendered.
        ib.ibhSetSepiaTransParam(args("processType", 0, "data", 10), result);
        assertEquals("OK", new JSONObject(result.last.getMessage()).getString("ret"));

        final int p = preview().getPixel(100, 80);
        // Brown here means red above green above blue, with red over blue by more than 30.
        assertTrue("brown: " + Integer.toHexString(p), r(p) > g(p) && g(p) > b(p) && r(p) - b(p) > 30);
    }

    @Test
    public void redEyeRemovalTakesTheRedOutAndIsReportedWithItsHistory() throws Exception {
        ib.ibhSetAutoRedeyeRemovalParam(args("processType", 0, "data", 10), new TestImages.Result());

        // (10,10) lies inside the red patch, so red below 80 shows that removal acted there.
        final int patch = preview().getPixel(10, 10);
        assertTrue("red gone: " + Integer.toHexString(patch), r(patch) < 80);
        JSONObject got = get("redeye");
        assertEquals(10, got.getInt("level"));
        assertEquals("true", got.getString("IsFuncOn"));
        // One step applied: IsBackOK is true and IsForwardOK is false, so there is something to
        // step back from but nothing ahead.
        assertEquals("true", got.getString("IsBackOK"));
        assertEquals("false", got.getString("IsForwardOK"));

        // processType 1 steps back in the history: level drops to 0, the function reads as off, a
        // forward step becomes available and the patch turns red again.
        ib.ibhSetAutoRedeyeRemovalParam(args("processType", 1, "data", 0), new TestImages.Result());

        got = get("redeye");
        assertEquals(0, got.getInt("level"));
        assertEquals("false", got.getString("IsFuncOn"));
        assertEquals("true", got.getString("IsForwardOK"));
        assertTrue(r(preview().getPixel(10, 10)) > 180);
    }

    @Test
    public void artFilterMonochromeGivesGreyAndIsReported() throws Exception {
        // Art filter 1 makes the body grey (channels within 5 of each other) and is reported back
        // as filterNo 1.
        ib.ibhSetArtFilterParam(args("processType", 0, "data", 1), new TestImages.Result());

        final int p = preview().getPixel(100, 80);
        assertTrue(Math.abs(r(p) - b(p)) < 6 && Math.abs(r(p) - g(p)) < 6);
        final JSONObject got = get("art");
        assertEquals(1, got.getInt("filterNo"));
        assertEquals("true", got.getString("IsFuncOn"));
    }

    @Test
    public void autoImageFixStretchesAFlatImageAndIsReported() throws Exception {
        // A flat 0x707070 body, still with the RED patch, replaces the setUp image; args() now
        // carries its id.
        image = prepare("flat.jpg", 0xFF707070);
        ib.setImageToIB(image, 100);
        // Red-eye is on and exposure/white balance off; green above 200 on a mid-grey body then
        // shows the fix lifted it.
        ib.ibhSetAutoImageFixParam(args("processType", 0, "autoRedEyeFlag", true, "expWBFlag", false, "crFlag", false, "sceneManualSetting", 0), new TestImages.Result());

        final Bitmap fixed = preview();
        assertTrue(g(fixed.getPixel(100, 80)) > 200);
        assertTrue(r(fixed.getPixel(10, 10)) < 80);
        // "fix" is not a special name; it simply reaches the auto image fix getter, whose flags
        // come back as strings.
        final JSONObject got = get("fix");
        assertEquals("true", got.getString("autoRedEyeFlag"));
        assertEquals("false", got.getString("expWBFlag"));
        assertEquals("true", got.getString("IsFuncOn"));
    }

    @Test
    public void execFinalWritesTheFullSizeCorrectedBmp() throws Exception {
        ib.ibhSetSepiaTransParam(args("processType", 0, "data", 10), new TestImages.Result());

        // execFinal works at full size and writes identifier.bmp into FileUtil.getImageFilesDir,
        // not into the preview data URI.
        ib.execFinal(image.identifier);

        final File bmp = new File(FileUtil.getImageFilesDir(activity), image.identifier + ".bmp");
        final Bitmap result = BitmapFactory.decodeFile(bmp.getPath());
        assertEquals(200, result.getWidth());
        assertEquals(160, result.getHeight());
        // (150,120) is outside the patch at full size, where sepia must leave red above green
        // above blue.
        final int p = result.getPixel(150, 120);
        assertTrue(r(p) > g(p) && g(p) > b(p));
    }

    @Test
    public void missingOrWrongArgumentsGetTheCodesErrors() throws Exception {
        try {
            // Without data, reading the arguments throws JSONException.
            ib.ibhSetSepiaTransParam(args("processType", 0), new TestImages.Result());
            fail("no JSONException");
        } catch (JSONException expected) {
        }
        try {
            // Level 10 is accepted elsewhere, but 11 is refused with the call's name in the
            // message.
            ib.ibhSetSepiaTransParam(args("processType", 0, "data", 11), new TestImages.Result());
            fail("no CAPException");
        } catch (CAPException e) {
            assertEquals("ibhSetSepiaTransParam failed", e.getMessage());
        }
        try {
            ib.ibhSetArtFilterParam(args("processType", 2, "data", 1), new TestImages.Result());
            fail("no CAPException");
        } catch (CAPException e) {
            assertEquals("ibhSetArtFilterParam failed", e.getMessage());
        }
        try {
            // An id never registered makes exec fail inside jIbhExecNormal.
            ib.exec(new JSONArray().put(new JSONObject().put("print-image-id", "unknown")), new TestImages.Result());
            fail("no CAPException");
        } catch (CAPException e) {
            assertEquals("jIbhExecNormal failed", e.getMessage());
        }
    }

    @Test
    public void aCallInterruptedWhileWaitingForThePermitLeavesTheOnePermit() throws Exception {
        // With the interrupt flag already set, waiting for IBWrapper.semaphore throws at once. The
        // check below shows that the failed wait neither consumed the single permit nor added one.
        Thread.currentThread().interrupt();
        try {
            ib.ibhSetSepiaTransParam(args("processType", 0, "data", 10), new TestImages.Result());
            fail("not interrupted");
        } catch (InterruptedException expected) {
        }
        assertEquals(1, IBWrapper.semaphore.availablePermits());
    }

    @Test
    public void freeIBAllMemoryDropsEverySession() throws Exception {
        final PrintImage second = prepare("second.jpg", GREEN_BLUE);
        // A second session beside the first; freeIBAllMemory must drop both, so each execFinal
        // afterwards fails.
        ib.setImageToIB(second, 100);

        ib.freeIBAllMemory();

        for (PrintImage each : new PrintImage[]{image, second}) {
            try {
                ib.execFinal(each.identifier);
                fail("session of " + each.identifier + " still there");
            } catch (CAPException e) {
                assertEquals("jIbhExecFinal failed", e.getMessage());
            }
        }
    }
}
