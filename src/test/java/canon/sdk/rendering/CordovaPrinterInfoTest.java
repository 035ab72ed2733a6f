package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.printer.EmulatedPrinter;
import stubs.printer.PrinterStandIn;

/** Stopping a discovery, and what the plugin tells of a found printer: name, MAC, IP, internal info. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterInfoTest {

    /**
     * A well-formed printerId that the tests expect to match no found printer; calls with it
     * answer error codes or an empty object.
     */
    private static final String UNKNOWN = "{\"printerId\":\"0123456789abcdef0123456789abcdef\"}";

    private static PrinterStandIn standIn;

    private PluginCalls plugin;
    private String discovery;
    /**
     * Filled by discover(); JUnit makes a new instance for each test, so each test starts with an
     * empty map.
     */
    private final Map<PrinterStandIn.Kind, String> ids = new HashMap<>();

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

    /** initSDK and a discovery with no time limit, stopped by stopDiscovery once the three printers are found. */
    private void discover() throws Exception {
        plugin = new PluginCalls();
        plugin.call("initSDK", "{}");
        discovery = plugin.send("startDiscovery", "{\"time\":\"0\"}");
        // Asks for three results within twenty seconds; the size check makes sure all three
        // printers came in before the stop.
        assertEquals(3, plugin.await(discovery, 3, 20000).size());
        assertEquals("{\"result\":\"true\"}", plugin.call("stopDiscovery", "{}").toString());
        // After stopDiscovery the same callback id must still deliver its completion result.
        List<JSONObject> found = plugin.awaitJson(discovery, "isComplete", "true", 20000);
        assertNotNull(found);
        for (EmulatedPrinter p : standIn.printers()) {
            for (JSONObject r : found) {
                // optString rather than getString, so a result without ipAddress matches nothing
                // instead of throwing.
                if (p.address.equals(r.optString("ipAddress"))) {
                    ids.put(p.kind, r.getString("printerId"));
                }
            }
        }
    }

    private String id(PrinterStandIn.Kind kind) {
        return "{\"printerId\":\"" + ids.get(kind) + "\"}";
    }

    @Test
    public void stopDiscoveryEndsASearchWithNoTimeLimit() throws Exception {
        discover();
        assertEquals(3, ids.size());
        // Asks for five results but waits only 1.5 seconds; getting back just the four already
        // delivered shows that nothing followed the completion.
        int count = plugin.await(discovery, 5, 1500).size();
        assertEquals(4, count); // three printers, one completion, and no restart after it
    }

    @Test
    public void printerName() throws Exception {
        discover();
        String cs = ids.get(PrinterStandIn.Kind.CS_BJNP);
        // setPrinterName takes the raw id plus the new name, so its JSON is built here rather than
        // through id().
        assertEquals("true", plugin.call("setPrinterName",
                "{\"printerId\":\"" + cs + "\",\"printerName\":\"Office\"}").getString("result"));
        JSONObject name = plugin.call("getPrinterName", id(PrinterStandIn.Kind.CS_BJNP));
        assertEquals("true", name.getString("result"));
        assertEquals("Office", name.getString("printerName"));
        // The LF printer was never renamed, so the name it reports is its model name.
        assertEquals(standIn.printer(PrinterStandIn.Kind.LF).modelName,
                plugin.call("getPrinterName", id(PrinterStandIn.Kind.LF)).getString("printerName"));

        // Setting a name on an unknown id answers code 2002, while reading with an empty id
        // answers 2003 and still carries an empty printerName.
        JSONObject unknownSet = plugin.call("setPrinterName",
                "{\"printerId\":\"0123456789abcdef0123456789abcdef\",\"printerName\":\"x\"}");
        assertEquals("false", unknownSet.getString("result"));
        assertEquals("2002", unknownSet.getString("code"));
        JSONObject emptyGet = plugin.call("getPrinterName", "{\"printerId\":\"\"}");
        assertEquals("false", emptyGet.getString("result"));
        assertEquals("2003", emptyGet.getString("code"));
        assertEquals("", emptyGet.getString("printerName"));
    }

    @Test
    public void macAndIpAddress() throws Exception {
        discover();
        PrinterStandIn.Kind[] kinds = {PrinterStandIn.Kind.CS_BJNP, PrinterStandIn.Kind.LF};
        for (PrinterStandIn.Kind kind : kinds) {
            JSONObject mac = plugin.call("getMacAddress", id(kind));
            assertEquals("true", mac.getString("result"));
            assertEquals(standIn.printer(kind).macAddress, mac.getString("MacAddress"));
        }
        // two getIpAddress calls at once: each is answered on its own callback
        String[] calls = {plugin.send("getIpAddress", id(kinds[0])), plugin.send("getIpAddress", id(kinds[1]))};
        // Each result is awaited on the callback id that its own send returned, so the two answers
        // must not cross.
        for (int i = 0; i < kinds.length; i++) {
            List<PluginResult> results = plugin.await(calls[i], 1, 20000);
            assertEquals(1, results.size());
            JSONObject ip = new JSONObject(results.get(0).getMessage());
            assertEquals("true", ip.getString("result"));
            assertEquals(standIn.printer(kinds[i]).address, ip.getString("IpAddress"));
        }
        // For an unknown id both getters answer 2003 and keep their address field, set to an empty
        // string.
        JSONObject mac = plugin.call("getMacAddress", UNKNOWN);
        assertEquals("2003", mac.getString("code"));
        assertEquals("", mac.getString("MacAddress"));
        JSONObject ip = plugin.call("getIpAddress", UNKNOWN);
        assertEquals("2003", ip.getString("code"));
        assertEquals("", ip.getString("IpAddress"));
    }

    @Test
    public void internalInfoCarriesTheCsPrintersPdrIdAndResultsTheLanguageSet() throws Exception {
        discover();
        // The language set here must come back in the lang field of getCapability.
        plugin.call("setLanguage", "{\"lang\":\"de_DE\"}");
        JSONObject capability = plugin.call("getCapability", id(PrinterStandIn.Kind.CS_BJNP));
        assertEquals("true", capability.getString("result"));
        assertEquals("de_DE", capability.getString("lang")); // the language set
        assertEquals("true", plugin.call("getCapability", id(PrinterStandIn.Kind.LF)).getString("result"));

        // The expected PDR is cut from the CS printer's deviceId: a deviceId holding ";PDR:7;"
        // gives group "7", so internalInfo must read "A" + Build.VERSION.RELEASE + ",7".
        Matcher pdr = Pattern.compile(";PDR:([^;]*);").matcher(standIn.printer(PrinterStandIn.Kind.CS_BJNP).deviceId);
        assertEquals(true, pdr.find());
        JSONObject cs = plugin.call("getInternalInfo", id(PrinterStandIn.Kind.CS_BJNP));
        assertEquals("true", cs.getString("result"));
        assertEquals("A" + Build.VERSION.RELEASE + "," + pdr.group(1), cs.getString("internalInfo"));
        // For the LF printer the part after the comma is expected to be 0.
        assertEquals("A" + Build.VERSION.RELEASE + ",0",
                plugin.call("getInternalInfo", id(PrinterStandIn.Kind.LF)).getString("internalInfo"));
        // An unknown id gives an empty JSON object, with neither result nor code.
        assertEquals("{}", plugin.call("getInternalInfo", UNKNOWN).toString());
    }
}
