package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.content.Context;

import androidx.annotation.NonNull;

import welraria.Printer;
import welraria.SearchPrinter;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * SearchPrinter implementation combining SNMP and BJNP searches
 */
public class IjSearch implements SearchPrinter {

    private final SnmpSearch mSnmpSearch;
    private final BjnpSearch mBjnpSearch;

    private int mSnmpResultCode = -1;
    private int mBjnpResultCode = -1;
    private final Object mLock = new Object();

    /**
     * Constructor
     * @param context Context that uses this search module
     */
    public IjSearch(@NonNull Context context) {
        // Both searches use the same broadcast address.
        String broadcastAddress = Util.getWifiBroadcastAddress(context);
        mSnmpSearch = new SnmpSearch(broadcastAddress);
        mBjnpSearch = new BjnpSearch(broadcastAddress);
    }

    /**
     * Constructor.
     * @param broadcastAddress Broadcast address
     */
    public IjSearch(@NonNull String broadcastAddress) {
        mSnmpSearch = new SnmpSearch(broadcastAddress);
        mBjnpSearch = new BjnpSearch(broadcastAddress);
    }

    /*
     * start search Printer
     * @param callback callback for Printer found, complete.
     *  <br>(callback required)
     * @return 0 When search started
     *           <br>-1  When previous search is executing.
     */
    @Override
    public int startSearch(@NonNull Callback callback) {
        // The busy check and the reset happen under one lock. Both codes must be back at -1 before
        // either search starts, so the merged completion waits for both.
        synchronized (mLock) {
            if(mSnmpSearch.isWorking() || mBjnpSearch.isWorking()) {
                return -1;
            }
            // -1 means this search has not reported completion yet.
            mBjnpResultCode = -1;
            mSnmpResultCode = -1;
        }

        // when return value of startSearch is other than 0,
        //　we design it inexecutable.
        if (mSnmpSearch.startSearch(getWrappedCallback(ProtocolType.SNMP, callback))
                != 0) {
            throw new RuntimeException();
        }
        if (mBjnpSearch.startSearch(getWrappedCallback(ProtocolType.BJNP, callback))
                != 0) {
            throw new RuntimeException();
        }
        return 0;
    }

    /*
     * stop search
     * @return always 0
     */
    @Override
    public int stopSearch() {
        synchronized (mLock) {
            mSnmpSearch.stopSearch();
            mBjnpSearch.stopSearch();
            return 0;
        }
    }

    // searchProduct: ProtocolType.SNMP or ProtocolType.BJNP
    private Callback getWrappedCallback(final int searchProduct, final Callback callback){
        return new Callback() {

            @Override
            public void onSearchResult(Printer target) {
                callback.onSearchResult(target);
            }

            @Override
            public void onSearchComplete(int result) {
                int wholeResult;

                synchronized (mLock) {
                    if(searchProduct == ProtocolType.SNMP) {
                        mSnmpResultCode = result;
                    } else if(searchProduct == ProtocolType.BJNP) {
                        mBjnpResultCode = result;
                    } else {
                        // Fail
                        throw new IllegalArgumentException();
                    }
                    // Merging under the lock means only the later of the two completions sees both
                    // codes set. onSearchComplete is therefore forwarded once per run.
                    wholeResult = mergeResultCodes(mSnmpResultCode, mBjnpResultCode);
                }
                // send callback when printer search is over
                if(wholeResult != -1) {
                    // This is called outside the lock, so the client callback never runs while
                    // mLock is held.
                    callback.onSearchComplete(wholeResult);
                }
            }
        };
    }

    // -1 while either search is still running; otherwise 1 takes precedence over 2, then 0
    private static int mergeResultCodes(int resultCode1, int resultCode2){
        if(resultCode1 == -1 ||
            resultCode2 == -1) {
            return -1;
        }
        if(resultCode1 == 1 ||
            resultCode2 == 1) {
            return 1;
        }
        if(resultCode1 == 2 ||
            resultCode2 == 2) {
            return 2;
        }
        return 0;
    }
}
