package canon.sdk.rendering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import canon.sdk.rendering.example.CordovaHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Test helper: calls the plugin through Cordova's PluginManager as the host example does (on a
 * bridge thread, the main looper idled meanwhile) and collects the results of each call.
 */
public class PluginCalls {

    private final Activity mActivity;
    private final CordovaWebViewImpl mWebView;
    private final Map<String, List<PluginResult>> mResults = new HashMap<>();
    private int mCount;

    public PluginCalls() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWebView = CordovaHost.start(mActivity, new CordovaHost.ResultSink() {
            @Override
            public void onResult(String callbackId, PluginResult result) {
                synchronized (mResults) {
                    results(callbackId).add(result);
                }
            }
        });
    }

    public Activity activity() {
        return mActivity;
    }

    /** Sends an action; returns its callback id once execute() has returned. */
    public String send(String action, String json) {
        String callbackId = "CordovaPrinter" + (++mCount);
        Thread bridge = CordovaHost.exec(mWebView, action, callbackId, json);
        while (bridge.isAlive()) {
            idle();
        }
        return callbackId;
    }

    /** Waits until the call has sent at least count results; returns them all. */
    public List<PluginResult> await(String callbackId, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (mResults) {
                List<PluginResult> results = results(callbackId);
                if (results.size() >= count || System.currentTimeMillis() > end) {
                    return new ArrayList<>(results);
                }
            }
            idle();
        }
    }

    /** Waits for a result whose JSON has key = value; returns the results up to it, or null. */
    public List<JSONObject> awaitJson(String callbackId, String key, String value, long timeoutMs) throws JSONException {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = 0;
        List<JSONObject> list = new ArrayList<>();
        while (System.currentTimeMillis() <= end) {
            List<PluginResult> results = await(callbackId, seen + 1, end - System.currentTimeMillis());
            for (; seen < results.size(); seen++) {
                JSONObject json = new JSONObject(results.get(seen).getMessage());
                list.add(json);
                if (value.equals(json.optString(key, null))) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Sends an action and returns its first result as JSON (null when none came in 20 s). */
    public JSONObject call(String action, String json) throws JSONException {
        List<PluginResult> results = await(send(action, json), 1, 20000);
        return results.isEmpty() ? null : new JSONObject(results.get(0).getMessage());
    }

    private List<PluginResult> results(String callbackId) {
        List<PluginResult> list = mResults.get(callbackId);
        if (list == null) {
            list = new ArrayList<>();
            mResults.put(callbackId, list);
        }
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
