package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is to handle network setting change with the specified process
 * margined from others.
 */
public class NetworkConfigurator {
    /**
     *
     * @param usage usage name to bind, which will be an identifier to unbind
     * @param context only application context is recommended to avoid memory leak
     * @return bound result (always true pre-Lollipop)
     * @exception Exception : when an exception occurred
     */
    @WorkerThread
    public static boolean bindDefaultNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
        Mes.i("bindDefaultNetwork:" + usage);
        return getSwitcher(context).bindDefaultNetwork(usage, context);
    }

    /**
     *
     * @param usage usage name to unbind
     * @param context only application context is recommended to avoid memory leak
     * @return unbound result (always true pre-Lollipop)
     */
    public static boolean unbindDefaultNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
        Mes.i("unbindDefaultNetwork:" + usage);
        return getSwitcher(context).unbindDefaultNetwork(usage, context);
    }

    /**
     *
     * @param usage usage name to bind, which will be an identifier to unbind
     * @param context only application context is recommended to avoid memory leak
     * @return bound result (always true pre-Lollipop)
     */
    @WorkerThread
    public static boolean bindWifiNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
        Mes.i("bindWifiNetwork:" + usage);
        return getSwitcher(context).bindWifiNetwork(usage, context);
    }

    /**
     *
     * @param usage usage name to unbind
     * @param context only application context is recommended to avoid memory leak
     * @return unbound result (always true pre-Lollipop)
     */
    public static boolean unbindWifiNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
        Mes.i("unbindWifiNetwork:" + usage);
        return getSwitcher(context).unbindWifiNetwork(usage, context);
    }

    /**
     * Clear all usage.
     */
    @VisibleForTesting
    static void clear() {
        // Only forgets the switchers. Bindings and registered callbacks already made are not
        // undone.
        sSwitchers.clear();
    }

    /**
     * One switcher per process id. Within a process the pid does not change, so this normally
     * holds one entry.
     */
    private static final SparseArray<NetworkSwitcher> sSwitchers = new SparseArray<>();

    @NonNull
    private synchronized static NetworkSwitcher getSwitcher(@NonNull Context context) {
        int pid = android.os.Process.myPid();
        NetworkSwitcher switcher = sSwitchers.get(pid);
        if (switcher == null) {
            // This context is captured by the switcher's Wi-Fi callback for as long as the
            // switcher lives. That is why an application context is advised.
            switcher = new NetworkSwitcher(context);
            sSwitchers.put(pid, switcher);
        }
        return switcher;
    }

    /**
     * Holds the process binding as NONE, DEFAULT or WIFI. Usages of one kind share the binding. A
     * request for the other kind blocks until the last usage of the current kind is released.
     */
    private static class NetworkSwitcher {
        private static final int PREFERRED_NETWORK_NONE = 0;
        private static final int PREFERRED_NETWORK_DEFAULT = 1;
        private static final int PREFERRED_NETWORK_WIFI = 2;
        /**
         * Bounds only the wait for onAvailable after a Wi-Fi request. Waiting for the other kind
         * to be released has no timeout.
         */
        private static final int WAIT_SECONDS_REQUEST_NETWORK_CALLBACK = 10;

        /**
         * Reentrant because the bind methods hold the lock while calling helpers that lock it
         * again.
         */
        private final Lock mLock = new ReentrantLock();
        private final Condition mWaitingNetworkChangeable = mLock.newCondition();
        private final Condition mWaitingNetworkWifi = mLock.newCondition();

        /**
         * A set, so binding the same usage name twice needs only one unbind.
         */
        private final Set<String> mUsageSet = new HashSet<>();
        private final ConnectivityManager.NetworkCallback mRequestWifiCallback;
        private int mPreferredNetwork = PREFERRED_NETWORK_NONE;

        NetworkSwitcher(@NonNull final Context context) {
            // Before Lollipop there is no callback, and every bind or unbind returns true without
            // doing anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRequestWifiCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        mLock.lock();
                        // The callback can fire after the preference has changed. Binding only
                        // while WIFI is preferred keeps a late callback from replacing the default
                        // binding.
                        if (mPreferredNetwork == PREFERRED_NETWORK_WIFI) {
                            Mes.d("Set the Wi-Fi network");
                            try {
                                bindNetwork(network, context);
                            }
                            catch (Exception e) {
                                Mes.e("" + e);
                            }
                        } else {
                            Mes.e("Cannot set the Wi-Fi network; current preferred network is " + mPreferredNetwork);
                        }
                        // Signals even when binding failed or was skipped, so bindWifiNetwork then
                        // returns true instead of timing out.
                        mWaitingNetworkWifi.signalAll();
                        mLock.unlock();
                    }
                };
            } else {
                mRequestWifiCallback = null;
            }
        }

        /**
         * Never call this method on the UI thread. If called, it throws an IllegalStateException.
         *
         * If the Wi-Fi network is being used, it falls into wait until no network usages exist.
         * If passed a usage, it maintains binding the default network until nothing use it.
         * @param usage usage to bind
         * @param context context
         * @return true in case of success, false in case of failure
         * @exception Exception : when Exception occurred
         */
        @WorkerThread
        boolean bindDefaultNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
            // throw IllegalStateException never to stop UI thread
            if (isUiThread()) {
                throw new IllegalStateException("Don't call this method on the UI thread");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;

            // The lock stays held across waitNetworkAvailable. This works because Condition.await
            // releases every hold while waiting.
            mLock.lockInterruptibly();

            try {
                waitNetworkAvailable(PREFERRED_NETWORK_DEFAULT);

                // The usage is recorded before the early return, so every successful bind needs a
                // matching unbind.
                mUsageSet.add(usage);
                if (mPreferredNetwork == PREFERRED_NETWORK_DEFAULT) {
                    return true;
                }

                mPreferredNetwork = PREFERRED_NETWORK_DEFAULT;
                // A null network binds the process back to the system default.
                bindNetwork(null, context);
            } catch (Exception e) {
                // This also wraps an InterruptedException from waiting in a plain Exception.
                throw new Exception(e);
            } finally {
                mLock.unlock();
            }
            return true;
        }

        boolean unbindDefaultNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
            return unbindNetwork(PREFERRED_NETWORK_DEFAULT, usage, context);
        }

        /**
         * Never call this method on the UI thread. If called, it throws an IllegalStateException.
         *
         * If the default network is being used, it falls into wait until no network usages exist.
         * If passed a usage, it maintains binding Wi-Fi network until nothing use it.
         * @param usage usage to bind
         * @param context to request the connectivity manager
         * @return true in case of success, false in case of failure
         * @exception Exception : when Exception occurred
         */
        @WorkerThread
        boolean bindWifiNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
            // throw IllegalStateException never to stop UI thread
            if (isUiThread()) {
                throw new IllegalStateException("Don't call this method on the UI thread");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;

            final boolean success;
            mLock.lockInterruptibly();

            try {
                waitNetworkAvailable(PREFERRED_NETWORK_WIFI);

                mUsageSet.add(usage);
                // Returns without waiting for onAvailable, even if an earlier request timed out.
                if (mPreferredNetwork == PREFERRED_NETWORK_WIFI) {
                    return true;
                }

                // Set before the request, because onAvailable binds only while WIFI is preferred.
                mPreferredNetwork = PREFERRED_NETWORK_WIFI;
                Mes.d("Request the Wi-Fi network");
                NetworkRequest requestWifi = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    // The callback stays registered until the last Wi-Fi usage is unbound.
                    manager.requestNetwork(requestWifi, mRequestWifiCallback);
                } catch (Exception e) {
                    // Nothing was requested, so the usage and the preference go back to none.
                    mUsageSet.remove(usage);
                    mPreferredNetwork = PREFERRED_NETWORK_NONE;
                    throw new Exception(e);
                }

                // await releases the lock so that onAvailable can take it. It returns false after
                // 10 seconds without a signal. The usage and preference stay recorded even on
                // timeout, so the caller must still unbind.
                success = mWaitingNetworkWifi.await(WAIT_SECONDS_REQUEST_NETWORK_CALLBACK, TimeUnit.SECONDS);
                if (!success) {
                    Mes.e("Timeout: callback function is not called");
                }
            } finally {
                mLock.unlock();
            }
            return success;
        }

        boolean unbindWifiNetwork(@NonNull String usage, @NonNull Context context) throws Exception {
            return unbindNetwork(PREFERRED_NETWORK_WIFI, usage, context);
        }

        /**
         * Returns when nothing is bound or the wanted kind already is. It loops because another
         * thread may bind the other kind first.
         */
        private void waitNetworkAvailable(int preferredNetwork) throws InterruptedException {
            mLock.lock();

            try {
                while (true) {
                    if (mPreferredNetwork == PREFERRED_NETWORK_NONE
                            || mPreferredNetwork == preferredNetwork) {
                        return;
                    }

                    Mes.d("Waiting for the network being available; current = "
                            + getNetworkName(mPreferredNetwork));
                    mWaitingNetworkChangeable.await();
                }
            } finally {
                mLock.unlock();
            }
        }

        /**
         * @param network bind network to it.
         * @param context bind network on this context.
         * @exception Exception : when an exception occurred
         */
        private void bindNetwork(@Nullable Network network, @NonNull Context context) throws Exception {
            mLock.lock();

            try {
                // From Marshmallow on, bindProcessToNetwork takes the place of
                // setProcessDefaultNetwork.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.bindProcessToNetwork(network);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                } else {
                    throw new UnsupportedOperationException();
                }
            } catch (Exception e) {
                throw new Exception(e);
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Returns true if already NONE, and false if the other kind is bound. Otherwise it returns
         * whether this usage was held. The binding is dropped only when no usage remains.
         */
        private boolean unbindNetwork(int preferredNetwork, @NonNull String usage, @NonNull Context context) throws Exception {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
            boolean usageRemoved = false;

            mLock.lock();

            try {
                if (mPreferredNetwork == PREFERRED_NETWORK_NONE) {
                    // The network is already unbound.
                    Mes.d("Network is already unbound");
                    // Signals anyway so that waiting binders recheck the state.
                    mWaitingNetworkChangeable.signalAll();
                    return true;
                }
                if (mPreferredNetwork != preferredNetwork) {
                    Mes.e("Cannot unbind network; current = " + getNetworkName(mPreferredNetwork));
                    return false;
                }
                usageRemoved = mUsageSet.remove(usage);

                // Other usages still need the binding, so it is kept.
                if (mUsageSet.size() != 0) return usageRemoved;
                // Only Wi-Fi needs an active reset. For DEFAULT the process already points at the
                // system default, so clearing the state is enough.
                if (preferredNetwork == PREFERRED_NETWORK_WIFI) {
                    // unregister wifi request
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    try {
                        cm.unregisterNetworkCallback(mRequestWifiCallback);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (cm.getBoundNetworkForProcess() != null) {
                                cm.bindProcessToNetwork(null);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Network defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
                            if (defaultNetwork != null) {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                        }
                    }
                    catch (Exception e) {
                        throw new Exception(e);
                    }
                }

                Mes.d("Network reset to none");
                mPreferredNetwork = PREFERRED_NETWORK_NONE;
                // Wakes binders of either kind that are blocked in waitNetworkAvailable.
                mWaitingNetworkChangeable.signalAll();
            } finally {
                mLock.unlock();
            }
            return usageRemoved;
        }

        private boolean isUiThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        private String getNetworkName(int network) {
            switch (network) {
                case PREFERRED_NETWORK_NONE:
                    return "none";
                case PREFERRED_NETWORK_DEFAULT:
                    return "default";
                case PREFERRED_NETWORK_WIFI:
                    return "wifi";
                default:
                    // Only the three preference constants are valid here.
                    throw new IllegalArgumentException();
            }
        }
    }
}
