/*
 * Runs SVG print jobs end to end through CGAPJobHandler against the printers that PrinterStandIn
 * serves from a free address, storing their pages in a temp folder. Discovery runs once per class
 * and is cached by MAC; each printer kind has its capabilities fetched once and is copied through
 * IjPrinterFactory. A test builds page JSON, starts the handler, and idles the Robolectric main
 * looper until Results reports isFinished. It then checks the jobStatusId values reported, the
 * pages the printer stored, and that no SDK thread is left. Printer states such as switched off,
 * paper out or zero copies hold a job at chosen points for the cancel and error tests.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.search.FoundPrinters;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.printer.EmulatedPrinter;
import stubs.printer.PrintJobs;
import stubs.printer.PrinterStandIn;
import stubs.printer.PrinterStandIn.Kind;
import stubs.printer.PrinterStandIn.State;

/**
 * SVG jobs as executePrintExt2 runs them: CGAPJobHandler built as CordovaPrinter.execute builds it,
 * with the pages createImgJobExt1 stores, printing on the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CGAPJobHandlerTest {

    /**
     * Started once for the class; its discovery address goes into Util.PROPERTY_BROADCAST_ADDRESS
     * so that FoundPrinters reaches it.
     */
    private static PrinterStandIn standIn;
    private static File pageFolder;
    /**
     * Discovery results keyed by MAC address, filled on the first setUp and reused by every later
     * test.
     */
    private static final Map<String, IjPrinter> found = new HashMap<>();
    /**
     * One fetched copy per kind, shared by all tests, so a setting changed on it stays unless the
     * test puts it back.
     */
    private static final Map<Kind, IjPrinter> fetched = new HashMap<>();
    /**
     * Guards registration so each printer factory and job strategy is added only once per class
     * load.
     */
    private static boolean factoriesAdded;

    private Activity activity;

    @BeforeClass
    public static void startPrinters() throws Exception {
        pageFolder = Files.createTempDirectory("svg-job-pages").toFile();
        standIn = PrinterStandIn.startOnFreeAddress(pageFolder);
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        standIn.stop();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
        // Removes the page folder and everything stored in it after the class.
        delete(pageFolder);
    }

    /**
     * Depth first: File.delete only removes an empty folder, so children go before their parent.
     * listFiles is null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Undoes earlier tests' PAPER_OUT state and switch-off before each test.
        for (EmulatedPrinter p : standIn.printers()) {
            p.setState(State.IDLE);
            p.powerOn();
        }
        if (!factoriesAdded) {
            IjPrinterFactory.addIjPrinterFactory(IjCsPrinterFactory.getInstance());
            IjPrinterFactory.addIjPrinterFactory(IjLfPrinterFactory.getInstance());
            // as initSDK does
            PrintJobFactory.addCreateStrategy(new CsPrintJobCreateStrategy());
            PrintJobFactory.addCreateStrategy(new LfPrintJobCreateStrategy());
            factoriesAdded = true;
        }
        if (found.isEmpty()) {
            found.putAll(FoundPrinters.byMac(RuntimeEnvironment.getApplication()));
        }
    }

    /** The printer as CordovaPrinter keeps it: found, its capabilities fetched, copied by the factories. */
    private static IjPrinter printer(final Kind kind) throws Exception {
        // The first call for a kind looks the printer up by the MAC of that PrinterStandIn printer
        // and fetches capabilities on a separate thread, joined for up to 30 s. It then stores the
        // copy that createIjPrinter makes, and later calls return that same copy.
        if (!fetched.containsKey(kind)) {
            final IjPrinter p = found.get(standIn.printer(kind).macAddress);
            assertNotNull(kind + " not found", p);
            // A one-element array lets the anonymous thread hand back fetchCapabilities' result,
            // since locals captured by it must be effectively final.
            final int[] result = new int[1];
            Thread fetch = new Thread() {
                @Override
                public void run() {
                    result[0] = p.fetchCapabilities();
                }
            };
            fetch.start();
            fetch.join(30000);
            assertEquals(0, result[0]);
            fetched.put(kind, IjPrinterFactory.createIjPrinter(p));
        }
        return fetched.get(kind);
    }

    /** One page as createImgJobExt1 stores it. */
    static JSONObject page(String svg, String type) throws JSONException {
        // The random UUID keeps each page id distinct even when the SVG is the same. The page is
        // 400 x 200 with scale and rotate type 0 and no margins; type picks the stored file
        // format, bmp or jpeg, as bmpAndJpegPagesGiveFilesOfThatType shows.
        return new JSONObject().put("id", "Print Data" + UUID.randomUUID()).put("original", svg)
                .put("paperWidth", 400.0).put("paperHeight", 200.0)
                .put("scaleType", 0).put("rotateType", 0)
                .put("marginTop", 0.0).put("marginLeft", 0.0).put("marginBottom", 0.0).put("marginRight", 0.0)
                .put("type", type);
    }

    /** A 400 x 200 page in one colour. */
    static String plain(String colour) {
        // The rect covers the whole page, so the centre pixel (200,100) checked by
        // assertPageColour has exactly this colour.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"200\">"
                + "<rect width=\"400\" height=\"200\" fill=\"" + colour + "\"/></svg>";
    }

    /** The results executePrintExt2's callback gets. */
    static class Results extends CallbackContext {
        /**
         * Handler and worker threads add results while the test thread iterates, hence the
         * copy-on-write list and the atomic counter.
         */
        final List<JSONObject> list = new CopyOnWriteArrayList<>();
        final AtomicInteger finishedCallbacks = new AtomicInteger();

        Results() {
            // Callback id "print"; no web view is needed, since sendPluginResult is overridden.
            super("print", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            try {
                list.add(new JSONObject(pluginResult.getMessage()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        JSONObject last() {
            return list.get(list.size() - 1);
        }

        /**
         * True once any result so far carried isFinished "true", not only the last one.
         */
        boolean finished() {
            for (JSONObject r : list) {
                if ("true".equals(r.optString("isFinished"))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * optString yields "" for a missing key, so a result without the key never matches a
         * non-empty value.
         */
        boolean has(String key, String value) {
            for (JSONObject r : list) {
                if (value.equals(r.optString(key))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds the handler as CordovaPrinter.execute does and counts finishedCallback calls in
     * results, so tests can check that it ran exactly once.
     */
    private CGAPJobHandler handler(IjPrinter printer, JSONArray pages, final Results results) {
        CGAPJobHandler handler = new CGAPJobHandler(activity, results, printer, pages, 1,
                new CGAPJobHandler.Callback() {
                    @Override
                    public void finishedCallback() {
                        results.finishedCallbacks.incrementAndGet();
                    }
                }, "en");
        handler.setJobName("svg job");
        return handler;
    }

    /** Idles the main looper (the renderer's WebView steps run there) until the condition holds. */
    interface Until {
        boolean done();
    }

    /**
     * Alternates a main-looper idle with a 5 ms sleep until the condition holds or millis pass. It
     * returns silently on timeout, so callers assert afterwards. A condition that is always false
     * just idles the looper for the whole time.
     */
    static void idleUntil(Until until, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (!until.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static Results run(CGAPJobHandler handler, final Results results) throws InterruptedException {
        handler.startPrint();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return results.finished();
            }
        }, 60000);
        // run fails here if the deadline passed without isFinished.
        assertTrue("not finished: " + results.list, results.finished());
        return results;
    }

    /** Threads of the job (handler, renderer, print workers) have ended. */
    private static void assertNoJobThreadLeft() throws InterruptedException {
        // Collects threads whose stack holds a frame from the SDK packages, recording only the
        // first such frame per thread. The current thread is skipped because this test class
        // itself lives in canon.sdk.rendering and would always match. It retries for up to 10 s,
        // since job threads may still be winding down.
        final List<String> left = new ArrayList<>();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                left.clear();
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement e : t.getValue()) {
                        if (e.getClassName().startsWith("canon.sdk.rendering.")
                                || e.getClassName().startsWith("jp.co.fenrovex.bsd.ad.sdk.")) {
                            if (t.getKey() != Thread.currentThread()) {
                                left.add(t.getKey().getName() + " " + e);
                            }
                            break;
                        }
                    }
                }
                return left.isEmpty();
            }
        }, 10000);
        assertTrue("threads left: " + left, left.isEmpty());
    }

    /**
     * The pages the printer stored for the jobs after the first {@code jobsBefore}, in order (a cs
     * worker may send each page in a job of its own).
     */
    private static List<File> pagesSince(Kind kind, int jobsBefore) throws InterruptedException {
        // Earlier tests' jobs stay on the printer, so only the sublist after jobsBefore is read;
        // each job is awaited before its pages are taken.
        List<PrintJobs.Job> jobs = standIn.printer(kind).jobs();
        List<File> pages = new ArrayList<>();
        for (PrintJobs.Job job : jobs.subList(jobsBefore, jobs.size())) {
            awaitEnded(job);
            pages.addAll(job.getPages());
        }
        return pages;
    }

    /**
     * Fails if the printer has never received a job.
     */
    private static PrintJobs.Job lastJob(Kind kind) throws InterruptedException {
        List<PrintJobs.Job> jobs = standIn.printer(kind).jobs();
        assertTrue(kind + " has no job", !jobs.isEmpty());
        return awaitEnded(jobs.get(jobs.size() - 1));
    }

    /**
     * The lf worker reports the job finished once it has written the last page and EndJob to port
     * 9100 and closed the socket; the printer reads those bytes on its own thread, so its last page
     * may not be stored yet.
     */
    private static PrintJobs.Job awaitEnded(PrintJobs.Job job) throws InterruptedException {
        // Polls up to 100 x 50 ms = 5 s while the job is ACTIVE or ENDING; the job is returned
        // either way, and later asserts catch an unfinished one.
        for (int i = 0; i < 100 && (job.getState() == PrintJobs.Job.State.ACTIVE
                || job.getState() == PrintJobs.Job.State.ENDING); i++) {
            Thread.sleep(50);
        }
        return job;
    }

    /**
     * The stored page must decode at the 400 x 200 page size, with the page colour at its centre.
     */
    private static void assertPageColour(File page, int colour) {
        Bitmap bitmap = BitmapFactory.decodeFile(page.getPath());
        assertNotNull(page.getPath(), bitmap);
        assertEquals(400, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        SVGRendererClientExt1Test.assertColor(colour, bitmap.getPixel(200, 100));
    }

    private void twoPageJob(Kind kind) throws Exception {
        Results results = new Results();
        int jobsBefore = standIn.printer(kind).jobs().size();
        JSONArray pages = new JSONArray().put(page(plain("#ff0000"), "jpeg")).put(page(plain("#0000ff"), "jpeg"));
        run(handler(printer(kind), pages, results), results);

        // The last result has jobStatusId 3 and is finished, and a jobStatusId 2 appeared at some
        // point before it.
        assertEquals("3", results.last().getString("jobStatusId"));
        assertEquals("true", results.last().getString("isFinished"));
        assertTrue(results.has("jobStatusId", "2"));
        List<File> printed = pagesSince(kind, jobsBefore);
        // Exactly two pages, red then blue in page order, whether one job or one job per page
        // carried them.
        assertEquals(2, printed.size());
        assertPageColour(printed.get(0), Color.RED);
        assertPageColour(printed.get(1), Color.BLUE);
        assertNoJobThreadLeft();
    }

    @Test
    public void twoPageSvgJobOnCsPrinter() throws Exception {
        twoPageJob(Kind.CS_BJNP);
    }

    @Test
    public void twoPageSvgJobOnLfPrinter() throws Exception {
        twoPageJob(Kind.LF);
    }

    /**
     * The LF printer on roll paper, switched off: it gives no roll width, so the LF job is not made
     * until it is on again (tried once a second) while the next pages are rendered.
     */
    private static IjLfPrinter switchedOffOnRoll() throws Exception {
        // Bin 39 puts the LF printer on roll paper. shutdown runs on its own thread, joined for up
        // to 10 s, and the printer must then report itself off.
        final IjLfPrinter lf = (IjLfPrinter) printer(Kind.LF);
        lf.getImgPrintSettings().setInputBin(39);
        Thread off = new Thread() {
            @Override
            public void run() {
                lf.shutdown();
            }
        };
        off.start();
        off.join(10000);
        assertTrue(!standIn.printer(Kind.LF).isOn());
        return lf;
    }

    @Test
    public void pageRenderedBeforeTheLfJobExistsJoinsThatJob() throws Exception {
        final IjLfPrinter lf = switchedOffOnRoll();
        int jobsBefore = standIn.printer(Kind.LF).jobs().size();
        final Results results = new Results();
        JSONArray pages = new JSONArray().put(page(plain("#ff0000"), "jpeg")).put(page(plain("#0000ff"), "jpeg"));
        // The looper is idled for 2.5 s with the printer off, so the first page is rendered before
        // the job can exist.
        handler(lf, pages, results).startPrint();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return false;
            }
        }, 2500);
        standIn.printer(Kind.LF).powerOn();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return results.finished();
            }
        }, 60000);

        assertNoJobThreadLeft();

        // One job, with both pages, finished once.
        int finished = 0;
        for (JSONObject r : results.list) {
            finished += "true".equals(r.optString("isFinished")) ? 1 : 0;
        }
        assertEquals(results.list.toString(), 1, finished);
        assertEquals("3", results.last().getString("jobStatusId"));
        // One new job only, holding both pages in order, so the page rendered early joined the
        // same job.
        assertEquals(jobsBefore + 1, standIn.printer(Kind.LF).jobs().size());
        PrintJobs.Job job = lastJob(Kind.LF);
        assertEquals(2, job.getPages().size());
        assertPageColour(job.getPages().get(0), Color.RED);
        assertPageColour(job.getPages().get(1), Color.BLUE);
    }

    @Test
    public void cancelWhileARepeatedPageWaitsForTheJobEndsCanceledOnce() throws Exception {
        final IjLfPrinter lf = switchedOffOnRoll();
        int jobsBefore = standIn.printer(Kind.LF).jobs().size();
        final Results results = new Results();
        JSONArray pages = new JSONArray().put(page(plain("#00ff00"), "jpeg")).put(page(plain("#00ff00"), "jpeg"));
        CGAPJobHandler handler = handler(lf, pages, results);
        handler.startPrint();
        // The first page is rendered; the second, the same, waits for the job, which is not made
        // while the printer is off.
        final File rendererDir = FileUtil.getRendererDir(activity);
        // Waits until the renderer dir holds exactly one file, the first page rendered, then idles
        // 1.5 s more so the second page is waiting.
        idleUntil(new Until() {
            @Override
            public boolean done() {
                String[] files = rendererDir.list();
                return files != null && files.length == 1;
            }
        }, 10000);
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return false;
            }
        }, 1500);
        // The thread check comes before power-on, so no job thread is alive to make the LF job
        // once the printer answers again.
        handler.cancelPrint();
        assertNoJobThreadLeft();
        standIn.printer(Kind.LF).powerOn();

        // The cancel is the only result: jobStatusId 5 with isFinished, one finishedCallback and
        // no new job at the printer.
        assertEquals(results.list.toString(), 1, results.list.size());
        assertEquals("5", results.last().getString("jobStatusId"));
        assertEquals("true", results.last().getString("isFinished"));
        assertEquals(1, results.finishedCallbacks.get());
        assertEquals(jobsBefore, standIn.printer(Kind.LF).jobs().size());
    }

    @Test
    public void samePageTwiceIsRenderedOnceAndPrintedTwice() throws Exception {
        Results results = new Results();
        int jobsBefore = standIn.printer(Kind.CS_BJNP).jobs().size();
        // Two identical bmp pages.
        JSONArray pages = new JSONArray().put(page(plain("#00ff00"), "bmp")).put(page(plain("#00ff00"), "bmp"));
        run(handler(printer(Kind.CS_BJNP), pages, results), results);

        assertEquals("3", results.last().getString("jobStatusId"));
        File[] rendered = FileUtil.getRendererDir(activity).listFiles();
        // One rendered file shared by both pages; both stored pages must be byte-identical to it.
        assertEquals(1, rendered.length);
        List<File> printed = pagesSince(Kind.CS_BJNP, jobsBefore);
        assertEquals(2, printed.size());
        byte[] bytes = Files.readAllBytes(rendered[0].toPath());
        assertArrayEquals(bytes, Files.readAllBytes(printed.get(0).toPath()));
        assertArrayEquals(bytes, Files.readAllBytes(printed.get(1).toPath()));
    }

    @Test
    public void bmpAndJpegPagesGiveFilesOfThatType() throws Exception {
        Results results = new Results();
        int jobsBefore = standIn.printer(Kind.CS_BJNP).jobs().size();
        JSONArray pages = new JSONArray().put(page(plain("#ff0000"), "bmp")).put(page(plain("#0000ff"), "jpeg"));
        run(handler(printer(Kind.CS_BJNP), pages, results), results);

        List<File> printed = pagesSince(Kind.CS_BJNP, jobsBefore);
        assertEquals(2, printed.size());
        byte[] first = Files.readAllBytes(printed.get(0).toPath());
        byte[] second = Files.readAllBytes(printed.get(1).toPath());
        // BMP files begin with the bytes "BM" and JPEG files with 0xFF 0xD8, so the first page is
        // BMP and the second JPEG as requested.
        assertEquals('B', first[0]);
        assertEquals('M', first[1]);
        assertEquals(0xff, second[0] & 0xff);
        assertEquals(0xd8, second[1] & 0xff);
        assertPageColour(printed.get(0), Color.RED);
        assertPageColour(printed.get(1), Color.BLUE);
    }

    @Test
    public void cancelDuringRenderingEndsCanceled() throws Exception {
        Results results = new Results();
        int jobsBefore = standIn.printer(Kind.CS_BJNP).jobs().size();
        JSONArray pages = new JSONArray().put(page(plain("#ff0000"), "jpeg")).put(page(plain("#0000ff"), "jpeg"));
        CGAPJobHandler handler = handler(printer(Kind.CS_BJNP), pages, results);
        handler.startPrint();
        // The renderer waits for the main looper, which this thread holds until the cancel.
        Thread.sleep(200);
        assertEquals(0, handler.cancelPrint());
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return results.finished();
            }
        }, 20000);

        // Nothing but the cancel result was reported, and no job reached the printer.
        assertEquals(1, results.list.size());
        assertEquals("5", results.last().getString("jobStatusId"));
        assertEquals("true", results.last().getString("isFinished"));
        assertEquals(1, results.finishedCallbacks.get());
        assertEquals(jobsBefore, standIn.printer(Kind.CS_BJNP).jobs().size());
        assertNoJobThreadLeft();
    }

    @Test
    public void cancelDuringPrintingEndsCanceled() throws Exception {
        // Paper out holds the job at the printer, so it is still printing at the cancel.
        standIn.printer(Kind.CS_BJNP).setState(State.PAPER_OUT);
        final Results results = new Results();
        JSONArray pages = new JSONArray().put(page(plain("#ff0000"), "jpeg"));
        CGAPJobHandler handler = handler(printer(Kind.CS_BJNP), pages, results);
        handler.startPrint();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                // printerStatusId 2 shows the paper-out state has reached the results, so the job
                // is known to be at the printer.
                return results.has("printerStatusId", "2");
            }
        }, 30000);
        assertTrue("no paper-out report: " + results.list, results.has("printerStatusId", "2"));

        handler.cancelPrint();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return results.finished();
            }
        }, 30000);

        assertEquals("5", results.last().getString("jobStatusId"));
        assertEquals("true", results.last().getString("isFinished"));
        assertNoJobThreadLeft();
    }

    @Test
    public void csJobTheFactoryRefusesEndsCanceled() throws Exception {
        final IjCsPrinter cs = (IjCsPrinter) printer(Kind.CS_BJNP);
        // The copy count is saved because the fetched printer is shared; the finally block puts it
        // back for later tests.
        final int copies = cs.getImgPrintSettings().getCopies();
        // The factory makes no cs job for 0 copies.
        cs.getImgPrintSettings().setCopies(0);
        try {
            Results results = new Results();
            int jobsBefore = standIn.printer(Kind.CS_BJNP).jobs().size();
            // The second page, the same, waits for a job to add to.
            JSONArray pages = new JSONArray().put(page(plain("#ff0000"), "jpeg")).put(page(plain("#ff0000"), "jpeg"));
            // run still sees isFinished, carried by the canceled result, which is jobStatusId 5.
            run(handler(cs, pages, results), results);

            assertEquals("5", results.last().getString("jobStatusId"));
            assertEquals(1, results.finishedCallbacks.get());
            assertEquals(jobsBefore, standIn.printer(Kind.CS_BJNP).jobs().size());
            assertNoJobThreadLeft();
        } finally {
            cs.getImgPrintSettings().setCopies(copies);
        }
    }

    @Test
    public void pageThatCannotRenderEndsIn2016() throws Exception {
        final Results results = new Results();
        // The first page is truncated SVG that cannot render; the job must report code 2016 and a
        // jobStatusId 5, and leave no thread behind.
        JSONArray pages = new JSONArray().put(page("<svg xmlns=\"http://www.w3.org/2000/svg\"><rect", "jpeg"))
                .put(page(plain("#0000ff"), "jpeg"));
        handler(printer(Kind.CS_BJNP), pages, results).startPrint();
        idleUntil(new Until() {
            @Override
            public boolean done() {
                return results.has("code", "2016");
            }
        }, 30000);

        assertTrue("no 2016: " + results.list, results.has("code", "2016"));
        assertTrue(results.has("jobStatusId", "5"));
        assertNoJobThreadLeft();
    }
}
