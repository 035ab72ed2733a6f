/*
 * Keeps a static list of Factory implementations that build IjPrinter objects. Each
 * createIjPrinter overload asks the factories in the order they were registered and returns the
 * first non-null printer. It returns null when no factory matches or none is registered.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

public class IjPrinterFactory {
    public interface Factory {
        public @Nullable IjPrinter create(final int deviceCategory);

        @WorkerThread public @Nullable IjPrinter create(final IjPrinter base);
    }

    private IjPrinterFactory() {
        // do nothing
    }

    /**
     * Registration order sets priority: a factory added earlier is asked first.
     */
    private static List<Factory> sIjPrinterFactoryList = new ArrayList<>();

    public static void addIjPrinterFactory(final Factory factory) {
        sIjPrinterFactoryList.add(factory);
    }

    /**
     * The factory that receives the base printer is marked for worker threads, so this overload
     * may block and should not run on the main thread.
     */
    @WorkerThread public static @Nullable IjPrinter createIjPrinter(final IjPrinter base) {
        IjPrinter printer = null;

        for (final Factory factory : sIjPrinterFactoryList) {
            if ((printer = factory.create(base)) != null) {
                break;
            }
        }

        return printer;
    }

    public static @Nullable IjPrinter createIjPrinter(final int deviceCategory) {
        IjPrinter printer = null;

        for (final Factory factory : sIjPrinterFactoryList) {
            if ((printer = factory.create(deviceCategory)) != null) {
                break;
            }
        }

        return printer;
    }
}
