/*
 * Tests IjSearch against the printers of PrinterStandIn, whose discovery address goes into the
 * broadcast-address system property before the first test and is removed after the last. Each test
 * hands IjSearch a Results collector and waits on its latch for the completion callback. The tests
 * expect result 0 from a search that ran to its end, 1 from one ended by stopSearch, and each
 * emulated printer reported once with matching details.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import stubs.printer.EmulatedPrinter;
import stubs.printer.PrinterStandIn;
import welraria.Printer;
import welraria.SearchPrinter;

@RunWith(RobolectricTestRunner.class)
public class IjSearchTest {

    private static PrinterStandIn standIn;

    @BeforeClass
    public static void startPrinters() throws Exception {
        standIn = PrinterStandIn.startOnFreeAddress(Files.createTempDirectory("pages").toFile());
        // A search built from a context with no Wi-Fi address falls back to this property, as
        // BroadcastAddressTest checks, so this points such a search at the emulated printers.
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        // standIn stays null if startOnFreeAddress threw, and the cleanup must still clear the
        // property.
        if (standIn != null) {
            standIn.stop();
        }
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    /** Collects what a search reports. */
    private static class Results implements SearchPrinter.Callback {
        /**
         * Synchronized lists, because the callbacks may run on the search's threads while the test
         * thread reads them.
         */
        final List<Printer> found = Collections.synchronizedList(new ArrayList<Printer>());
        final List<Integer> completions = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * Counted down only by onSearchComplete, so awaiting it waits for the end of the search,
         * not for the first result.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onSearchResult(Printer target) {
            found.add(target);
        }

        @Override
        public void onSearchComplete(int result) {
            completions.add(result);
            done.countDown();
        }
    }

    @Test
    public void findsEachPrinterOnceWithModelAddressAndMac() throws Exception {
        // the context has no Wi-Fi address, so the search goes to the address setting
        IjSearch search = new IjSearch(RuntimeEnvironment.getApplication());
        Results r = new Results();

        // startSearch must return 0; the printers then arrive only through the callback.
        assertEquals(0, search.startSearch(r));
        assertTrue(r.done.await(10, TimeUnit.SECONDS));

        // Exactly one completion with result 0; a second onSearchComplete would show as a longer
        // list.
        assertEquals(Collections.singletonList(0), r.completions);
        // Together with the check below that each emulated printer matches exactly once, a total
        // of three rules out both duplicates and strays.
        assertEquals(3, r.found.size());
        for (EmulatedPrinter p : standIn.printers()) {
            int matches = 0;
            for (Printer f : r.found) {
                if (f.getMacAddress().equals(p.macAddress)) {
                    matches++;
                    assertEquals(p.address, f.getIpAddress());
                    assertEquals(p.modelName, f.getModelName());
                    assertEquals(p.deviceId, ((IjPrinter) f).getDeviceId());
                }
            }
            // The printer's toString labels a failed count.
            assertEquals(p.toString(), 1, matches);
        }
    }

    @Test
    public void stoppedSearchCompletes() throws Exception {
        // This constructor takes the discovery address directly instead of reading it from a
        // context.
        IjSearch search = new IjSearch(standIn.getDiscoveryAddress());
        Results r = new Results();

        search.startSearch(r);
        // Stopped at once: the callback must still come, and with result 1 instead of 0.
        search.stopSearch();

        assertTrue(r.done.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(1), r.completions);
    }

    @Test
    public void addressWithNothingBehindCompletesWithNone() throws Exception {
        // A loopback address where nothing answers: the search must still complete with result 0
        // and no printers.
        IjSearch search = new IjSearch("127.0.0.254");
        Results r = new Results();

        search.startSearch(r);

        assertTrue(r.done.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(0), r.completions);
        assertTrue(r.found.isEmpty());
    }
}
