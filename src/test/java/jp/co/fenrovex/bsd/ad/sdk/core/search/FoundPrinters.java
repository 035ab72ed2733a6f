/*
 * Runs one IjSearch with the given context and collects each reported printer into a map keyed by
 * its MAC address, cast to IjPrinter. The callback may fill the map on the search's own thread, so
 * both the writes and the final copy lock the map. The caller blocks until onSearchComplete, and
 * the assertion fails after ten seconds without it.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import welraria.Printer;
import welraria.SearchPrinter;

/** Test helper: the printers one IjSearch finds, by MAC address. */
public final class FoundPrinters {

    private FoundPrinters() {
    }

    public static Map<String, IjPrinter> byMac(Context context) throws InterruptedException {
        final Map<String, IjPrinter> found = new HashMap<>();
        final CountDownLatch done = new CountDownLatch(1);
        new IjSearch(context).startSearch(new SearchPrinter.Callback() {
            @Override
            public void onSearchResult(Printer target) {
                synchronized (found) {
                    // A second report under the same MAC address replaces the first, so the map
                    // holds one printer per address.
                    found.put(target.getMacAddress(), (IjPrinter) target);
                }
            }

            @Override
            public void onSearchComplete(int result) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        synchronized (found) {
            // Returns a copy, so the caller never holds the map the callback writes to.
            return new HashMap<>(found);
        }
    }
}
