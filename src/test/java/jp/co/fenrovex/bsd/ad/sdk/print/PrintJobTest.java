/*
 * Drives whole print jobs from PrintJobFactory to the emulated printers of PrinterStandIn, which
 * start in a temporary folder at class start with discovery pointed at them through the
 * broadcast-address property. Before each test every printer is set idle, the cs and lf factories
 * and job strategies are registered once, and one search fills found by MAC address. The printer
 * helper fetches capabilities on a single worker thread, copies the printer through
 * IjPrinterFactory, applies default image settings and caches that per Kind. Tests build jobs with
 * createJob or fastModeJob, follow them through a Progress callback and compare the pages each
 * printer stored byte for byte with the JPEG files sent.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.search.FoundPrinters;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import stubs.printer.EmulatedPrinter;
import stubs.printer.PrintJobs;
import stubs.printer.PrinterStandIn;
import stubs.printer.PrinterStandIn.Kind;
import stubs.printer.PrinterStandIn.State;
import stubs.shadows.ShadowUsbPrinterConnection;

/**
 * Print jobs as the program makes them (PrintJobFactory with the cs and lf strategies, as initSDK
 * registers them) on printers found and fetched from the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    private static PrinterStandIn standIn;
    private static File folder;
    /**
     * One thread for every fetchCapabilities call made through offMain; shutdownNow stops it after
     * the class.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Filled by the first setUp from one search and kept for the whole class; the keys are MAC
     * addresses.
     */
    private static final Map<String, IjPrinter> found = new HashMap<>();
    /**
     * The printer per Kind after fetch, factory copy and defaults; built on first use and reused
     * by every later test of that Kind.
     */
    private static final Map<Kind, IjPrinter> fetched = new HashMap<>();
    /**
     * Static, so the factories and strategies are added in the first setUp only, not once per
     * test.
     */
    private static boolean factoriesAdded;

    @BeforeClass
    public static void startPrinters() throws Exception {
        // The generated JPEGs and, under pages, the pages the printers store all go in this
        // folder.
        folder = Files.createTempDirectory("print").toFile();
        standIn = PrinterStandIn.startOnFreeAddress(new File(folder, "pages"));
        // Lets the context-based search in FoundPrinters reach the emulated printers.
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        // Also interrupts a capability fetch still running on the worker.
        standIn.stop();
        worker.shutdownNow();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    @Before
    public void setUp() throws Exception {
        for (EmulatedPrinter p : standIn.printers()) {
            // Tests that set PAPER_OUT or JAM leave the printer that way, so each test starts from
            // IDLE.
            p.setState(State.IDLE);
        }
        if (!factoriesAdded) {
            IjPrinterFactory.addIjPrinterFactory(IjCsPrinterFactory.getInstance());
            IjPrinterFactory.addIjPrinterFactory(IjLfPrinterFactory.getInstance());
            PrintJobFactory.addCreateStrategy(new CsPrintJobCreateStrategy());
            PrintJobFactory.addCreateStrategy(new LfPrintJobCreateStrategy());
            factoriesAdded = true;
        }
        if (found.isEmpty()) {
            // Searched once; later tests reuse the map, so each printer must keep its MAC address
            // for the whole class.
            found.putAll(FoundPrinters.byMac(RuntimeEnvironment.getApplication()));
        }
    }

    /** The printer as the program has it after getCapability: fetched, copied by the factories, defaults applied. */
    private static IjPrinter printer(final Kind kind) throws Exception {
        if (!fetched.containsKey(kind)) {
            // The Kind is found through the MAC address PrinterStandIn gives that printer.
            final IjPrinter p = found.get(standIn.printer(kind).macAddress);
            assertNotNull(kind + " not found", p);
            // fetchCapabilities runs on the worker, must return 0, and fails the test after 30
            // seconds; the Integer is cast so assertEquals compares two ints.
            assertEquals(0, (int) offMain(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return p.fetchCapabilities();
                }
            }));
            // Defaults are applied to the factory copy, which is what the tests print with, not to
            // the printer kept in found.
            IjPrinter copy = IjPrinterFactory.createIjPrinter(p);
            // Any copy that is not a cs printer is treated as lf; another kind would fail the
            // cast.
            if (copy instanceof IjCsPrinter) {
                assertEquals(0, ((IjCsPrinter) copy).applyDefaultImgPrintSettings());
            } else {
                assertEquals(0, ((IjLfPrinter) copy).applyDefaultImgPrintSettings());
            }
            fetched.put(kind, copy);
        }
        return fetched.get(kind);
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        // Blocks until the call returns; after 30 seconds get throws a TimeoutException, and an
        // exception from the call comes back wrapped in an ExecutionException.
        return worker.submit(call).get(30, TimeUnit.SECONDS);
    }

    /** A JPEG page of its own content. */
    private static File jpeg(String name, int seed) throws Exception {
        // 64 by 48 pixels of colors from a seeded Random, so one seed always gives the same page
        // and each test's seed gives a page of its own; the pages are compared as written files.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The bound 0x1000000 keeps each value within 24-bit RGB.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        File f = new File(folder, name + ".jpg");
        // ImageIO.write returns false when it has no writer for the format.
        assertTrue(ImageIO.write(image, "jpg", f));
        return f;
    }

    private static List<PrintFile> files(File... pages) {
        List<PrintFile> files = new ArrayList<>();
        for (File f : pages) {
            files.add(new PrintFile(Uri.fromFile(f)));
        }
        return files;
    }

    private static CsPrintSettings csSettings(IjCsPrinter printer, int copies) {
        // Starts from the printer's current image settings, set to defaults by printer, and copies
        // each into a new object, so a test can change one field without changing the printer's
        // settings.
        CsPrintSettings from = printer.getImgPrintSettings();
        CsPrintSettings s = new CsPrintSettings();
        s.setMedia(from.getMedia());
        s.setSize(from.getSize());
        s.setDuplex(from.getDuplex());
        s.setBorder(from.getBorder());
        s.setColor(from.getColor());
        s.setQuality(from.getQuality());
        s.setInputBin(from.getInputBin());
        s.setPaperGap(from.getPaperGap());
        s.setLoadMediaType(from.getLoadMediaType());
        s.setMultiTrayType(from.getMultiTrayType());
        s.setMultiTrayPos(from.getMultiTrayPos());
        s.setColorModeIntent(from.getPrintColorModeIntent());
        // Only the copy count comes from the caller.
        s.setCopies(copies);
        return s;
    }

    /** What the callback saw. */
    private static class Progress implements PrintCallback {
        /**
         * Synchronized, because the job may report from its own threads while the test reads the
         * list.
         */
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * The last sheet count reported; volatile so the test thread sees the job thread's write.
         */
        volatile int sheets;
        /**
         * Counted down by status 3 or 5, the final statuses the tests wait on: 3 after a job that
         * printed, 5 after stopPrint.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public void onStatusUpdate(int jobStatus) {
            statuses.add(jobStatus);
            if (jobStatus == 3 || jobStatus == 5) {
                ended.countDown();
            }
        }

        @Override
        public void onSheetPrinted(int printedSheets) {
            sheets = printedSheets;
        }

        int last() {
            // Throws if no status has come yet.
            return statuses.get(statuses.size() - 1);
        }

        void awaitEnd() throws InterruptedException {
            // Waits up to 60 seconds; the failure message lists every status seen.
            assertTrue("statuses " + statuses, ended.await(60, TimeUnit.SECONDS));
        }

        void awaitStatus(int status) throws InterruptedException {
            // Polls every 100 ms for up to 600 tries, about a minute, for a status that need not
            // be final, such as 6 or 7.
            for (int i = 0; i < 600 && !statuses.contains(status); i++) {
                Thread.sleep(100);
            }
            assertTrue("statuses " + statuses, statuses.contains(status));
        }
    }

    private static PrintJob createJob(IjPrinter printer, jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings settings,
                                      List<PrintFile> files) {
        PrintJob job = new PrintJobFactory(RuntimeEnvironment.getApplication())
                .createPrintJob(printer, settings, new PrintProperties(files), 0);
        // Every test needs a job, so a null one fails here rather than later.
        assertNotNull(job);
        return job;
    }

    /** A fast-mode job as CGAPJobHandler starts one: the first rendered page, and a total of two to come. */
    private static PrintJob fastModeJob(IjPrinter printer, jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings settings,
                                        File first) {
        // Fast mode with a total of two: the job starts with one page and must expect one more,
        // which the test adds with addPrintPage.
        PrintProperties properties = new PrintProperties(files(first));
        properties.setIsFastMode(true);
        properties.setTotalPage(2);
        return new PrintJobFactory(RuntimeEnvironment.getApplication()).createPrintJob(printer, settings, properties, 0);
    }

    /** The printer's job at that index once it is in that state (the printer reads on its own threads). */
    private static PrintJobs.Job awaitJob(EmulatedPrinter device, int index, PrintJobs.Job.State state)
            throws InterruptedException {
        // Polls every 50 ms, up to 100 times or about five seconds, until the printer has a job at
        // that index and it has reached the state; the assertion after it reports the state it
        // had.
        for (int i = 0; i < 100 && (device.jobs().size() <= index || device.jobs().get(index).getState() != state); i++) {
            Thread.sleep(50);
        }
        PrintJobs.Job job = device.jobs().get(index);
        assertEquals(state, job.getState());
        return job;
    }

    private static void assertPages(List<File> expected, List<File> stored) throws Exception {
        // Same count, then the same bytes file by file in order; the stored file's name labels a
        // failed comparison.
        assertEquals(expected.size(), stored.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(stored.get(i).getName(), Files.readAllBytes(expected.get(i).toPath()),
                    Files.readAllBytes(stored.get(i).toPath()));
        }
    }

    @Test
    public void jpegOnCsPrinterOverBjnp() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        // Pages stored by earlier tests are skipped by comparing from this count on.
        int before = device.pages().size();
        File one = jpeg("bjnp1", 1);
        File two = jpeg("bjnp2", 2);
        Progress progress = new Progress();

        PrintJob job = createJob(printer, csSettings(printer, 1), files(one, two));
        // startPrint must return 0; how the job ends is seen only through progress.
        assertEquals(0, job.startPrint(progress));
        progress.awaitEnd();

        // The first status must be 2 and the last 3, and two pages with one copy count two sheets.
        assertEquals(2, (int) progress.statuses.get(0));
        assertEquals(3, progress.last());
        assertEquals(2, progress.sheets);
        // one sheet job per page, the last page first
        List<File> stored = device.pages();
        // The printer stores the second page first, each in a sheet job of its own.
        assertPages(Arrays.asList(two, one), stored.subList(before, stored.size()));
    }

    @Test
    public void jpegOnCsPrinterOverPort9100WithCopies() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_9100);
        EmulatedPrinter device = standIn.printer(Kind.CS_9100);
        int jobsBefore = device.jobs().size();
        File page = jpeg("port9100", 3);
        Progress progress = new Progress();

        PrintJob job = createJob(printer, csSettings(printer, 2), files(page));
        assertEquals(0, job.startPrint(progress));
        progress.awaitEnd();

        // Two copies of one page count two sheets, yet the printer gets one job holding the page
        // twice.
        assertEquals(2, (int) progress.statuses.get(0));
        assertEquals(3, progress.last());
        assertEquals(2, progress.sheets);
        // one printer job, the page sent once per copy
        assertEquals(jobsBefore + 1, device.jobs().size());
        // The printer closes its job on its own threads, so the test waits for FINISHED before
        // reading its pages.
        PrintJobs.Job stored = awaitJob(device, jobsBefore, PrintJobs.Job.State.FINISHED);
        assertPages(Arrays.asList(page, page), stored.getPages());
    }

    @Test
    public void fastModeJobTakesPagesAddedAfterStart() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_9100);
        EmulatedPrinter device = standIn.printer(Kind.CS_9100);
        int jobsBefore = device.jobs().size();
        File one = jpeg("fast1", 14);
        File two = jpeg("fast2", 15);
        // The job starts with page one and a total of two; page two comes only after startPrint.
        PrintJob job = fastModeJob(printer, csSettings(printer, 1), one);
        Progress progress = new Progress();

        assertEquals(0, job.startPrint(progress));
        // Added while the job may already be sending page one; the total of two keeps the job
        // waiting for it.
        job.addPrintPage(new PrintFile(Uri.fromFile(two)));
        progress.awaitEnd();

        assertEquals(3, progress.last());
        // Both pages must reach one printer job in the order they were added.
        assertPages(Arrays.asList(one, two), awaitJob(device, jobsBefore, PrintJobs.Job.State.FINISHED).getPages());
    }

    @Test
    public void fastModeLfJobKeepsAPageAddedBeforeStart() throws Exception {
        IjLfPrinter printer = (IjLfPrinter) printer(Kind.LF);
        EmulatedPrinter device = standIn.printer(Kind.LF);
        int jobsBefore = device.jobs().size();
        File one = jpeg("lffast1", 18);
        File two = jpeg("lffast2", 19);
        PrintJob job = fastModeJob(printer, new LfPrintSettings(printer.getImgPrintSettings()), one);
        Progress progress = new Progress();

        // CGAPJobHandler holds the job before it starts it; a page rendered meanwhile comes in here
        job.addPrintPage(new PrintFile(Uri.fromFile(two)));
        // Started only after the second page is in, so the job must have kept that page rather
        // than wait for it.
        assertEquals(0, job.startPrint(progress));
        progress.awaitEnd();

        assertEquals(3, progress.last());
        assertPages(Arrays.asList(one, two), awaitJob(device, jobsBefore, PrintJobs.Job.State.FINISHED).getPages());
    }

    @Test
    public void jpegOnLfPrinterWithCopiesMadeByThePrinter() throws Exception {
        IjLfPrinter printer = (IjLfPrinter) printer(Kind.LF);
        EmulatedPrinter device = standIn.printer(Kind.LF);
        int jobsBefore = device.jobs().size();
        File one = jpeg("lf1", 4);
        File two = jpeg("lf2", 5);
        LfPrintSettings settings = new LfPrintSettings(printer.getImgPrintSettings());
        // The copies are set on a copy of the printer's settings.
        settings.setCopies(2);
        Progress progress = new Progress();

        PrintJob job = createJob(printer, settings, files(one, two));
        assertEquals(0, job.startPrint(progress));
        progress.awaitEnd();

        assertEquals(2, (int) progress.statuses.get(0));
        assertEquals(3, progress.last());
        // Two pages times two copies count four sheets, yet the printer makes the copies itself:
        // one job with copies set to 2, holding each page once.
        assertEquals(4, progress.sheets);
        PrintJobs.Job stored = awaitJob(device, jobsBefore, PrintJobs.Job.State.FINISHED);
        assertEquals(2, stored.getCopies());
        assertPages(Arrays.asList(one, two), stored.getPages());
    }

    @Test
    public void canceledJobEndsCanceledAndIsDropped() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        int pagesBefore = device.pages().size();
        Progress progress = new Progress();
        // Two pages, so the job is still running when the first one reaches the printer.
        PrintJob job = createJob(printer, csSettings(printer, 1), files(jpeg("cancel1", 7), jpeg("cancel2", 8)));
        assertEquals(0, job.startPrint(progress));

        // cancel once the first page has reached the printer, while its sheet job is running
        for (int i = 0; i < 600 && device.pages().size() == pagesBefore; i++) {
            // Sleeps 20 ms per try, up to 600 tries, until the printer has stored a new page.
            Thread.sleep(20);
        }
        // stopPrint must return 0, and both the callback and getStatus must end at 5.
        assertEquals(0, job.stopPrint());
        progress.awaitEnd();

        assertEquals(5, progress.last());
        assertEquals(5, job.getStatus());
        // The printer's last job must end CANCELED with no pages, and the page count must be back
        // at its start, so the page that had arrived was dropped.
        PrintJobs.Job last = awaitJob(device, device.jobs().size() - 1, PrintJobs.Job.State.CANCELED);
        assertTrue(last.getPages().isEmpty());
        assertEquals(pagesBefore, device.pages().size());
    }

    @Test
    public void paperOutFailsTheJobWithErrorAndSupportCode() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_9100);
        EmulatedPrinter device = standIn.printer(Kind.CS_9100);
        // Set before the job starts; setUp sets IDLE again for the next test.
        device.setState(State.PAPER_OUT);
        Progress progress = new Progress();
        PrintJob job = createJob(printer, csSettings(printer, 1), files(jpeg("paperout", 9)));

        assertEquals(0, job.startPrint(progress));
        // Status 6 is not final, so the job is still running when the checks below read it.
        progress.awaitStatus(6);

        // The job reports error code 2 and support code 1000 for this paper-out state.
        assertEquals(2, job.getErrorCode());
        assertEquals("1000", job.getSupportCode());
        // The printer's job stays open, not FINISHED, until stopPrint ends the job with status 5.
        PrintJobs.Job held = device.jobs().get(device.jobs().size() - 1);
        assertFalse(held.getState() == PrintJobs.Job.State.FINISHED);
        job.stopPrint();
        progress.awaitEnd();
        assertEquals(5, progress.last());
    }

    @Test
    public void secondJobAfterTheFirstIsAccepted() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_BJNP);
        Progress first = new Progress();
        PrintJob job = createJob(printer, csSettings(printer, 1), files(jpeg("first", 10)));
        assertEquals(0, job.startPrint(first));
        first.awaitEnd();
        assertEquals(3, first.last());

        Progress second = new Progress();
        PrintJob next = createJob(printer, csSettings(printer, 1), files(jpeg("second", 11)));
        // The same printer object takes a second job at once; it must start with 0 and end at 3
        // like the first.
        assertEquals(0, next.startPrint(second));
        second.awaitEnd();
        assertEquals(3, second.last());
    }

    @Test
    public void csPrinterGetsItsDefaultsAndRejectsWhatItDoesNotOffer() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_BJNP);
        CsPrintSettings defaults = printer.getImgPrintSettings();

        // the stand-in's configuration: A4 (4) on media 0, borderless, color, one-sided, quality 2, bin 1
        assertEquals(4, defaults.getSize());
        assertEquals(0, defaults.getMedia());
        assertEquals(2, defaults.getBorder());
        assertEquals(1, defaults.getColor());
        assertEquals(1, defaults.getDuplex());
        assertEquals(2, defaults.getQuality());
        assertEquals(1, defaults.getInputBin());
        assertEquals(1, defaults.getCopies());
        assertTrue(printer.isPrintableSettings(csSettings(printer, 1)));

        // The same settings with size 23, one the printer does not offer, must not be printable.
        CsPrintSettings lfSize = csSettings(printer, 1);
        lfSize.setSize(23);
        assertFalse(printer.isPrintableSettings(lfSize));
    }

    @Test
    public void lfLayoutGivesThePrintAreaTheSettingsAskFor() throws Exception {
        IjLfPrinter printer = (IjLfPrinter) printer(Kind.LF);
        LfPrintSettings settings = new LfPrintSettings(printer.getImgPrintSettings());
        List<PrintFile> files = files(jpeg("layout", 12));

        // A4 without border: the whole sheet and 3 mm beyond each edge
        settings.setSize(4);
        settings.setBorder(2);
        LfPrintJob borderless = (LfPrintJob) createJob(printer, settings, files);
        assertTrue(borderless.setPrintSizeAndArea(640, 480));
        LfPrintSettings area = borderless.getPrintSettings();
        assertEquals(4, area.getSize());
        // In hundredths of a millimetre: A4 is 210 by 297 mm, so 3 mm beyond each edge gives left
        // and top -300, width 21000 + 600 = 21600 and height 29700 + 600 = 30300.
        assertArrayEquals(new int[]{-300, -300, 21600, 30300}, new int[]{area.getPrintAreaLeft(),
                area.getPrintAreaTop(), area.getPrintAreaWidth(), area.getPrintAreaHeight()});

        // roll fit on the 432 mm roll in bin 39: the landscape image is turned, its width fills the roll
        settings.setSize(61438);
        settings.setBorder(1);
        LfPrintJob rollFit = (LfPrintJob) createJob(printer, settings, files);
        assertTrue(rollFit.setPrintSizeAndArea(640, 480));
        area = rollFit.getPrintSettings();
        // The requested size 61438 comes back as 81, with roll fit set to 1.
        assertEquals(81, area.getSize());
        assertEquals(1, area.getRollFit());
        // With 3 mm margins the 432 mm roll leaves 42600; the 640 by 480 image turned upright is
        // 480 wide and 640 tall, so its height is 42600 * 640 / 480 = 56800.
        assertArrayEquals(new int[]{300, 300, 42600, 56800}, new int[]{area.getPrintAreaLeft(),
                area.getPrintAreaTop(), area.getPrintAreaWidth(), area.getPrintAreaHeight()});
    }

    /** Waits until no job of that worker runs (its process-wide flag is clear). */
    private static void awaitWorkerFree(String worker) throws Exception {
        // Reads the private static flag sWorking of the worker class by reflection; the name is
        // taken from below the sdk package, as in cs.print.UsbPrintWorker.
        AtomicBoolean working = ReflectionHelpers.getStaticField(
                Class.forName("jp.co.fenrovex.bsd.ad.sdk." + worker), "sWorking");
        // Polls every 50 ms for up to 200 tries, about ten seconds.
        for (int i = 0; i < 200 && working.get(); i++) {
            Thread.sleep(50);
        }
        assertFalse(worker, working.get());
    }

    @Test
    public void fastModeDuplexJobWaitsForTheSecondPageOfASheet() throws Exception {
        IjCsPrinter printer = (IjCsPrinter) printer(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        int before = device.pages().size();
        File one = jpeg("duplex1", 20);
        File two = jpeg("duplex2", 21);
        CsPrintSettings settings = csSettings(printer, 1);
        // Duplex set to 2; the sheet count of one checked below shows both pages went on one
        // sheet.
        settings.setDuplex(2);
        PrintJob job = fastModeJob(printer, settings, one);
        Progress progress = new Progress();

        assertEquals(0, job.startPrint(progress));
        // the second side is rendered while the worker is at the sheet
        progress.awaitStatus(2);
        // Holds the second page back for four seconds after status 2, so the job must keep waiting
        // for it and not end with one side printed.
        Thread.sleep(4000);
        job.addPrintPage(new PrintFile(Uri.fromFile(two)));
        progress.awaitEnd();

        assertEquals(3, progress.last());
        assertEquals(1, progress.sheets);
        List<File> stored = device.pages();
        assertPages(Arrays.asList(one, two), stored.subList(before, stored.size()));
    }

    @Test
    public void pageReadFromAStreamOfUnknownLengthArrivesWhole() throws Exception {
        File page = jpeg("stream", 22);
        final byte[] bytes = Files.readAllBytes(page.toPath());
        // a provider's stream that tells only part of its length as available
        Uri uri = Uri.parse("content://pages.provider/stream.jpg");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                new Supplier<InputStream>() {
                    @Override
                    public InputStream get() {
                        // Two streams joined: available reports only what is left of the first 100
                        // bytes, so a reader that trusts it gets part of the page.
                        return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 100),
                                new ByteArrayInputStream(bytes, 100, bytes.length - 100));
                    }
                });
        // The same content URI goes to every connection kind; the supplier builds fresh streams on
        // each call.
        for (Kind kind : new Kind[]{Kind.CS_BJNP, Kind.CS_9100, Kind.LF}) {
            IjPrinter printer = printer(kind);
            EmulatedPrinter device = standIn.printer(kind);
            int before = device.pages().size();
            Progress progress = new Progress();
            PrintJob job = createJob(printer, kind == Kind.LF
                    ? new LfPrintSettings(((IjLfPrinter) printer).getImgPrintSettings())
                    : csSettings((IjCsPrinter) printer, 1), Collections.singletonList(new PrintFile(uri)));

            assertEquals(0, job.startPrint(progress));
            progress.awaitEnd();

            assertEquals(kind.toString(), 3, progress.last());
            // Waits for the printer to close its job before reading the pages it stored.
            awaitJob(device, device.jobs().size() - 1, PrintJobs.Job.State.FINISHED);
            List<File> stored = device.pages();
            assertPages(Collections.singletonList(page), stored.subList(before, stored.size()));
        }
    }

    @Test
    public void unreadablePageFailsTheJobOnEveryConnection() throws Exception {
        // A file that is never written, so reading the page fails.
        List<PrintFile> missing = files(new File(folder, "missing.jpg"));
        UsbDevice usb = usbDevice();
        IjCsPrinter usbPrinter = usbPrinter(standIn.printer(Kind.CS_BJNP), usb);
        // The USB printer is addressed by the key deviceKey builds for the attached device.
        usbPrinter.setIpAddress(deviceKey(usb));
        IjLfPrinter lf = (IjLfPrinter) printer(Kind.LF);
        // Each row holds the worker class whose sWorking flag is checked, the printer, and the
        // error code the job must report: 8 for USB, 6 for the others.
        Object[][] cases = {
                {"cs.print.BjnpPrintWorker", printer(Kind.CS_BJNP), 6},
                {"cs.print.Cnmpu2PrintWorker", printer(Kind.CS_9100), 6},
                {"cs.print.UsbPrintWorker", usbPrinter, 8},
                {"lf.print.LfpPrintWorker", lf, 6}};
        PrintJob[] jobs = new PrintJob[cases.length];
        Progress[] progress = new Progress[cases.length];
        // All four jobs start before any is checked, so they run side by side.
        for (int i = 0; i < cases.length; i++) {
            IjPrinter printer = (IjPrinter) cases[i][1];
            progress[i] = new Progress();
            jobs[i] = createJob(printer, printer == lf ? new LfPrintSettings(lf.getImgPrintSettings())
                    : csSettings((IjCsPrinter) printer, 1), missing);
            assertEquals(0, jobs[i].startPrint(progress[i]));
        }

        for (int i = 0; i < cases.length; i++) {
            // Waits for status 7, then for the worker to go idle, so any later status is in before
            // the last one is read.
            progress[i].awaitStatus(7);
            awaitWorkerFree((String) cases[i][0]);
            // the job ends in its error, not as printed
            assertEquals((String) cases[i][0], 7, progress[i].last());
            assertEquals((String) cases[i][0], (int) cases[i][2], jobs[i].getErrorCode());
        }
    }

    @Test
    public void lfJobPaperOutAfterItsStartIsReported() throws Exception {
        IjLfPrinter printer = (IjLfPrinter) printer(Kind.LF);
        EmulatedPrinter device = standIn.printer(Kind.LF);
        int jobsBefore = device.jobs().size();
        File one = jpeg("lfpaper1", 23);
        File two = jpeg("lfpaper2", 24);
        PrintJob job = fastModeJob(printer, new LfPrintSettings(printer.getImgPrintSettings()), one);
        Progress progress = new Progress();
        assertEquals(0, job.startPrint(progress));
        // the printer has the job and its first page; the second is still being rendered
        for (int i = 0; i < 200 && (device.jobs().size() <= jobsBefore
                || device.jobs().get(jobsBefore).getPages().isEmpty()); i++) {
            // Sleeps 50 ms per try, up to 200 tries or about ten seconds, until the printer has
            // the job and at least one of its pages.
            Thread.sleep(50);
        }

        // Paper runs out mid-job: the job must report status 6 and support code 1000, then finish
        // once the printer is idle again and the second page comes.
        device.setState(State.PAPER_OUT);
        progress.awaitStatus(6);
        assertEquals("1000", job.getSupportCode());
        device.setState(State.IDLE);
        job.addPrintPage(new PrintFile(Uri.fromFile(two)));
        progress.awaitEnd();

        // Both pages end in the one printer job, so the paper-out neither split nor dropped it.
        assertEquals(3, progress.last());
        assertPages(Arrays.asList(one, two), awaitJob(device, jobsBefore, PrintJobs.Job.State.FINISHED).getPages());
    }

    @Test
    public void lfJobLeavesNoPageFileOpen() throws Exception {
        IjLfPrinter printer = (IjLfPrinter) printer(Kind.LF);
        File page = jpeg("lfopen", 25);
        Progress progress = new Progress();
        PrintJob job = createJob(printer, new LfPrintSettings(printer.getImgPrintSettings()), files(page));

        assertEquals(0, job.startPrint(progress));
        progress.awaitEnd();

        assertEquals(3, progress.last());
        // Lists this process's open file descriptors; on Linux each entry links to the file it
        // holds, so a canonical path equal to the page's means the page is still open.
        File[] open = new File("/proc/self/fd").listFiles();
        for (File fd : open) {
            assertFalse(page.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void usbDeviceErrorFailsTheJob() throws Exception {
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        UsbDevice usb = usbDevice();
        IjCsPrinter printer = usbPrinter(device, usb);
        printer.setIpAddress(deviceKey(usb));
        // The jam is set after the device is attached and before the job starts.
        device.setState(State.JAM);
        Progress progress = new Progress();
        PrintJob job = createJob(printer, csSettings(printer, 1), files(jpeg("usbjam", 26)));

        assertEquals(0, job.startPrint(progress));
        progress.awaitStatus(7);
        // Waits until the USB worker is idle so the error and support codes are final.
        awaitWorkerFree("cs.print.UsbPrintWorker");

        assertEquals(7, progress.last());
        // The jam shows as error code 3 and support code 1300, with status 7 last.
        assertEquals(3, job.getErrorCode());
        assertEquals("1300", job.getSupportCode());
    }

    @Test
    public void lfLayoutTurnsNoImageWhenAutoRotateIsOff() throws Exception {
        IjLfPrinter printer = (IjLfPrinter) printer(Kind.LF);
        LfPrintSettings settings = new LfPrintSettings(printer.getImgPrintSettings());
        settings.setSize(61438);
        settings.setBorder(1);
        settings.setAutoRotateSet(false);

        LfPrintJob rollFit = (LfPrintJob) createJob(printer, settings, files(jpeg("norotate", 27)));
        // setPrintSizeAndArea must accept the 640 by 480 size before the rotation is read.
        assertTrue(rollFit.setPrintSizeAndArea(640, 480));

        // the landscape image keeps its turn; its width fills the roll
        assertEquals(2, rollFit.getPrintSettings().getImageRotate());
    }

    /** A printer-class USB device of the maker (vendor 0x04A9) with bulk OUT and IN endpoints. */
    private static UsbDevice usbDevice() {
        // Addresses 0x01 and 0x81 are a bulk OUT and a bulk IN endpoint, bit 7 giving the
        // direction, each with 512-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        // Interface 0 with class 7, the USB printer class, subclass 1 and protocol 2, in the
        // UsbInterface constructor's order.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // The endpoints, and below the interfaces, are set through hidden methods called by
        // reflection.
        ReflectionHelpers.callInstanceMethod(printerInterface, "setEndpoints",
                ClassParameter.from(Parcelable[].class, new Parcelable[]{out, in}));
        UsbConfiguration configuration = new UsbConfiguration(1, "print", 0, 0);
        ReflectionHelpers.callInstanceMethod(configuration, "setInterfaces",
                ClassParameter.from(Parcelable[].class, new Parcelable[]{printerInterface}));
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                // The serial that deviceKey joins with the product name.
                return "SCS100001";
            }
        };
        // Hidden constructor called by reflection; the arguments must match its parameter list in
        // type and order, or the call fails.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x04A9),
                ClassParameter.from(int.class, 0x1001), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "stand-in"), ClassParameter.from(String.class, "Stand-in CS100"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(IUsbSerialReader.class, serial), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    /** Plugs the USB device in, answering as that stand-in printer. */
    private static void attach(UsbDevice usb, EmulatedPrinter device) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Adds the device as attached with permission granted, then ShadowUsbPrinterConnection
        // routes its traffic to the emulated printer.
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(usb, true);
        ShadowUsbPrinterConnection.attach(usb, device);
    }

    /** The program's USB printer: a copy of the fetched cs printer, attached as that device. */
    private static IjCsPrinter usbPrinter(EmulatedPrinter device, UsbDevice usb) throws Exception {
        attach(usb, device);
        // Called only so the searched cs printer has its capabilities fetched before it is copied
        // below.
        printer(Kind.CS_BJNP);
        IjCsPrinter printer = (IjCsPrinter) IjPrinterFactory.createIjPrinter(found.get(device.macAddress));
        // The copy becomes a USB printer; callers then set its address to the device key, or to
        // null to test a job without one.
        printer.setInterfaceType(IjPrinter.INTERFACE_TYPE_USB);
        assertEquals(0, printer.applyDefaultImgPrintSettings());
        return printer;
    }

    @Test
    public void jpegOnCsPrinterOverUsbAfterAJobWithoutDeviceKey() throws Exception {
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);
        UsbDevice usb = usbDevice();
        IjCsPrinter printer = usbPrinter(device, usb);
        // without a device key the job fails at once, and must leave the USB worker free
        printer.setIpAddress(null);
        Progress failed = new Progress();
        PrintJob keyless = createJob(printer, csSettings(printer, 1), files(jpeg("nokey", 16)));
        assertEquals(0, keyless.startPrint(failed));
        failed.awaitStatus(7);
        // The keyless job ends at status 7 with error code 6; the same printer then prints once it
        // has the key.
        assertEquals(6, keyless.getErrorCode());
        printer.setIpAddress(deviceKey(usb));
        int before = device.pages().size();
        File page = jpeg("usb", 13);
        Progress progress = new Progress();

        PrintJob job = createJob(printer, csSettings(printer, 1), files(page));
        assertEquals(0, job.startPrint(progress));
        progress.awaitEnd();

        assertEquals(3, progress.last());
        assertEquals(1, progress.sheets);
        List<File> stored = device.pages();
        assertPages(Collections.singletonList(page), stored.subList(before, stored.size()));
    }

    @Test
    public void usbSocketWritesTheSliceAskedFor() throws Exception {
        UsbDevice usb = usbDevice();
        attach(usb, standIn.printer(Kind.CS_BJNP));
        // The GetCapability command as bytes, copied behind three filler bytes so the write has to
        // start at offset 3.
        byte[] command = Util.getBytes(new CLSSMakeCommand().getGetCapability(0));
        byte[] padded = new byte[command.length + 3];
        System.arraycopy(command, 0, padded, 3, command.length);
        UsbSocket socket = new UsbSocket(RuntimeEnvironment.getApplication());
        // open takes the device key and must return 0.
        assertEquals(0, socket.open(deviceKey(usb)));
        try {
            // drops what an earlier USB job of the class left unread
            assertTrue(socket.reset());
            // write must report the command's length, sending exactly the command and none of the
            // filler.
            assertEquals(command.length, socket.write(padded, 3, command.length));

            // The reply is read as UTF-8 text and parsed; the test expects operation ID 2 and
            // service type 0 for this command.
            CLSSResponseCommon response = new CLSSResponseCommon(new String(socket.read(), StandardCharsets.UTF_8));

            assertEquals(2, response.operationID);
            assertEquals(0, response.serviceType);
        } finally {
            socket.close();
        }
    }

    /** The key the SDK gives a USB printer: the MD5 of its product name and serial. */
    private static String deviceKey(UsbDevice usb) throws Exception {
        // Product name and serial joined by an underscore, hashed as ASCII with MD5 and written as
        // lowercase hex, two digits per byte; b & 0xff turns a negative byte into 0 to 255 before
        // formatting.
        String s = usb.getProductName() + "_" + usb.getSerialNumber();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
