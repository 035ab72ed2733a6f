/*
 * Drives the plugin through PluginCalls against the printers PrinterStandIn serves: initSDK, a
 * discovery, getCapability and an image job on the CS_BJNP printer, then executePrint. While that
 * print's callback is still open, executePreview is called synchronously. The test then waits on
 * the print's own callback for its last progress record and checks that the printer holds one page
 * more.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.printer.PrinterStandIn;

/** executePreview while a print runs: the print's own callback still gets its progress to the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CordovaPrinterPreviewTest {

    private static PrinterStandIn standIn;

    @BeforeClass
    public static void startPrinters() throws Exception {
        standIn = PrinterStandIn.startOnFreeAddress(Files.createTempDirectory("pages").toFile());
        // A system property is visible to every later test class in the JVM, so it is set before
        // any discovery and cleared after the class.
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        standIn.stop();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    @Test
    public void previewDuringAPrintLeavesThePrintProgressWithThePrint() throws Exception {
        PluginCalls plugin = new PluginCalls();
        plugin.call("initSDK", "{}");
        String discovery = plugin.send("startDiscovery", "{\"time\":\"0\"}");
        plugin.await(discovery, 3, 20000);
        plugin.call("stopDiscovery", "{}");
        String printerId = null;
        // Only the record whose ipAddress matches the CS_BJNP printer supplies printerId; if none
        // matches it stays null, and later calls send the text null.
        for (JSONObject r : plugin.awaitJson(discovery, "isComplete", "true", 20000)) {
            if (standIn.printer(PrinterStandIn.Kind.CS_BJNP).address.equals(r.optString("ipAddress"))) {
                printerId = r.getString("printerId");
            }
        }
        // The closing brace is left off so calls can append fields: id + "}" gives
        // {"printerId":"<id>"}.
        String id = "{\"printerId\":\"" + printerId + "\"";
        assertEquals("true", plugin.call("getCapability", id + "}").getString("result"));
        File image = TestImages.write(new File(plugin.activity().getCacheDir(), "page.jpg"),
                Bitmap.CompressFormat.JPEG, 64, 48, Color.WHITE, Color.BLUE);
        assertEquals("true", plugin.call("createImgJob", id + ",\"printImage\":\"" + image.getPath()
                + "\",\"applicationId\":1}").getString("result"));

        // Counted before printing so the final check measures only the page this print adds.
        int pages = standIn.printer(PrinterStandIn.Kind.CS_BJNP).pages().size();
        String print = plugin.send("executePrint", "{\"funcname\":\"executePrint\"}");
        // One callback result shows the print has answered before the preview call.
        assertEquals(1, plugin.await(print, 1, 20000).size());
        JSONObject preview = plugin.call("executePreview", "{}");
        assertEquals("true", preview.getString("result"));

        List<JSONObject> progress = plugin.awaitJson(print, "isFinished", "true", 20000);
        assertNotNull(progress);
        assertEquals("3", progress.get(progress.size() - 1).getString("jobStatusId"));
        assertEquals(pages + 1, standIn.printer(PrinterStandIn.Kind.CS_BJNP).pages().size());
    }
}
