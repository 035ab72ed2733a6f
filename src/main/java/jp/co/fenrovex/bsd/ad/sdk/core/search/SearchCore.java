/*
 * Runs registered SearchPrinter modules over and over until stopped, sending all their results to
 * a single Callback. start copies the holders under mLock and launches a background HandlerThread
 * whose one posted task checks every 200 ms and restarts any holder not currently searching. stop
 * only sets a volatile flag; when the task sees it, the task stops every module, quits the thread
 * and clears mWorking.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.NonNull;

import welraria.Printer;
import welraria.SearchPrinter;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Core procedure for searching printers
 */
public class SearchCore {

    private static final String SEARCH_CORE_THREAD_NAME = "SearchCoreThread";
    private static final int POLLING_CYCLE_MILLISECOND = 200;

    /**
     * Written by stop on the caller's thread and read by the supervisor loop; volatile lets that
     * loop see the change.
     */
    private volatile boolean mCanceled;
    /**
     * Set under mLock in start, but cleared by the supervisor thread without the lock, so it
     * remains true until cleanup has finished.
     */
    private volatile boolean mWorking;
    private final Object mLock = new Object();
    @NonNull private final List<SearchPrinterHolder> mHolders = new ArrayList<>();

    /**
     * Duplicate numbers are not checked; the number is only passed back through onSearchComplete.
     * Modules added during a run wait for the next start.
     */
    public void addModule(int moduleNumber, @NonNull SearchPrinter searchPrinter) {
        synchronized (mLock) {
            mHolders.add(new SearchPrinterHolder(moduleNumber, searchPrinter));
        }
    }

    /**
     * Throws IllegalStateException when no module is registered and does nothing while a run is
     * active. It returns at once, and the searches continue on the supervisor thread.
     */
    public void start(@NonNull final Callback callback) {

        final List<SearchPrinterHolder> holders = new ArrayList<>();
        synchronized (mLock) {
            if (mHolders.size() == 0)
                throw new IllegalStateException();

            if (mWorking)
                return;

            mWorking = true;
            mCanceled = false;

            for (SearchPrinterHolder holder : mHolders) {
                holders.add(holder);
            }
        }

        final HandlerThread supervisorThread =
                                new HandlerThread(SEARCH_CORE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        supervisorThread.start();

        // HandlerThread.getLooper waits for the looper to be prepared; the loop repeats only while
        // it returns null.
        Looper supervisorLooper = null;
        while (supervisorLooper == null) {
            supervisorLooper = supervisorThread.getLooper();
        }

        Handler supervisorHandler = new Handler(supervisorLooper);
        supervisorHandler.post(new Runnable() {
            @Override
            public void run() {
                // Restart any module whose search has finished until stop() is called
                while (true) {
                    if (mCanceled)
                        break;
                    for (SearchPrinterHolder one : holders) {
                        if (!one.isSearching())
                            one.startSearch(callback);
                    }
                    Util.sleep(POLLING_CYCLE_MILLISECOND);
                }
                // Runs only after cancellation, so every module is stopped once on the way out.
                for (SearchPrinterHolder one : holders) {
                    one.stopSearch();
                }
                supervisorThread.quit();
                mWorking = false;
            }
        });

    }

    /**
     * Returns before the modules are stopped; a start call is ignored until the supervisor clears
     * mWorking.
     */
    public void stop() {
        mCanceled = true;
    }

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * onSearchComplete can fire many times per module during one run, because finished modules are
     * restarted on each poll.
     */
    public interface Callback {
        void onSearchResult(Printer target);
        void onSearchComplete(int moduleNumber, int result);
    }

    /**
     * Pairs a module with its index. Its own monitor guards mSearching, which the supervisor reads
     * and the module's completion callback clears.
     */
    private static class SearchPrinterHolder {
        final int mIndex;
        final SearchPrinter mSearchPrinter;
        SearchPrinter.Callback mCallback;
        boolean mSearching;

        SearchPrinterHolder(int index, SearchPrinter target) {
            mIndex = index;
            mSearchPrinter = target;
        }

        void startSearch(final Callback coreCallback) {
            // A new callback is built on each start. It forwards the completion before clearing
            // mSearching, so a restart happens only after that result has been delivered.
            mCallback = new SearchPrinter.Callback() {
                @Override
                public void onSearchResult(Printer target) {
                    coreCallback.onSearchResult(target);
                }
                @Override
                public void onSearchComplete(int result) {
                    coreCallback.onSearchComplete(mIndex, result);
                    synchronized (SearchPrinterHolder.this) {
                        mSearching = false;
                    }
                }
            };
            // mSearching is set before the module starts, so a completion reported before
            // startSearch returns is kept. It stays true only when startSearch returns 0. A refused
            // start is retried on the next cycle.
            synchronized (this) {
                mSearching = true;
            }
            int result = mSearchPrinter.startSearch(mCallback);
            synchronized (this) {
                mSearching = mSearching && (result == 0);
            }
        }

        void stopSearch() {
            mSearchPrinter.stopSearch();
        }

        synchronized boolean isSearching() {
            return mSearching;
        }
    }
}
