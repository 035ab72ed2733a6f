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
    public IjPrinter create(int deviceCategory) {
        // Only IJ_DEVICE_CATEGORY_CS yields a printer; every other category gets null.
        return deviceCategory == IjPrinter.IJ_DEVICE_CATEGORY_CS ? new IjCsPrinter() : null;
    }

    @Nullable
    @Override
    public IjPrinter create(IjPrinter originalInstance) {
        IjCsPrinter newInstance = new IjCsPrinter();
        PrinterUtil.copyFields(originalInstance, newInstance);
        // the copy brings the source's sub category (-1 for a found printer); a CS printer stays CS
        newInstance.setIjDeviceCategory(IjPrinter.IJ_DEVICE_CATEGORY_CS);
        // The copy is returned only when parseCapabilities reports 0 on the copied fields;
        // otherwise the caller gets null.
        return newInstance.parseCapabilities() == 0 ? newInstance : null;
    }

    private IjCsPrinterFactory() {
    }

    private static IjCsPrinterFactory sInstance = new IjCsPrinterFactory();
}
