package canon.sdk.rendering;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import stubs.printer.PrinterStandIn;

/**
 * Test helper: one printer stand-in for every plugin test of the test run, on one address.
 * The plugin's search object is static and keeps the broadcast address of its first search for
 * the life of the process (CGAPSearchPrinter), so a second stand-in on another address would not
 * be found by later test classes. It is started on first use and closed when the JVM exits.
 */
final class SharedPrinterStandIn {

    private static PrinterStandIn sStandIn;

    private SharedPrinterStandIn() {
    }

    /** @return the stand-in, started if needed, with the address setting pointing at it. */
    static synchronized PrinterStandIn get() {
        if (sStandIn == null) {
            try {
                sStandIn = PrinterStandIn.startOnFreeAddress(Files.createTempDirectory("pages").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            final PrinterStandIn standIn = sStandIn;
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        }
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, sStandIn.getDiscoveryAddress());
        return sStandIn;
    }
}
