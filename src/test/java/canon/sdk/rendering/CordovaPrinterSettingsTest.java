/*
 * All tests share one static plugin. The first test to call ready() builds it, and every later
 * test reuses it with whatever settings the previous tests stored. Tests that read values
 * therefore set them first, and a test that leaves settings refused puts valid ones back at its
 * end. Request bodies come from settings(), which sends every key in KEYS. csImg and lf place a
 * valid base set for each printer in front of a test's own pairs.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.printer.PrinterStandIn;

/**
 * The current image and document settings of a cs and an lf printer, through the plugin: set, read back,
 * check, back to the defaults, and the argument mistakes. Allowed values are the stand-in's capabilities.
 * One plugin, one discovery and one getCapability per printer serve every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the host runs; its own sandbox, so its own plugin statics
public class CordovaPrinterSettingsTest {

    /**
     * Every settings field a request carries. settings() puts each one, so a key a test does not
     * give is sent as "" rather than left out.
     */
    private static final String[] KEYS = {"size", "media", "copies", "borderless", "colorMode", "printQuality",
            "inputbinid", "papergap", "loadmedia", "multiTrayType", "multiTrayObjPos", "printPurpose",
            "printcolormodeIntent", "paperOrient", "rollfit", "paperSave", "grayscaleThroughMode", "rotate",
            "fitPage", "renderingResolution", "papersizeCustomWidth", "papersizeCustomHeight", "imageCorrection",
            "sharpness", "printScaling", "borderlessExtension", "duplex"};

    private static PrinterStandIn standIn;
    private static PluginCalls plugin;
    private static String csId;
    private static String lfId;

    @BeforeClass
    public static void startPrinters() throws Exception {
        // The PrinterStandIn comes from CordovaPrinterCapabilityTest and is not stopped here; this
        // class only drops its plugin.
        standIn = CordovaPrinterCapabilityTest.sharedStandIn();
    }

    @AfterClass
    public static void dropPlugin() {
        // Releases the shared plugin; with the field null, the next ready() would run the full
        // setup again.
        plugin = null;
    }

    private static void ready() throws Exception {
        // Later calls keep the plugin and its stored settings, and only reapply
        // CordovaPrinterCapabilityTest.onWifi to it.
        if (plugin != null) {
            CordovaPrinterCapabilityTest.onWifi(plugin);
            return;
        }
        plugin = new PluginCalls();
        plugin.call("initSDK", "{}");
        // discover returns the cs printerId first and the lf printerId second.
        String[] ids = CordovaPrinterCapabilityTest.discover(plugin, standIn);
        csId = ids[0];
        lfId = ids[1];
        assertEquals("true", plugin.call("getCapability", id(csId)).getString("result"));
        assertEquals("true", plugin.call("getCapability", id(lfId)).getString("result"));
    }

    private static String id(String printerId) {
        return "{\"printerId\":\"" + printerId + "\"}";
    }

    /** Every settings key, "" unless given as key, value pairs. */
    private static String settings(String printerId, String... pairs) throws Exception {
        JSONObject json = new JSONObject();
        json.put("printerId", printerId);
        for (String key : KEYS) {
            json.put(key, "");
        }
        // Pairs are put after the empty defaults, and later pairs over earlier ones, so
        // settings("p", "size", "4") sends printerId p, size "4" and "" for every other key. An
        // odd number of arguments makes pairs[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    private static String csImg(String... more) throws Exception {
        String[] pairs = {"size", "7", "media", "1", "copies", "3", "borderless", "1", "colorMode", "2",
            "printQuality", "1", "inputbinid", "2"};
        // more is copied after the base pairs, so its keys win in settings(). For example,
        // csImg("colorMode", "") sends colorMode "" together with the other six base values.
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return settings(csId, all);
    }

    private static String lf(String... more) throws Exception {
        // Built the same way as csImg but for lfId, with a base that also sets paperOrient and
        // renderingResolution.
        String[] pairs = {"size", "4", "media", "27", "copies", "2", "borderless", "1", "colorMode", "2",
            "printQuality", "1", "inputbinid", "39", "paperOrient", "1", "renderingResolution", "2"};
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return settings(lfId, all);
    }

    @Test
    public void csImageSettingsAreSetReadBackAndChecked() throws Exception {
        ready();
        // colorMode sent empty must read back as the string "", while the given fields read back
        // as numbers.
        assertEquals("true", plugin.call("setCurrentImgSettings", csImg("colorMode", "")).getString("result"));
        JSONObject r = plugin.call("getCurrentImgSettings", id(csId));
        assertEquals("true", r.getString("result"));
        assertEquals(7, r.getInt("size"));
        assertEquals(1, r.getInt("media"));
        assertEquals(3, r.getInt("copies"));
        assertEquals(1, r.getInt("borderless"));
        assertEquals("", r.getString("colorMode"));
        assertEquals(2, r.getInt("inputbinid"));
        assertEquals("", r.getString("duplex"));
        assertEquals("", r.getString("papergap"));
        assertEquals("", r.getString("printcolormodeIntent"));
        assertEquals("true", plugin.call("checkImgSettings", id(csId)).getString("result"));
    }

    @Test
    public void csImageSettingsTheCsPrinterDoesNotOfferAnswer2007AndKeepTheOldOnes() throws Exception {
        ready();
        // A valid set comes first, so the values the refused call must leave in place are known.
        plugin.call("setCurrentImgSettings", csImg());
        JSONObject r = plugin.call("setCurrentImgSettings", csImg("size", "5", "printQuality", "4"));
        assertEquals("false", r.getString("result"));
        assertEquals("2007", r.getString("code"));
        r = plugin.call("getCurrentImgSettings", id(csId));
        assertEquals(7, r.getInt("size"));
        assertEquals(1, r.getInt("printQuality"));
    }

    @Test
    public void imageSettingsWithCopiesOutOfRangeOrAnUnknownPrinterAnswer2002() throws Exception {
        ready();
        // Each of these copies values is refused with 2002; the assert message names the failing
        // value.
        for (String copies : new String[] {"101", "", "two"}) {
            JSONObject r = plugin.call("setCurrentImgSettings", csImg("copies", copies));
            assertEquals(copies, "2002", r.getString("code"));
        }
        // 0 copies is an argument error too
        assertEquals("false", plugin.call("setCurrentImgSettings", csImg("copies", "0")).getString("result"));
        // An empty printerId is refused with 2002 as well.
        assertEquals("2002", plugin.call("setCurrentImgSettings", settings("", "size", "4", "media", "1",
                "copies", "1")).getString("code"));
    }

    @Test
    public void csDocumentSettingsAreSetReadBackAndChecked() throws Exception {
        ready();
        JSONObject r = plugin.call("setCurrentDocSettings", settings(csId, "size", "4", "media", "1", "copies", "2",
                "duplex", "2", "colorMode", "2", "printQuality", "3", "inputbinid", "1"));
        assertEquals("true", r.getString("result"));
        r = plugin.call("getCurrentDocSettings", id(csId));
        assertEquals(4, r.getInt("size"));
        assertEquals(2, r.getInt("duplex"));
        assertEquals(3, r.getInt("printQuality"));
        assertEquals(2, r.getInt("copies"));
        assertEquals("", r.getString("borderless"));
        assertEquals(2, r.getInt("colorMode"));
        assertEquals("true", plugin.call("checkDocSettings", id(csId)).getString("result"));

        r = plugin.call("setCurrentDocSettings", settings(csId, "size", "4", "media", "1", "copies", ""));
        assertEquals("2002", r.getString("code"));
    }

    @Test
    public void settingsGoBackToThePrintersDefaults() throws Exception {
        ready();
        plugin.call("setCurrentImgSettings", csImg());
        plugin.call("setCurrentDocSettings", settings(csId, "size", "7", "media", "1", "copies", "5"));
        // The resets replace what the two set calls above stored, so the reads below show defaults
        // rather than size 7 or copies 5.
        assertEquals("true", plugin.call("setCurrentImgSettings2Default", id(csId)).getString("result"));
        assertEquals("true", plugin.call("setCurrentDocSettings2Default", id(csId)).getString("result"));
        JSONObject img = plugin.call("getCurrentImgSettings", id(csId));
        JSONObject doc = plugin.call("getCurrentDocSettings", id(csId));
        for (JSONObject r : new JSONObject[] {img, doc}) {
            assertEquals(4, r.getInt("size"));
            assertEquals(1, r.getInt("copies"));
        }
        assertEquals(1, doc.getInt("duplex"));

        // After the lf reset, inputbinid stays 39 while size 23 and copies 9 fall back to 4 and 1.
        plugin.call("setCurrentImgSettings", lf("size", "23", "copies", "9"));
        assertEquals("true", plugin.call("setCurrentImgSettings2Default", id(lfId)).getString("result"));
        JSONObject lf = plugin.call("getCurrentImgSettings", id(lfId));
        assertEquals(4, lf.getInt("size"));
        assertEquals(1, lf.getInt("copies"));
        assertEquals(39, lf.getInt("inputbinid"));

        // A printer that was never discovered is refused here with 2006, where the get calls below
        // answer 2003.
        assertEquals("2006", plugin.call("setCurrentDocSettings2Default", id("no-such-printer")).getString("code"));
    }

    @Test
    public void anUnknownPrinterHasNoSettings() throws Exception {
        ready();
        JSONObject r = plugin.call("getCurrentImgSettings", id("no-such-printer"));
        assertEquals("false", r.getString("result"));
        assertEquals("2003", r.getString("code"));
        assertEquals("", r.getString("size"));
        assertEquals("2003", plugin.call("getCurrentDocSettings", id("")).getString("code"));
        // For an unknown printer, checkImgSettings answers an object with no fields at all.
        assertEquals(0, plugin.call("checkImgSettings", id("no-such-printer")).length());
    }

    @Test
    public void lfSettingsAreReadBackWithUnsetCustomSizesEmpty() throws Exception {
        ready();
        assertEquals("true", plugin.call("setCurrentImgSettings", lf()).getString("result"));
        JSONObject r = plugin.call("getCurrentImgSettings", id(lfId));
        assertEquals(27, r.getInt("media"));
        assertEquals(39, r.getInt("inputbinid"));
        assertEquals(1, r.getInt("paperOrient"));
        assertEquals(2, r.getInt("renderingResolution"));
        // Custom sizes that were not set read back as "", not as a number.
        assertEquals("", r.getString("papersizeCustomWidth"));
        assertEquals("", r.getString("papersizeCustomHeight"));
        assertEquals("true", plugin.call("checkImgSettings", id(lfId)).getString("result"));

        // Setting only the width leaves the height empty, and the check still passes.
        assertEquals("true", plugin.call("setCurrentDocSettings", lf("papersizeCustomWidth", "20000"))
                .getString("result"));
        r = plugin.call("getCurrentDocSettings", id(lfId));
        assertEquals(20000, r.getInt("papersizeCustomWidth"));
        assertEquals("", r.getString("papersizeCustomHeight"));
        assertEquals("", r.getString("borderless"));
        assertEquals("true", plugin.call("checkDocSettings", id(lfId)).getString("result"));
    }

    @Test
    public void lfImageSettingsWithoutBorderlessLayOutWithTheBorderTheyKeep() throws Exception {
        ready();
        // Both roll-fit calls send the same request, so their answers can be compared as whole
        // strings.
        String rollFit = "{\"printerId\":\"" + lfId + "\",\"width\":\"4000\",\"height\":\"6000\",\"rollWidth\":\"43200\"}";
        plugin.call("setCurrentImgSettings", lf());
        JSONObject withBorder = plugin.call("getPrintableAreaForRollFit2", rollFit);
        // Sending borderless as "" leaves the stored value 1 in place, so the printable area must
        // not change.
        assertEquals("true", plugin.call("setCurrentImgSettings", lf("borderless", "")).getString("result"));
        assertEquals(1, plugin.call("getCurrentImgSettings", id(lfId)).getInt("borderless"));
        assertEquals(withBorder.toString(), plugin.call("getPrintableAreaForRollFit2", rollFit).toString());
    }

    @Test
    public void lfImageSettingsWithAnInputBinThePrinterLacksAnswer2002() throws Exception {
        ready();
        String rollFit = "{\"printerId\":\"" + lfId + "\",\"width\":\"4000\",\"height\":\"6000\",\"rollWidth\":\"43200\"}";
        JSONObject r = plugin.call("setCurrentImgSettings", lf("inputbinid", ""));
        assertEquals("false", r.getString("result"));
        assertEquals("2002", r.getString("code"));
        // After the refused set, the roll-fit area request for the lf printer fails too.
        assertEquals("false", plugin.call("getPrintableAreaForRollFit2", rollFit).getString("result"));
        // Valid lf settings are restored because later tests share this plugin and its stored
        // settings.
        assertEquals("true", plugin.call("setCurrentImgSettings", lf()).getString("result"));
    }
}
