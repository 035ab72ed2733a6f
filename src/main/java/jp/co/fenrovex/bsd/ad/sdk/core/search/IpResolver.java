package jp.co.fenrovex.bsd.ad.sdk.core.search;

import welraria.Printer;
import welraria.SearchPrinter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * Resolves IP addresses from specified MAC addresses.
 */
public class IpResolver {

    public static final int DEFAULT_TIMEOUT_MILLISECOND = 10000;
    private static final int MONITORING_CYCLE_MILLISECOND = 100;

    private SearchCore mSearchCore = new SearchCore();
    private int mModuleIndex = 0;
    private ArrayList<String> mMacList = new ArrayList<>();
    private int mTimeout = DEFAULT_TIMEOUT_MILLISECOND;

    /**
     * Adds SearchPrinter module to the printer search module.
     * @param module SearchPrinter module
     * @return This object
     */
    public IpResolver addModule(SearchPrinter module){
        // Modules are numbered 0, 1, 2 in the order they are added.
        mSearchCore.addModule(mModuleIndex++, module);
        return this;
    }

    /**
     * Adds a target MAC address.
     * @param macAddress MAC address
     * @return This object
     */
    public IpResolver addTarget(String macAddress) {
        if(macAddress == null){
            throw new IllegalArgumentException();
        }

        // Lowercasing with a fixed locale keeps the comparison independent of the device locale.
        // Mixed-case input therefore matches printer MACs.
        macAddress = macAddress.toLowerCase(Locale.ENGLISH);

        // Duplicate targets are kept only once.
        if(!mMacList.contains(macAddress)){
            mMacList.add(macAddress);
        }
        return this;
    }

    /**
     * Sets timeout. Default value is {@link #DEFAULT_TIMEOUT_MILLISECOND}.
     * @param timeoutMillisecond timeout in millisecond
     * @return This object
     */
    public IpResolver setTimeout(int timeoutMillisecond) {
        mTimeout = timeoutMillisecond;
        return this;
    }

    /**
     * Starts resolving IP address and waits until it resolved. If this thread is
     * interrupted during resolving, this method cancels search and returns <code>null</code>.
     * @return Printer
     */
    public Printer resolve(){
        // At least one addTarget call is required. start also throws if no module was added.
        if(mMacList.size() < 1){
            // No target.
            throw new IllegalArgumentException();
        }
        // A non-positive timeout is replaced with the default, and that default stays in effect
        // for later calls.
        if(mTimeout <= 0){
            mTimeout = DEFAULT_TIMEOUT_MILLISECOND;
        }

        Mes.d("Starts IP resolution.");

        // The callback stores the result that the polling loop reads on another thread.
        final AtomicReference<Printer> targetPrinter = new AtomicReference<>();

        SearchCore.Callback searchCallback = new SearchCore.Callback() {
            @Override
            public void onSearchResult(Printer printer) {
                if(printer == null || printer.getMacAddress() == null) {
                    Mes.e("");
                    return;
                }

                String macAddress = printer.getMacAddress().toLowerCase(Locale.ENGLISH);
                if(!mMacList.contains(macAddress)) {
                    // Macaddress isn't registered.
                    return;
                }
                // Any registered MAC ends the wait. If several match before the next poll, the
                // last one wins.
                targetPrinter.set(printer);
            }

            @Override
            public void onSearchComplete(int moduleIndex, int result) {
            }
        };

        mSearchCore.start(searchCallback);

        Timeout timeout = new Timeout(mTimeout);
        // Polls every 100 ms, so the 10000 ms default allows about 100 checks.
        while(true){
            if(timeout.over()){
                Mes.w("Could not find printer.");
                break;
            }
            if(targetPrinter.get() != null){
                Mes.d("Found!: " + targetPrinter.get().getModelName());
                break;
            }
            try {
                Thread.sleep(MONITORING_CYCLE_MILLISECOND);
            } catch (InterruptedException e) {
                Mes.d("IP resolution was canceled.");
                // Restores the interrupt flag so the caller can still see the cancellation.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Runs on every exit. It only requests the stop; the modules are stopped later on the
        // supervisor thread.
        mSearchCore.stop();

        return targetPrinter.get();
    }

}
