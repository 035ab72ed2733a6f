package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import androidx.annotation.Nullable;

import welraria.Printer;

/**
 * Builds printers of the ICP family (device category 2). This SDK drives IJ printers only, so
 * there is none to build: a stored ICP entry is refused by {@link PrinterManager}.
 */
class IcpPrinterFactory {

    private IcpPrinterFactory() {
    }

    static @Nullable Printer createIcpPrinter() {
        return null;
    }
}
