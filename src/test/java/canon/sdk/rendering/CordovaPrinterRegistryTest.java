/*
 * Checks the plugin's registered-printer actions against the three printers PrinterStandIn serves.
 * Each test first runs discoverAndFetch, which fills cs and lf with the printerIds that discovery
 * reported for the CS_BJNP and LF printers. The test then adds, lists, counts, sets defaults or
 * removes printers, checking result, code and fields. The default-printer test also builds a
 * second PluginCalls without initSDK or discovery, so anything it reports must come from what the
 * first object stored.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.printer.EmulatedPrinter;
import stubs.printer.PrinterStandIn;

/** Registered printers: add, list, count, default, remove, and what outlives the plugin object. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterRegistryTest {

    private static PrinterStandIn standIn;

    private PluginCalls plugin;
    /**
     * printerIds of the CS_BJNP and LF printers, filled anew by discoverAndFetch at the start of
     * each test.
     */
    private String cs;
    private String lf;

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

    /**
     * initSDK, a discovery stopped once the three printers are found, and getCapability on the
     * BJNP cs printer and the lf printer (addPrinter needs it).
     */
    private void discoverAndFetch() throws Exception {
        plugin = new PluginCalls();
        plugin.call("initSDK", "{}");
        String discovery = plugin.send("startDiscovery", "{\"time\":\"0\"}");
        // Stopping only after three results means every printer has reported before the final list
        // is read.
        assertEquals(3, plugin.await(discovery, 3, 20000).size());
        plugin.call("stopDiscovery", "{}");
        List<JSONObject> found = plugin.awaitJson(discovery, "isComplete", "true", 20000);
        assertNotNull(found);
        // Keyed by ipAddress, so cs or lf stays null when no record carries that printer's
        // address.
        Map<String, String> ids = new HashMap<>();
        for (JSONObject r : found) {
            ids.put(r.optString("ipAddress"), r.getString("printerId"));
        }
        cs = ids.get(standIn.printer(PrinterStandIn.Kind.CS_BJNP).address);
        lf = ids.get(standIn.printer(PrinterStandIn.Kind.LF).address);
        assertEquals("true", plugin.call("getCapability", id(cs)).getString("result"));
        assertEquals("true", plugin.call("getCapability", id(lf)).getString("result"));
    }

    private static String id(String printerId) {
        // Example: id("ab") gives {"printerId":"ab"}. The id is inserted without escaping, so it
        // must not contain a quote.
        return "{\"printerId\":\"" + printerId + "\"}";
    }

    private static Map<String, String> listed(JSONObject list) throws Exception {
        // Success is asserted before reading printers, so a failed list fails here rather than on
        // a missing array. A printerId listed twice keeps its last model name.
        assertEquals("true", list.getString("result"));
        Map<String, String> models = new HashMap<>();
        JSONArray printers = list.getJSONArray("printers");
        for (int i = 0; i < printers.length(); i++) {
            models.put(printers.getJSONObject(i).getString("printerId"),
                    printers.getJSONObject(i).getString("printerModelName"));
        }
        return models;
    }

    @Test
    public void addPrinterSavesItWithTheNetworkTypesOfTheDiscovery() throws Exception {
        discoverAndFetch();
        JSONObject first = plugin.call("addPrinter", id(cs));
        assertEquals("true", first.getString("result"));
        assertEquals(1, first.getInt("activeNetworkType")); // Wi-Fi, as the host's device
        assertEquals(0, first.getInt("defaultNetworkType")); // nothing bound
        JSONObject second = plugin.call("addPrinter", id(lf));
        assertEquals("true", second.getString("result"));
        assertEquals(65535, second.getInt("activeNetworkType"));

        assertEquals(2, plugin.call("getRegisteredPrinterNumber", "{}").getInt("number"));

        // A well-formed id that no discovery returned is refused with code 2014.
        JSONObject unknown = plugin.call("addPrinter", id("0123456789abcdef0123456789abcdef"));
        assertEquals("false", unknown.getString("result"));
        assertEquals("2014", unknown.getString("code"));
    }

    /**
     * The only test here that selects a default: PrinterManager caches the selected printer in a
     * static field, which outlives the stored preferences that Robolectric resets between tests.
     */
    @Test
    public void defaultPrinterIsARegisteredOneAndOutlivesThePluginObject() throws Exception {
        // a new app process: the stored preferences are fresh, so is the cache (other classes selected theirs)
        ReflectionHelpers.setStaticField(PrinterManager.class, "sSelectedPrinter", null);
        discoverAndFetch();
        // With nothing registered the call still succeeds and reports an empty printerId.
        JSONObject none = plugin.call("getDefaultPrinter", "{}");
        assertEquals("true", none.getString("result"));
        assertEquals("", none.getString("printerId"));
        assertEquals(0, plugin.call("getRegisteredPrinterNumber", "{}").getInt("number"));
        // A printer that was discovered but not registered is refused with code 2006, and so is an
        // empty id.
        JSONObject notAdded = plugin.call("setDefaultPrinter", id(cs));
        assertEquals("false", notAdded.getString("result"));
        assertEquals("2006", notAdded.getString("code"));
        assertEquals("2006", plugin.call("setDefaultPrinter", id("")).getString("code"));

        plugin.call("addPrinter", id(cs));
        plugin.call("addPrinter", id(lf));
        // Because the second printer added is the one chosen, the check after the reload cannot
        // pass merely by taking the first registered one.
        assertEquals("true", plugin.call("setDefaultPrinter", id(lf)).getString("result"));
        assertEquals(lf, plugin.call("getDefaultPrinter", "{}").getString("printerId"));

        Map<String, String> expected = new HashMap<>();
        expected.put(cs, standIn.printer(PrinterStandIn.Kind.CS_BJNP).modelName);
        expected.put(lf, standIn.printer(PrinterStandIn.Kind.LF).modelName);

        // A fresh PluginCalls with no initSDK, discovery or getCapability, so the list, count and
        // default below can only come from what the first object stored.
        plugin = new PluginCalls();
        assertEquals(expected, listed(plugin.call("getRegisteredPrinterList", "{}")));
        assertEquals(2, plugin.call("getRegisteredPrinterNumber", "{}").getInt("number"));
        JSONObject selected = plugin.call("getDefaultPrinter", "{}");
        assertEquals("true", selected.getString("result"));
        assertEquals(lf, selected.getString("printerId"));
        assertEquals(expected.get(lf), selected.getString("printerModelName"));
        // the reloaded printers are the plugin's printers again
        assertEquals("true", plugin.call("setDefaultPrinter", id(cs)).getString("result"));
        assertEquals(cs, plugin.call("getDefaultPrinter", "{}").getString("printerId"));
        // removing the default printer leaves none
        plugin.call("removePrinter", id(cs));
        none = plugin.call("getDefaultPrinter", "{}");
        assertEquals("", none.getString("printerId"));
        assertEquals("", none.getString("printerModelName"));
    }

    @Test
    public void removePrinterDeletesItFromTheRegistry() throws Exception {
        discoverAndFetch();
        plugin.call("addPrinter", id(cs));
        plugin.call("addPrinter", id(lf));

        // Removing cs must leave lf alone: the count drops to 1 and the list keeps lf with its
        // model name.
        assertEquals("true", plugin.call("removePrinter", id(cs)).getString("result"));
        assertEquals(1, plugin.call("getRegisteredPrinterNumber", "{}").getInt("number"));
        Map<String, String> left = listed(plugin.call("getRegisteredPrinterList", "{}"));
        assertEquals(1, left.size());
        assertEquals(standIn.printer(PrinterStandIn.Kind.LF).modelName, left.get(lf));

        // A second removal of the same printer fails with 2015, and a call without a printerId
        // fails with 2002.
        JSONObject again = plugin.call("removePrinter", id(cs));
        assertEquals("false", again.getString("result"));
        assertEquals("2015", again.getString("code"));
        assertEquals("2002", plugin.call("removePrinter", "{}").getString("code"));
    }
}
