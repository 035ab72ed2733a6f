package canon.sdk.rendering;

import android.content.Context;
import android.os.RemoteException;

import welraria.SearchPrinter;

import jp.co.fenrovex.bsd.ad.sdk.core.search.IjSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Printer discovery for the plugin, over IjSearch (BJNP and SNMP).
 * Each run reports every printer found and then one completion code: 0 or more for a normal end,
 * a negative code when the search could not be started.
 */
public class CGAPSearchPrinter {

    /** How long a start waits for the previous run to wind down (ms). */
    private static final int START_WAIT_MS = 5000;

    private IjSearch mSearch;

    /** Broadcast address the kept search sends to. */
    private String mAddress;

    /**
     * Prepares the next run: the search of the previous run is reused once it has wound down,
     * unless the broadcast address has changed.
     */
    public synchronized void init() {
        SDKCustomLog.d("CGAPSearchPrinter", "init");
    }

    /**
     * Starts one search run.
     * @param ctx context that gives the broadcast address.
     * @param callback receives each printer and the completion.
     * @throws RemoteException never thrown by the network search; kept for searches served by a service.
     */
    public void start(Context ctx, SearchPrinter.Callback callback) throws RemoteException {
        IjSearch search;
        synchronized (this) {
            // The search is kept while the network's broadcast address stays the same.
            String address = Util.getWifiBroadcastAddress(ctx);
            if (mSearch == null || !address.equals(mAddress)) {
                if (mSearch != null) {
                    mSearch.stopSearch();
                }
                mSearch = new IjSearch(address);
                mAddress = address;
            }
            search = mSearch;
        }
        Timeout timeout = new Timeout(START_WAIT_MS);
        int ret;
        while (true) {
            try {
                ret = search.startSearch(callback);
            } catch (RuntimeException e) {
                SDKCustomLog.printStackTrace(e);
                ret = -2;
            }
            if (ret != -1 || timeout.isOver()) {
                break;
            }
            // The previous run is still winding down.
            Util.sleep(50);
        }
        if (ret != 0) {
            callback.onSearchComplete(-1);
        }
    }

    /**
     * Stops the running search, if any; it does not wait.
     * @return 0.
     */
    public synchronized int stop() {
        if (mSearch != null) {
            return mSearch.stopSearch();
        }
        return 0;
    }
}
