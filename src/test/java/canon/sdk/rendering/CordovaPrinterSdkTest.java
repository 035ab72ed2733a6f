/*
 * Runs the plugin actions that need no discovered printer, with a fresh PluginCalls for each test.
 * Synchronous actions go through call. termSDK and getPrinterStatus answer on their callback, so
 * they are sent and then awaited. The clean-up test seeds the image and renderer directories
 * through FileUtil and polls until the files disappear.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The actions that need no printer: SDK start, language, version, fixed answers, clean-up. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterSdkTest {

    @Test
    public void initSdkVersionAndLanguage() throws Exception {
        PluginCalls plugin = new PluginCalls();
        assertEquals("true", plugin.call("initSDK", "{\"inputImageLimitValue\":1000000}").getString("result"));

        JSONObject version = plugin.call("getVersion", "{}");
        assertEquals("true", version.getString("result"));
        assertEquals("2.8.0", version.getString("version"));

        assertEquals("true", plugin.call("setLanguage", "{\"lang\":\"fr_FR\"}").getString("result"));
        // An empty lang is accepted, while an unknown one or a missing lang key is refused with
        // code 2002.
        assertEquals("true", plugin.call("setLanguage", "{\"lang\":\"\"}").getString("result"));
        JSONObject unknown = plugin.call("setLanguage", "{\"lang\":\"xx_XX\"}");
        assertEquals("false", unknown.getString("result"));
        assertEquals("2002", unknown.getString("code"));
        assertEquals("2002", plugin.call("setLanguage", "{}").getString("code"));
    }

    @Test
    public void fixedAnswers() throws Exception {
        PluginCalls plugin = new PluginCalls();
        for (String action : new String[] {"termSDK", "getPrinterStatus"}) {
            // The first callback result must carry ERROR status, compared by ordinal because
            // getStatus returns an int, and a JSON message.
            List<PluginResult> results = plugin.await(plugin.send(action, "{}"), 1, 20000);
            assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
            JSONObject error = new JSONObject(results.get(0).getMessage());
            assertEquals("false", error.getString("result"));
            assertEquals("2021", error.getString("code"));
        }
        // Compared as a whole string, so any extra field in the answer fails the test.
        assertEquals("{\"result\":\"true\"}", plugin.call("getConflictList", "{}").toString());
        JSONObject preview = plugin.call("executePreview", "{}");
        assertEquals("true", preview.getString("result"));
        // With no job created, the preview succeeds with an empty previewImage.
        assertEquals("", preview.getString("previewImage"));
    }

    @Test
    public void cleanUpGarbageKeepsTheNewestImagesAndEmptiesTheRendererDir() throws Exception {
        PluginCalls plugin = new PluginCalls();
        File images = FileUtil.getImageFilesDir(plugin.activity());
        File older = new File(images, "00000000-0000-0000-0000-000000000001.png");
        File newer = new File(images, "00000000-0000-0000-0000-000000000002.png");
        assertTrue(older.createNewFile());
        assertTrue(newer.createNewFile());
        // One minute older than newer, so their order by modification time is unambiguous.
        assertTrue(older.setLastModified(newer.lastModified() - 60000));
        File renderer = FileUtil.getRendererDir(plugin.activity());
        assertTrue(renderer.mkdirs());
        File page = new File(renderer, "page.bmp");
        assertTrue(page.createNewFile());

        assertEquals("true", plugin.call("cleanUpGarbage", "{\"cleanUpMode\":1}").getString("result"));
        // Deletion may finish after the call returns, so the files are polled for up to 10000 ms
        // before the asserts.
        long end = System.currentTimeMillis() + 10000;
        while ((older.exists() || page.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(older.exists());
        assertFalse(page.exists());
        assertTrue(newer.exists());
    }
}
