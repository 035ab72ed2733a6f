/*
 * Checks the plugin's capability answers, through PluginCalls, for the cs printer on port 9100 and
 * the lf printer of the shared PrinterStandIn. The first test to call ready() runs initSDK,
 * discovery and getCapability for both printers and keeps the plugin, the two printerIds and both
 * capability JSONs in statics. Later tests only put the device back on Wi-Fi, so every test gets
 * the same data whatever the order. Answers carry result "true" or "false", with a code on
 * failure; lists print as JSON arrays, and an unsupported list is an empty string.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.nio.file.Files;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.printer.EmulatedPrinter;
import stubs.printer.PrinterStandIn;

/**
 * What the printers offer, through the plugin: getCapability, getAvailableSettingsList, getRollWidthList,
 * getPrintableAreaForRollFit(2). Expected values are the stand-in's capabilities (EmulatedPrinter.capabilityPrint).
 * One plugin, one discovery and one getCapability per printer serve every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the host runs; its own sandbox, so its own plugin statics
public class CordovaPrinterCapabilityTest {

    /**
     * Set once per sandbox by sharedStandIn; standIn is this class's reference to it.
     */
    private static PrinterStandIn shared;
    private static PrinterStandIn standIn;
    /**
     * Null until the first ready(); cleared after the class, so no plugin outlives it.
     */
    private static PluginCalls plugin;
    private static String csId;
    private static String lfId;
    private static JSONObject csCapability;
    private static JSONObject lfCapability;

    @BeforeClass
    public static void startPrinters() throws Exception {
        standIn = sharedStandIn();
    }

    @AfterClass
    public static void dropPlugin() {
        plugin = null;
    }

    /**
     * One stand-in for every plugin test class of the sandbox, stopped when the JVM exits: the plugin's
     * discovery (a static CGAPSearchPrinter) keeps the broadcast address of its first run.
     */
    static synchronized PrinterStandIn sharedStandIn() throws Exception {
        // Synchronized so two callers cannot both start one. A shutdown hook stops it at JVM exit
        // rather than at class end, because other plugin test classes reuse it.
        if (shared == null) {
            final PrinterStandIn printers = PrinterStandIn.startOnFreeAddress(Files.createTempDirectory("pages").toFile());
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    printers.stop();
                }
            });
            shared = printers;
        }
        // Set on every call, so each class points discovery at the same address even if another
        // class cleared the property.
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, shared.getDiscoveryAddress());
        return shared;
    }

    /** initSDK, discovery, getCapability of the cs (port 9100) and the lf printer: once for the class. */
    private static void ready() throws Exception {
        // Already set up: only the Wi-Fi state that Robolectric resets needs restoring.
        if (plugin != null) {
            onWifi(plugin);
            return;
        }
        plugin = new PluginCalls();
        plugin.call("initSDK", "{}");
        // ids[0] is the cs printer, ids[1] the lf printer.
        String[] ids = discover(plugin, standIn);
        csId = ids[0];
        lfId = ids[1];
        csCapability = plugin.call("getCapability", "{\"printerId\":\"" + csId + "\"}");
        lfCapability = plugin.call("getCapability", "{\"printerId\":\"" + lfId + "\"}");
    }

    /**
     * Robolectric resets the device between tests: puts the plugin's device back on Wi-Fi as the host does
     * (else every Wi-Fi bind waits its 10 s for a network).
     */
    static void onWifi(PluginCalls plugin) {
        Activity activity = plugin.activity();
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs a discovery; returns the printerIds of the cs printer on port 9100 and of the lf printer. */
    static String[] discover(PluginCalls plugin, PrinterStandIn standIn) throws Exception {
        // Discovery runs for 1500 and the test waits up to 20 s for a result with isComplete
        // "true". Results are matched by ipAddress; those of other printers are ignored, and both
        // ids must be found.
        List<JSONObject> found = plugin.awaitJson(plugin.send("startDiscovery", "{\"time\":\"1500\"}"),
                "isComplete", "true", 20000);
        assertNotNull(found);
        String[] ids = new String[2];
        EmulatedPrinter cs = standIn.printer(PrinterStandIn.Kind.CS_9100);
        EmulatedPrinter lf = standIn.printer(PrinterStandIn.Kind.LF);
        for (JSONObject r : found) {
            if (cs.address.equals(r.optString("ipAddress"))) {
                ids[0] = r.getString("printerId");
            } else if (lf.address.equals(r.optString("ipAddress"))) {
                ids[1] = r.getString("printerId");
            }
        }
        assertNotNull(ids[0]);
        assertNotNull(ids[1]);
        return ids;
    }

    private static String id(String printerId) {
        return "{\"printerId\":\"" + printerId + "\"}";
    }

    @Test
    public void getCapabilityOfTheCsPrinterListsItsSettingsAndPrintableAreas() throws Exception {
        ready();
        JSONObject r = csCapability;
        assertEquals("true", r.getString("result"));
        // Lists print as JSON arrays; rollfitList and sharpnessList are empty strings, and
        // SupportInfo reports rollfitList as false.
        assertEquals("[4,5,7]", r.get("sizeList").toString());
        assertEquals("[0,1,2]", r.get("mediaList").toString());
        assertEquals("[1,2]", r.get("duplexList").toString());
        assertEquals("[1,2,3]", r.get("printQualityList").toString());
        assertEquals("[1,2]", r.get("inputbinidList").toString());
        assertEquals("[1]", r.get("marginWideRecommendMediaList").toString());
        assertEquals("", r.getString("rollfitList"));
        assertEquals("", r.getString("sharpnessList"));
        assertFalse(r.has("sharpness"));
        JSONObject support = r.getJSONObject("SupportInfo");
        assertEquals("true", support.getString("duplexList"));
        assertEquals("false", support.getString("rollfitList"));
        assertEquals("true", support.getString("printableArea"));
        assertEquals("false", support.getString("printableArea2"));
        // A4 (21000 x 29700): border margins 300/700/340/340, borderless none, duplex top 500
        JSONObject area = r.getJSONObject("printableArea");
        // Border area of A4: width 21000 - 340 - 340 = 20320, height 29700 - 300 - 700 = 28700.
        assertEquals("{\"width\":20320,\"height\":28700,\"marginTop\":300,\"marginBottom\":700,\"marginLeft\":340,"
                + "\"marginRight\":340}", area.getJSONObject("border").getJSONObject("4").toString());
        // Borderless has no margins, so its width is the full 21000.
        assertEquals(21000, area.getJSONObject("borderless").getJSONObject("4").getInt("width"));
        // Duplex height 29700 - 500 - 700 = 28500.
        assertEquals(28500, area.getJSONObject("duplex").getJSONObject("4").getInt("height"));
        assertEquals(standIn.printer(PrinterStandIn.Kind.CS_9100).modelName, r.getString("printerModelName"));
    }

    @Test
    public void getCapabilityOfTheLfPrinterListsItsSettings() throws Exception {
        ready();
        JSONObject r = lfCapability;
        assertEquals("true", r.getString("result"));
        assertEquals("[4,23,61438]", r.get("sizeList").toString());
        assertEquals("[27,28]", r.get("mediaList").toString());
        assertEquals("[37,38,39]", r.get("inputbinidList").toString());
        assertEquals("[1,2]", r.get("rollfitList").toString());
        assertEquals("[1,2]", r.get("renderingResolutionList").toString());
        assertEquals("", r.getString("duplexList"));
        assertEquals("", r.getString("sharpnessList"));
        JSONObject support = r.getJSONObject("SupportInfo");
        assertEquals("false", support.getString("duplexList"));
        assertEquals("true", support.getString("papersizeCustomWidthList"));
        assertEquals("true", support.getString("printableArea2"));
        // every size of every bin gets its area at 600 dpi; roll fit has no fixed one
        JSONObject cutSheet = r.getJSONObject("printableArea2").getJSONObject("37");
        assertEquals(4724, cutSheet.getJSONObject("border").getJSONObject("4").getInt("width"));
        assertEquals(9685, cutSheet.getJSONObject("border").getJSONObject("23").getInt("width"));
        assertEquals(0, cutSheet.getJSONObject("borderless").getJSONObject("61438").getInt("width"));
        assertEquals(standIn.printer(PrinterStandIn.Kind.LF).modelName, r.getString("printerModelName"));
    }

    @Test
    public void getCapabilityOfAnUnknownOrEmptyPrinterIdAnswers2003() throws Exception {
        ready();
        // An empty id and an unknown id answer alike: result false, code 2003, and an empty
        // sizeList.
        for (String printerId : new String[] {"", "no-such-printer"}) {
            JSONObject r = plugin.call("getCapability", id(printerId));
            assertEquals("false", r.getString("result"));
            assertEquals("2003", r.getString("code"));
            assertEquals("", r.getString("sizeList"));
        }
    }

    @Test
    public void getAvailableSettingsListGivesWhatEachPrinterOffers() throws Exception {
        ready();
        JSONObject cs = plugin.call("getAvailableSettingsList", id(csId));
        assertEquals("true", cs.getString("result"));
        JSONObject list = cs.getJSONObject("availableSettingsList");
        assertEquals("[4,5,7]", list.get("papersize").toString());
        assertEquals("[1,2]", list.get("duplex").toString());
        // Only settings the printer offers appear: the cs list has duplex but no rollfit, and the
        // lf list the reverse.
        assertFalse(list.has("rollfit"));

        list = plugin.call("getAvailableSettingsList", id(lfId)).getJSONObject("availableSettingsList");
        assertEquals("[37,38,39]", list.get("inputbin").toString());
        assertEquals("[1,2]", list.get("rollfit").toString());
        assertFalse(list.has("duplex"));

        JSONObject unknown = plugin.call("getAvailableSettingsList", id("no-such-printer"));
        assertEquals("false", unknown.getString("result"));
        // getAvailableSettingsList answers 2002 for an unknown printer, where getCapability
        // answers 2003.
        assertEquals("2002", unknown.getString("code"));
    }

    @Test
    public void getRollWidthListGivesTheLoadedWidthOfEachLfInputBin() throws Exception {
        ready();
        JSONObject r = plugin.call("getRollWidthList", id(lfId));
        assertEquals("true", r.getString("result"));
        // the stand-in's status: bins 1, 2, 3 (ids 37, 38, 39) hold 61000, 43200, 43200
        assertEquals("{\"37\":{\"width\":61000},\"38\":{\"width\":43200},\"39\":{\"width\":43200}}",
                r.getJSONObject("printableArea").toString());
        // The cs printer has no roll, so it answers false.
        assertEquals("false", plugin.call("getRollWidthList", id(csId)).getString("result"));
    }

    @Test
    public void getRollWidthListWithWifiOffAnswers2003() throws Exception {
        ready();
        WifiManager wifi = (WifiManager) plugin.activity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is re-enabled in finally; onWifi at the next ready() restores the full network
        // state as well.
        wifi.setWifiEnabled(false);
        try {
            JSONObject r = plugin.call("getRollWidthList", id(lfId));
            assertEquals("false", r.getString("result"));
            assertEquals("2003", r.getString("code"));
        } finally {
            wifi.setWifiEnabled(true);
        }
    }

    @Test
    public void getPrintableAreaForRollFitIsNotSupported() throws Exception {
        ready();
        // Waits up to 5 s for one result; getStatus returns an ordinal, hence the comparison with
        // ERROR.ordinal().
        List<PluginResult> results = plugin.await(plugin.send("getPrintableAreaForRollFit", "{}"), 1, 5000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("2021", new JSONObject(results.get(0).getMessage()).getString("code"));
    }

    @Test
    public void getPrintableAreaForRollFit2LaysTheImageOntoTheRoll() throws Exception {
        ready();
        // defaults from getCapability: bin 39 with border (margins 500); 4000 x 6000 px onto a 43200 wide roll
        JSONObject r = plugin.call("getPrintableAreaForRollFit2",
                "{\"printerId\":\"" + lfId + "\",\"width\":\"4000\",\"height\":\"6000\",\"rollWidth\":\"43200\"}");
        assertEquals("true", r.getString("result"));
        JSONObject area = r.getJSONObject("printableArea");
        // customWidth equals the requested roll width of 43200.
        assertEquals(43200, area.getLong("customWidth"));
        // The 4000 x 6000 image keeps its 2:3 ratio on the roll: height = width * 6000 / 4000.
        assertEquals(area.getLong("width") * 6000 / 4000, area.getLong("height"));
        assertEquals(500, area.getLong("marginTop"));
        assertEquals(500, area.getLong("marginLeft"));
        // An unknown printerId yields an empty JSON object, with not even a result key.
        assertEquals(0, plugin.call("getPrintableAreaForRollFit2",
                "{\"printerId\":\"x\",\"width\":\"1\",\"height\":\"1\",\"rollWidth\":\"1\"}").length());
    }
}
