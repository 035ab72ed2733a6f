package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.printer.EmulatedPrinter;
import stubs.printer.PrinterStandIn;

/** Discovery through the plugin: each printer once, then completion, for the time asked. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterDiscoveryTest {

    private static PrinterStandIn standIn;

    @BeforeClass
    public static void startPrinters() throws Exception {
        standIn = PrinterStandIn.startOnFreeAddress(Files.createTempDirectory("pages").toFile());
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        standIn.stop();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    @Test
    public void discoveryReportsEachPrinterOnceThenCompletes() throws Exception {
        PluginCalls plugin = new PluginCalls();
        assertEquals("true", plugin.call("initSDK", "{}").getString("result"));

        long start = System.currentTimeMillis();
        List<JSONObject> results = plugin.awaitJson(plugin.send("startDiscovery", "{\"time\":\"2000\"}"),
                "isComplete", "true", 20000);
        assertNotNull(results);
        long elapsed = System.currentTimeMillis() - start;

        Set<String> addresses = new HashSet<>();
        // The last result is the completion, so it is left out; add returning false catches a
        // printer reported twice.
        for (JSONObject r : results.subList(0, results.size() - 1)) {
            assertEquals("false", r.getString("isComplete"));
            assertEquals(true, addresses.add(r.getString("ipAddress")));
        }
        Set<String> expected = new HashSet<>();
        for (EmulatedPrinter p : standIn.printers()) {
            expected.add(p.address);
        }
        assertEquals(expected, addresses);
        // With time "2000", completion must not arrive before two seconds have passed since
        // startDiscovery was sent.
        assertEquals(true, elapsed >= 2000);
    }
}
