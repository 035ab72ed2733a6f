/*
 * Reads and stores the selected LF printer from one of two places: the base PrinterManager's
 * normal storage, or a separate private SharedPreferences file named "printerv4_tmp".
 * getSelectedPrinter(boolean) remembers its flag in mIsTemporary, and the one-argument
 * savePrinter(Printer) reuses that flag. A save therefore goes to whichever store was last read
 * from, so callers wanting the temporary store must read with true before saving through the
 * base-class signature.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import android.content.Context;
import android.content.SharedPreferences;

import welraria.Printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;

public class IjLfPrinterManager extends PrinterManager {
    private static final String PREF_PRINTER_TMP = "printerv4_tmp";

    /**
     * Set only by getSelectedPrinter(boolean); until that runs, savePrinter(Printer) writes to the
     * normal store.
     */
    private boolean mIsTemporary = false;

    public IjLfPrinterManager(Context context) {
        super(context);
    }

    public IjLfPrinter getSelectedPrinter(boolean isTemporary) {
        mIsTemporary = isTemporary;

        if (!mIsTemporary) {
            Printer printer = super.getSelectedPrinter();

            // A stored printer of another type is an error rather than a null result; only a
            // missing printer yields null.
            if (printer != null && !(printer instanceof IjLfPrinter)) {
                throw new RuntimeException("Do not call this function if you are not sure that selected printer is an IJ printer");
            }

            return printer instanceof IjLfPrinter ? (IjLfPrinter) printer : null;
        } else {
            // The temporary branch always builds a new object and loads it from the temporary
            // file, so it never returns null.
            IjLfPrinter result = new IjLfPrinter();
            SharedPreferences preferences = mContext.getSharedPreferences(PREF_PRINTER_TMP, Context.MODE_PRIVATE);
            result.load(preferences);

            return result;
        }
    }

    @Override
    public IjLfPrinter getSelectedPrinter() {
        return getSelectedPrinter(false);
    }

    public void savePrinter(IjLfPrinter printer, boolean isTemporary) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        if (isTemporary) {
            SharedPreferences preferences = mContext.getSharedPreferences(PREF_PRINTER_TMP, Context.MODE_PRIVATE);

            printer.save(preferences);
        } else {
            super.savePrinter(printer);
        }
    }

    @Override
    public void savePrinter(Printer printer) {
        // Any non-LF printer, including null, becomes null here and is rejected by the
        // IllegalArgumentException in the two-argument overload.
        savePrinter(printer instanceof IjLfPrinter ? (IjLfPrinter) printer : null, mIsTemporary);
    }

    public void saveFunctionSettingsTemporarily(IjLfPrinter printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        SharedPreferences preferences = mContext.getSharedPreferences(PREF_PRINTER_TMP, Context.MODE_PRIVATE);

        PrinterPreferencesUtil.saveFunctionSettings(preferences, printer);
    }
}
