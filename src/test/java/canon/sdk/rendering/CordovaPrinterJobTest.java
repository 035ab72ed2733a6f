/*
 * Runs print jobs through the plugin against a PrinterStandIn whose pages land in a temporary
 * folder shared by the class, which also holds the generated JPEG and encrypted files. Most tests
 * call start() to init the SDK, discover and pick a printer with getCapability and default
 * settings. Then createJob() and print() drive a job to its last progress result. Results are
 * checked on the emulated device, whose latest job must finish with the expected pages, compared
 * byte for byte or by pixel colour. Job status and error codes are compared as the strings the
 * plugin returns.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.printer.EmulatedPrinter;
import stubs.printer.PrintJobs;
import stubs.printer.PrinterStandIn;
import stubs.printer.PrinterStandIn.Kind;
import stubs.printer.PrinterStandIn.State;

/**
 * Print jobs through the plugin: createImgJob/createDocJob, executePrint (and its executePrintExt1
 * form with encrypted files), cancelPrint and destroyJob, and SVG pages through createImgJobExt1,
 * executePrintExt2 and cancelPrintExt2, against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterJobTest {

    private static PrinterStandIn standIn;
    private static File folder;

    private PluginCalls plugin;
    /** The discovery results of start(). */
    private List<JSONObject> mFound;

    @BeforeClass
    public static void startPrinters() throws Exception {
        folder = Files.createTempDirectory("pages").toFile();
        standIn = PrinterStandIn.startOnFreeAddress(folder);
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        standIn.stop();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    @Test
    public void createImgJobAndExecutePrintOnCsPrinter() throws Exception {
        String cs = start(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        File page = jpeg("img", 1);

        JSONObject created = createJob("createImgJob", cs, page);
        List<JSONObject> progress = print("executePrint");

        JSONObject last = progress.get(progress.size() - 1);
        // Progress starts at status "2", and the final result, the one with isFinished "true", has
        // "3".
        assertEquals("2", progress.get(0).getString("jobStatusId"));
        assertEquals("3", last.getString("jobStatusId"));
        assertEquals(created.getInt("jobId"), last.getInt("jobId"));
        assertEquals(1, last.getInt("totalPage"));
        assertStored(page, device);
        // destroyJob takes jobId as a bare JSON number, not a string.
        assertEquals("true", plugin.call("destroyJob", "{\"jobId\":" + created.getInt("jobId") + "}").getString("result"));
    }

    @Test
    public void createDocJobAndExecutePrintOnLfPrinter() throws Exception {
        String lf = start(Kind.LF);
        EmulatedPrinter device = standIn.printer(Kind.LF);
        File page = jpeg("doc", 2);

        JSONObject created = createJob("createDocJob", lf, page);
        List<JSONObject> progress = print("executePrint");

        JSONObject last = progress.get(progress.size() - 1);
        assertEquals("3", last.getString("jobStatusId"));
        assertEquals(created.getInt("jobId"), last.getInt("jobId"));
        assertStored(page, device);
    }

    /** The files are RC4 encrypted with their name as key; the printers get the plain bytes. */
    @Test
    public void executePrintExt1SendsTheDecryptedFileAndDestroyJobFindsEitherJob() throws Exception {
        String cs = start(Kind.CS_BJNP);
        File csPlain = jpeg("csplain", 3);
        File lfPlain = jpeg("lfplain", 4);

        // The two keys give two differently named encrypted files, so the second job does not
        // overwrite the first one's input.
        int csJob = createJob("createImgJob", cs, encrypt(csPlain, "s3cret")).getInt("jobId");
        assertEquals("3", last(print("executePrintExt1")).getString("jobStatusId"));
        assertStored(csPlain, standIn.printer(Kind.CS_BJNP));

        // executePrint prints on the printer of the last getCapability
        String lf = capability(Kind.LF);
        int lfJob = createJob("createImgJob", lf, encrypt(lfPlain, "k3y5ecret")).getInt("jobId");
        // Same funcname as before; only the capability call above moved the job to the LF printer.
        assertEquals("3", last(print("executePrintExt1")).getString("jobStatusId"));
        assertStored(lfPlain, standIn.printer(Kind.LF));

        // the lf job is found while the cs job is still held
        assertEquals("true", plugin.call("destroyJob", "{\"jobId\":" + lfJob + "}").getString("result"));
        // A job can still be destroyed after printing; a second destroy on the same id answers
        // 2017.
        assertEquals("true", plugin.call("destroyJob", "{\"jobId\":" + csJob + "}").getString("result"));
        assertEquals("2017", plugin.call("destroyJob", "{\"jobId\":" + csJob + "}").getString("code"));
    }

    @Test
    public void cancelPrintEndsTheJobCanceled() throws Exception {
        String cs = start(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        int pagesBefore = device.pages().size();
        // A 2000×2000 noise image makes a large JPEG, so the job is still running when cancelPrint
        // arrives.
        int jobId = createJob("createImgJob", cs, jpeg("big", 5, 2000, 2000)).getInt("jobId");

        String print = plugin.send("executePrint", "{\"funcname\":\"executePrint\"}");
        // An id one past the created job answers 2009 and leaves the real job printing.
        assertEquals("2009", plugin.call("cancelPrint", "{\"jobId\":" + (jobId + 1) + "}").getString("code"));
        assertEquals("true", plugin.call("cancelPrint", "{\"jobId\":" + jobId + "}").getString("result"));
        List<JSONObject> progress = plugin.awaitJson(print, "isFinished", "true", 60000);

        assertNotNull(progress);
        assertEquals("5", last(progress).getString("jobStatusId"));
        // The canceled job stored no page on the device.
        assertEquals(pagesBefore, device.pages().size());
    }

    @Test
    public void paperOutReportsFailedWithPrinterStatusAndSupportCode() throws Exception {
        String cs = start(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        int jobId = createJob("createImgJob", cs, jpeg("paperout", 6)).getInt("jobId");
        // Paper out is set after the job is created and before printing starts.
        device.setState(State.PAPER_OUT);
        try {
            String print = plugin.send("executePrint", "{\"funcname\":\"executePrint\"}");
            // Waits for the first result with jobStatusId "6"; last picks that result, because
            // awaitJson stops there.
            JSONObject failed = last(plugin.awaitJson(print, "jobStatusId", "6", 60000));

            assertEquals("2", failed.getString("printerStatusId"));
            assertEquals("17_1_msg_paper_not_set", failed.getString("printerStatus"));
            assertEquals("1000", failed.getString("supportCode"));
            // With isFinished "false" the failed job stays open until cancelPrint, which then ends
            // it with status "5".
            assertEquals("false", failed.getString("isFinished"));

            assertEquals("true", plugin.call("cancelPrint", "{\"jobId\":" + jobId + "}").getString("result"));
            assertEquals("5", last(plugin.awaitJson(print, "isFinished", "true", 60000)).getString("jobStatusId"));
        } finally {
            device.setState(State.IDLE);
        }
    }

    @Test
    public void argumentMistakesAnswerTheirCodes() throws Exception {
        // No discovery or capability here, so every call below runs with no printer chosen and no
        // job created.
        plugin = new PluginCalls();
        assertEquals("true", plugin.call("initSDK", "{}").getString("result"));
        File page = jpeg("args", 7);

        // A printImage path to a missing file and an unknown printerId both answer 2002; the
        // unknown printer also returns an empty jobId.
        JSONObject noFile = plugin.call("createImgJob", "{\"printerId\":\"x\",\"printImage\":\"" + folder + "/none.jpg\",\"applicationId\":1}");
        assertEquals("2002", noFile.getString("code"));
        JSONObject noPrinter = plugin.call("createDocJob", "{\"printerId\":\"x\",\"printImage\":\"" + page + "\",\"applicationId\":1}");
        assertEquals("2002", noPrinter.getString("code"));
        assertEquals("", noPrinter.getString("jobId"));
        // With no job, executePrint answers 2008, and cancelPrint and destroyJob answer 2009 and
        // 2017 for jobId 1, which was never created.
        assertEquals("2008", plugin.call("executePrint", "{\"funcname\":\"executePrint\"}").getString("code"));
        assertEquals("2009", plugin.call("cancelPrint", "{\"jobId\":1}").getString("code"));
        assertEquals("2017", plugin.call("destroyJob", "{\"jobId\":1}").getString("code"));

        ((WifiManager) plugin.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Once Wi-Fi is switched off through the emulated WifiManager, the same executePrint
        // answers 2018 instead of 2008.
        assertEquals("2018", plugin.call("executePrint", "{\"funcname\":\"executePrint\"}").getString("code"));
    }

    /** Two SVG pages rendered and printed on the lf printer: each stored page shows its page's colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createImgJobExt1AndExecutePrintExt2PrintTheRenderedPages() throws Exception {
        start(Kind.LF);
        EmulatedPrinter device = standIn.printer(Kind.LF);
        // The device's job count before printing is the index of the job this test adds.
        int jobsBefore = device.jobs().size();
        JSONObject created = plugin.call("createImgJobExt1", svgJob(400, 300, "red", "blue"));
        assertEquals("true", created.getString("result"));

        // executePrintExt2 takes an empty argument and prints the job made by createImgJobExt1.
        List<JSONObject> progress = plugin.awaitJson(plugin.send("executePrintExt2", "{}"), "isFinished", "true", 60000);

        assertEquals("3", last(progress).getString("jobStatusId"));
        assertEquals(jobsBefore + 1, device.jobs().size());
        // The printer reads the last page and EndJob on its own thread after the worker is done.
        PrintJobs.Job job = device.jobs().get(jobsBefore);
        // Polls up to 100 times at 50 ms, five seconds in all, for the device to mark the job
        // finished.
        for (int i = 0; i < 100 && job.getState() != PrintJobs.Job.State.FINISHED; i++) {
            Thread.sleep(50);
        }
        List<File> pages = job.getPages();
        assertEquals(2, pages.size());
        // (200, 150) is the centre of a 400×300 page. JPEG is lossy, so the checks use ranges: red
        // needs a red channel above 200 and a blue channel below 60, and 0xFF0000 gives 255 and 0.
        int red = ImageIO.read(pages.get(0)).getRGB(200, 150);
        int blue = ImageIO.read(pages.get(1)).getRGB(200, 150);
        assertTrue(Integer.toHexString(red), (red >> 16 & 0xff) > 200 && (red & 0xff) < 60);
        assertTrue(Integer.toHexString(blue), (blue & 0xff) > 200 && (blue >> 16 & 0xff) < 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cancelPrintExt2EndsTheSvgJobCanceled() throws Exception {
        start(Kind.CS_BJNP);
        // 3000×3000 pages keep rendering busy long enough for cancelPrintExt2 to land while the
        // job runs.
        plugin.call("createImgJobExt1", svgJob(3000, 3000, "green", "yellow"));
        String print = plugin.send("executePrintExt2", "{}");

        // cancelPrintExt2 names no job; the test expects it to end the one executePrintExt2
        // started.
        assertEquals("true", plugin.call("cancelPrintExt2", "{}").getString("result"));
        List<JSONObject> progress = plugin.awaitJson(print, "isFinished", "true", 60000);

        assertEquals("5", last(progress).getString("jobStatusId"));
    }

    /** createImgJobExt1's argument: one page of the given size per colour. */
    private static String svgJob(int width, int height, String... colours) throws Exception {
        JSONArray pages = new JSONArray();
        for (String colour : colours) {
            // Each page is an SVG rect that fills the whole canvas, so every pixel has the one
            // colour.
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
                    + "\"><rect width=\"" + width + "\" height=\"" + height + "\" fill=\"" + colour + "\"/></svg>";
            // Every page is asked for as jpeg, with zero scale and rotate types and zero margins;
            // only contents, width and height vary.
            pages.put(new JSONObject().put("imageType", "jpeg").put("renderingTarget", new JSONObject()
                    .put("contents", svg).put("width", width).put("height", height).put("scaleType", 0)
                    .put("rotateType", 0).put("marginTop", 0).put("marginLeft", 0).put("marginBottom", 0)
                    .put("marginRight", 0)));
        }
        // For svgJob(400, 300, "red", "blue"), printImage is an array of two such entries with red
        // first, which the printer stores as pages 0 and 1.
        return new JSONObject().put("applicationId", 1).put("printImage", pages).toString();
    }

    /** A new plugin with the SDK up, the printer of that kind found and its capability fetched, defaults set. */
    private String start(Kind kind) throws Exception {
        plugin = new PluginCalls();
        assertEquals("true", plugin.call("initSDK", "{}").getString("result"));
        List<JSONObject> found = plugin.awaitJson(plugin.send("startDiscovery", "{\"time\":\"1000\"}"),
                "isComplete", "true", 20000);
        assertNotNull(found);
        mFound = found;
        return capability(kind);
    }

    /** getCapability for the printer of that kind, then its img and doc defaults. */
    private String capability(Kind kind) throws Exception {
        String printerId = null;
        for (JSONObject r : mFound) {
            // Matches by address; if the kind's printer was not reported, printerId stays null and
            // the assertion below fails.
            if (standIn.printer(kind).address.equals(r.optString("ipAddress"))) {
                printerId = r.getString("printerId");
            }
        }
        assertNotNull(printerId);
        // This call picks the printer that the later executePrint runs on, and both defaults are
        // then reset for it.
        assertNotNull(plugin.call("getCapability", "{\"printerId\":\"" + printerId + "\"}"));
        String id = "{\"printerId\":\"" + printerId + "\"}";
        assertEquals("true", plugin.call("setCurrentImgSettings2Default", id).getString("result"));
        assertEquals("true", plugin.call("setCurrentDocSettings2Default", id).getString("result"));
        return printerId;
    }

    private JSONObject createJob(String action, String printerId, File file) throws Exception {
        // The file path goes in as printImage, and applicationId is fixed at 1.
        JSONObject created = plugin.call(action, "{\"printerId\":\"" + printerId + "\",\"printImage\":\"" + file
                + "\",\"applicationId\":1}");
        // The full answer is the failure message, so a wrong code shows up in the report.
        assertEquals(created.toString(), "true", created.getString("result"));
        return created;
    }

    /** executePrint with that funcname; its results up to the one that says finished. */
    private List<JSONObject> print(String funcname) throws Exception {
        // The action is always executePrint; funcname chooses between executePrint and
        // executePrintExt1.
        List<JSONObject> progress = plugin.awaitJson(plugin.send("executePrint", "{\"funcname\":\"" + funcname + "\"}"),
                "isFinished", "true", 60000);
        assertNotNull(progress);
        for (JSONObject r : progress) {
            // Every progress result, not only the last, must have result "true".
            assertEquals(r.toString(), "true", r.getString("result"));
        }
        return progress;
    }

    private static JSONObject last(List<JSONObject> results) {
        assertNotNull(results);
        return results.get(results.size() - 1);
    }

    /** The printer's last job ended and stored the file as its one page. */
    private static void assertStored(File expected, EmulatedPrinter device) throws Exception {
        // Only the device's latest job is checked, so it must be the one the test just printed.
        PrintJobs.Job job = device.jobs().get(device.jobs().size() - 1);
        for (int i = 0; i < 100 && job.getState() != PrintJobs.Job.State.FINISHED; i++) {
            Thread.sleep(50);
        }
        assertEquals(PrintJobs.Job.State.FINISHED, job.getState());
        assertEquals(1, job.getPages().size());
        // Byte equality shows that the page reached the printer unchanged and, for
        // executePrintExt1, that it was decrypted.
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(job.getPages().get(0).toPath()));
    }

    private static File jpeg(String name, int seed) throws Exception {
        return jpeg(name, seed, 64, 48);
    }

    private static File jpeg(String name, int seed, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels on every run, and random noise keeps the JPEG from
        // compressing to a tiny file.
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // nextInt(0x1000000) yields 0 to 0xFFFFFF, one 24-bit RGB value per pixel.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        File f = new File(folder, name + ".jpg");
        // ImageIO.write returns false when it has no writer for "jpg", which fails the test here.
        assertTrue(ImageIO.write(image, "jpg", f));
        return f;
    }

    /** The file RC4-encrypted under key.jpg, as executePrintExt1 expects. */
    private static File encrypt(File plain, String key) throws Exception {
        // ARC4 is a stream cipher, so the encrypted file has the same length as the plain one.
        Cipher cipher = Cipher.getInstance("ARC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.getBytes(key), "RC4"));
        File encrypted = new File(folder, key + ".jpg");
        // The whole file is read and encrypted in a single doFinal.
        Files.write(encrypted.toPath(), cipher.doFinal(Files.readAllBytes(plain.toPath())));
        return encrypted;
    }
}
