/*
 * The start: a Cordova host for the plugin, run on Robolectric's Android (not a test).
 * It registers canon.sdk.rendering.CordovaPrinter by class name as a Cordova app's config.xml does,
 * reads lines "action {json}" from standard input, hands each to the plugin manager, and prints
 * every result the plugin sends back as one line: callback id, status, message.
 * A line "wait <ms>" waits that long for results; lines starting with "#" are skipped; ${user.dir}
 * stands for the working directory.
 */
package canon.sdk.rendering.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CordovaHost {
    /** Results are awaited until none has come for this long (ms). */
    private static final long QUIET_MS = Long.getLong("host.quietMs", 3000);

    /** How long a call's first result is awaited (ms). */
    private static final long ANSWER_MS = 60000;

    private final AtomicLong mLastResult = new AtomicLong();
    private final AtomicBoolean mAnswered = new AtomicBoolean();
    private volatile String mCallbackId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(CordovaHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty(Util.PROPERTY_BROADCAST_ADDRESS) == null) {
            System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, "127.0.0.1");
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaWebViewImpl webView = start(activity, new ResultSink() {
            @Override
            public void onResult(String callbackId, PluginResult result) {
                mLastResult.set(System.currentTimeMillis());
                if (callbackId.equals(mCallbackId)) {
                    mAnswered.set(true);
                }
                System.out.println(callbackId + " " + PluginResult.Status.values()[result.getStatus()]
                        + " " + result.getMessage());
            }
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        int count = 0;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            // file paths given to the plugin are absolute, as an app's are
            String json = space < 0 ? "{}" : line.substring(space + 1).trim()
                    .replace("${user.dir}", System.getProperty("user.dir"));
            if (action.equals("wait")) {
                idle(Long.parseLong(json), 0);
                continue;
            }
            String callbackId = "CordovaPrinter" + (++count);
            System.out.println("> " + callbackId + " " + action + " " + json);
            mLastResult.set(System.currentTimeMillis());
            mAnswered.set(false);
            mCallbackId = callbackId;
            Thread bridge = exec(webView, action, callbackId, json);
            // as an app awaits its call's callback: until the first result, then until results stop
            long start = System.currentTimeMillis();
            while (bridge.isAlive() || !mAnswered.get() && System.currentTimeMillis() - start < ANSWER_MS) {
                idle(20, 0);
            }
            idle(0, QUIET_MS);
        }
        idle(0, QUIET_MS);
    }

    /** Receives each result the plugin sends. */
    public interface ResultSink {
        void onResult(String callbackId, PluginResult result);
    }

    /**
     * Brings up Cordova on the activity with the plugin registered by class name, Wi-Fi on.
     * @return the web view whose plugin manager takes the calls.
     */
    public static CordovaWebViewImpl start(Activity activity, final ResultSink sink) {
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // the device is on Wi-Fi: that is its active network
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                sink.onResult(callbackId, result);
            }
        };
        webView.init(cordova, Collections.singletonList(
                new PluginEntry("CordovaPrinter", "canon.sdk.rendering.CordovaPrinter", false)), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
        return webView;
    }

    /**
     * Calls the plugin as Cordova's JavaScript bridge does: on a thread of its own, not the UI thread.
     * @return the bridge thread, started.
     */
    public static Thread exec(final CordovaWebViewImpl webView, final String action, final String callbackId,
            final String json) {
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.getPluginManager().exec("CordovaPrinter", action, callbackId, "[" + json + "]");
                } catch (Throwable e) {
                    // Cordova's bridge catches and logs what exec throws; the call then gets no result.
                    System.out.println(callbackId + " EXCEPTION " + e);
                }
            }
        }, "JavaBridge");
        bridge.start();
        return bridge;
    }

    /** Runs the main looper for at least minMs, and until no result came for quietMs. */
    private void idle(long minMs, long quietMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < minMs
                || System.currentTimeMillis() - mLastResult.get() < quietMs) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
