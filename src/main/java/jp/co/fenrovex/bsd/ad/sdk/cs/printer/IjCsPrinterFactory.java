package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import androidx.annotation.Nullable;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterUtil;

public class IjCsPrinterFactory implements IjPrinterFactory.Factory {

    public static IjCsPrinterFactory getInstance() {
        return sInstance;
    }

    @Nullable
    @Override
    public IjPrinter create(int type) {
        // Only type 1 yields a printer; every other type gets null.
        return type == 1 ? new IjCsPrinter() : null;
    }

    @Nullable
    @Override
    public IjPrinter create(IjPrinter src) {
        IjCsPrinter printer = new IjCsPrinter();
        PrinterUtil.copyFields(src, printer);
        // the copy brings the source's sub category (-1 for a found printer); a CS printer stays CS
        printer.setIjDeviceCategory(IjPrinter.IJ_DEVICE_CATEGORY_CS);
        // The copy is returned only when parseCapabilities reports 0 on the copied fields;
        // otherwise the caller gets null.
        return printer.parseCapabilities() == 0 ? printer : null;
    }

    private IjCsPrinterFactory() {
    }

    private static IjCsPrinterFactory sInstance = new IjCsPrinterFactory();
}
