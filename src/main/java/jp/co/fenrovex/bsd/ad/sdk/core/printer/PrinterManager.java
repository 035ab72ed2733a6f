/*
 * Stores printers in SharedPreferences. "printer_list" maps each MAC address to a numeric id
 * string, each printer's settings sit in a file named "common_printer" plus its id, and
 * "printer_manager" holds the highest issued id and the selected id. A printer gets its id from
 * that counter the first time it is saved or selected. The counter only grows, so deleted ids are
 * not reused. The selected printer is cached in a static field shared by every instance, and that
 * cache and id assignment are guarded by one static lock. getPrinterById rebuilds a Printer from
 * the category stored in its settings file through IjPrinterFactory or IcpPrinterFactory, then has
 * it load its own fields.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;
import android.content.SharedPreferences;

import welraria.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PrinterManager {
    private static final String PREF_PRINTER_LIST = "printer_list";
    private static final String PREFIX_PREF_COMMON_PRINTER = "common_printer";
    private static final String PREF_PRINTER_MANAGER = "printer_manager";
    private static final String KEY_PRINTER_MANAGER_MAX_ID = "printer_manager_max_id";
    private static final String KEY_PRINTER_MANAGER_SELECTED_ID = "printer_manager_selected_id";
    /**
     * The lock is static, so all PrinterManager instances serialize on it.
     */
    private static final Object LOCK = new Object();

    /**
     * Filled by getSelectedPrinter or setSelectedPrinter, and cleared by deletePrinter.
     */
    private static Printer sSelectedPrinter;
    protected Context mContext;

    public PrinterManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        mContext = context;
    }

    /**
     * Returns null for a MAC address that was never saved or selected.
     */
    public Printer getPrinter(String macAddress) {
        if (macAddress == null) {
            throw new IllegalArgumentException("macAddress cannot be null");
        }
        synchronized (LOCK) {
            SharedPreferences printerListStore = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            String value = printerListStore.getString(macAddress, null);
            if (value == null) {
                return null;
            }
            return getPrinterById(value);
        }
    }

    /**
     * Once the cache is filled, later calls return the same object without reading preferences
     * again.
     */
    public Printer getSelectedPrinter() {
        synchronized (LOCK) {
            if (sSelectedPrinter != null) {
                return sSelectedPrinter;
            }
            SharedPreferences store = mContext.getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            String printerId = store.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null);
            if (printerId == null) {
                return null;
            }
            sSelectedPrinter = getPrinterById(printerId);
            return sSelectedPrinter;
        }
    }

    /**
     * If the settings file has no known category, as happens for an id whose file was never saved
     * or was cleared, no printer is built and an IllegalStateException is thrown. For IJ printers,
     * the device category is read from the same file.
     */
    private Printer getPrinterById(String printerId) {
        Printer printer = null;
        SharedPreferences printerStore = mContext.getSharedPreferences(PREFIX_PREF_COMMON_PRINTER + printerId, Context.MODE_PRIVATE);
        switch (printerStore.getInt(Printer.PREF_KEY_DEVICE_CATEGORY, Printer.DEVICE_CATEGORY_UNKNOWN)) {
        case Printer.DEVICE_CATEGORY_IJ:
            printer = IjPrinterFactory.createIjPrinter(IjPrinter.getIjDeviceCategory(printerStore));
            break;
        case Printer.DEVICE_CATEGORY_ICP:
            printer = IcpPrinterFactory.createIcpPrinter();
            break;
        }
        if (printer == null) {
            throw new IllegalStateException("printer cannot be null");
        }
        printer.load(printerStore);
        return printer;
    }

    /**
     * Entries whose value is not a String are skipped, and a non-numeric id string makes
     * Integer.valueOf throw NumberFormatException.
     */
    public List<Printer> getAllPrinters() {
        SharedPreferences printerList = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        Map<String, ?> map = printerList.getAll();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Object value : map.values()) {
            if (value instanceof String) {
                ids.add(Integer.valueOf((String)value));
            }
        }
        // Ids are sorted as numbers, newest first: ids 1, 2, 9 and 10 come out as 10, 9, 2, 1.
        Collections.sort(ids, Collections.reverseOrder());
        ArrayList<Printer> list = new ArrayList<Printer>();
        for (Integer id : ids) {
            list.add(getPrinterById(String.valueOf(id)));
        }

        return list;
    }

    /**
     * Counts every entry in the list, including any that getAllPrinters would skip.
     */
    public int getNumAllPrinters() {
        SharedPreferences printerList = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        return printerList.getAll().size();
    }

    /**
     * Only the MAC-to-id mapping and the selected id are written here. getPrinterById needs the
     * printer's own settings file, which savePrinter writes. This method always returns true.
     */
    public boolean setSelectedPrinter(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }
        SharedPreferences selectedPrinterStore = mContext.getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences printerListStore = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);

        String address = printer.getMacAddress();
        String printerId = null;
        synchronized (LOCK) {
            if (printerListStore.contains(address)) {
                printerId = printerListStore.getString(address, null);
            }
            else {
                printerId = assignPrinterId(address);
            }

            SharedPreferences.Editor editor = selectedPrinterStore.edit();
            editor.putString(KEY_PRINTER_MANAGER_SELECTED_ID, printerId);
            editor.apply();
            sSelectedPrinter = printer;
        }

        return true;
    }

    /**
     * Must run under LOCK so that two callers cannot take the same id. For example, a stored
     * maximum of 3 yields id "4" and stores 4 as the new maximum. apply updates the in-memory
     * preferences at once, so a later call sees the new maximum.
     */
    private String assignPrinterId(String macAddress) {
        SharedPreferences selectedPrinterStore = mContext.getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
        int maxId = selectedPrinterStore.getInt(KEY_PRINTER_MANAGER_MAX_ID, 0);
        int newId = ++maxId;
        String newIdStr = String.valueOf(newId);

        SharedPreferences.Editor managerEditor = selectedPrinterStore.edit();
        managerEditor.putInt(KEY_PRINTER_MANAGER_MAX_ID, newId);
        managerEditor.apply();

        SharedPreferences printerListStore = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor listEditor = printerListStore.edit();
        listEditor.putString(macAddress, newIdStr);
        listEditor.apply();

        return newIdStr;
    }

    /**
     * If the cached selected printer equals this one, this instance replaces it, so
     * getSelectedPrinter returns the updated object. The settings file is written after the lock
     * is released.
     */
    public void savePrinter(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        String macAddress = printer.getMacAddress();
        if (macAddress == null) {
            throw new IllegalArgumentException("MAC address cannot be null");
        }

        String id = null;
        synchronized (LOCK) {
            if (sSelectedPrinter != null) {
                if (sSelectedPrinter.equals(printer)) {
                    sSelectedPrinter = printer;
                }
            }

            SharedPreferences printerListStore = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            if (printerListStore.contains(macAddress)) {
                id = printerListStore.getString(macAddress, null);
            }
            else {
                id = assignPrinterId(macAddress);
            }
        }

        SharedPreferences printerStore = mContext.getSharedPreferences(PREFIX_PREF_COMMON_PRINTER + id, Context.MODE_PRIVATE);
        printer.save(printerStore);
    }

    /**
     * Clears the printer's settings file and removes its MAC entry. The id counter is left
     * unchanged, so the freed id is not issued again.
     */
    public void deletePrinter(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        synchronized (LOCK) {
            SharedPreferences printerList = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
            String address = printer.getMacAddress();
            String id = printerList.getString(address, null);
            if (id != null) {
                SharedPreferences sp = mContext.getSharedPreferences(PREFIX_PREF_COMMON_PRINTER + id, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.clear();
                editor.apply();
            }

            SharedPreferences.Editor editor = printerList.edit();
            editor.remove(address);
            editor.apply();

            // The stored id is compared too, since the cache is empty until getSelectedPrinter or
            // setSelectedPrinter has run in this process.
            SharedPreferences store = mContext.getSharedPreferences(PREF_PRINTER_MANAGER, Context.MODE_PRIVATE);
            if (printer.equals(sSelectedPrinter)
                    || (id != null && id.equals(store.getString(KEY_PRINTER_MANAGER_SELECTED_ID, null)))) {
                sSelectedPrinter = null;
                SharedPreferences.Editor managerEditor = store.edit();
                managerEditor.putString(KEY_PRINTER_MANAGER_SELECTED_ID, null);
                managerEditor.apply();
            }
        }
    }

    /**
     * Registration is checked by MAC address only, so a different Printer object with the same
     * address counts as registered.
     */
    public boolean isRegistered(Printer printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer cannot be null");
        }
        SharedPreferences store = mContext.getSharedPreferences(PREF_PRINTER_LIST, Context.MODE_PRIVATE);
        String address = printer.getMacAddress();

        return store.contains(address);
    }
}
