package canon.sdk.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.search.IjSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import stubs.printer.EmulatedPrinter;
import stubs.printer.PrintJobs;
import stubs.printer.PrinterStandIn;
import welraria.Printer;
import welraria.SearchPrinter;

/** A print job through the plugin's actions, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterPrintTest {

    private static PrinterStandIn standIn;
    private static File folder;

    @BeforeClass
    public static void startPrinters() throws Exception {
        folder = Files.createTempDirectory("print").toFile();
        standIn = PrinterStandIn.startOnFreeAddress(new File(folder, "pages"));
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        standIn.stop();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    /**
     * Registers the printer as the app had done before (found, fetched, saved by PrinterManager)
     * and returns the id the plugin lists it under. (Discovery through the plugin is left out: its
     * search keeps the address of the first discovery in the process.)
     */
    private static String register(PluginCalls plugin, final EmulatedPrinter device) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final IjPrinter[] found = new IjPrinter[1];
        new IjSearch(standIn.getDiscoveryAddress()).startSearch(new SearchPrinter.Callback() {
            @Override
            public void onSearchResult(Printer target) {
                if (device.macAddress.equals(target.getMacAddress())) {
                    found[0] = (IjPrinter) target;
                }
            }

            @Override
            public void onSearchComplete(int result) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(found[0]);
        assertEquals(0, found[0].fetchCapabilities());
        IjCsPrinter printer = (IjCsPrinter) IjPrinterFactory.createIjPrinter(found[0]);
        assertEquals(0, printer.applyDefaultImgPrintSettings());
        new PrinterManager(plugin.activity()).savePrinter(printer);
        JSONObject list = plugin.call("getRegisteredPrinterList", "{}");
        assertEquals("true", list.getString("result"));
        return printer.getDeviceHash();
    }

    @Test
    public void executePrintExt1PrintsTheDecryptedFile() throws Exception {
        EmulatedPrinter device = standIn.printer(PrinterStandIn.Kind.CS_9100);
        byte[] plain = new byte[5000];
        new Random(1).nextBytes(plain);
        plain[0] = (byte) 0xff;
        plain[1] = (byte) 0xd8;
        // the page is RC4-encrypted with its file name (without extension) as the key
        File encrypted = new File(folder, "k3y5ecret.jpg");
        Cipher cipher = Cipher.getInstance("ARC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.getBytes("k3y5ecret"), "RC4"));
        Files.write(encrypted.toPath(), cipher.doFinal(plain));
        PluginCalls plugin = new PluginCalls();
        assertEquals("true", plugin.call("initSDK", "{}").getString("result"));
        String printerId = register(plugin, device);
        String id = "{\"printerId\":\"" + printerId + "\"}";
        assertEquals("true", plugin.call("getCapability", id).getString("result"));
        int jobsBefore = device.jobs().size();

        JSONObject created = plugin.call("createImgJob", "{\"printerId\":\"" + printerId + "\",\"printImage\":\""
                + encrypted.getAbsolutePath() + "\",\"applicationId\":0}");
        assertEquals(created.toString(), "true", created.getString("result"));
        List<JSONObject> progress = plugin.awaitJson(plugin.send("executePrint", "{\"funcname\":\"executePrintExt1\"}"),
                "isFinished", "true", 60000);

        assertNotNull(progress);
        assertEquals("3", progress.get(progress.size() - 1).getString("jobStatusId"));
        PrintJobs.Job job = device.jobs().get(jobsBefore);
        assertEquals(PrintJobs.Job.State.FINISHED, job.getState());
        assertEquals(1, job.getPages().size());
        assertArrayEquals(plain, Files.readAllBytes(job.getPages().get(0).toPath()));
    }
}
