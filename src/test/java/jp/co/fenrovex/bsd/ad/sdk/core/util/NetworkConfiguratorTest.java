/*
 * Checks that a Wi-Fi bind in NetworkConfigurator that fails, because its context has no
 * connectivity service, does not keep a later caller from binding and unbinding the default
 * network. The calls run on one worker thread in that order, and the test reads their outcome from
 * two atomic flags once the thread ends or three seconds pass.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkConfiguratorTest {

    @After
    public void forgetSwitchers() {
        // Clears what NetworkConfigurator keeps across calls, so a bind left by one test cannot
        // affect the next.
        NetworkConfigurator.clear();
    }

    @Test
    public void aFailedWifiRequestLeavesTheDefaultNetworkFree() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A context with no connectivity service, so the Wi-Fi request fails.
        Context noConnectivity = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the connectivity service is taken away; every other service still comes
                // from the application.
                return Context.CONNECTIVITY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        AtomicBoolean wifiFailed = new AtomicBoolean();
        AtomicBoolean defaultBound = new AtomicBoolean();

        // The bind methods refuse the main thread.
        Thread worker = new Thread(() -> {
            try {
                NetworkConfigurator.bindWifiNetwork("wifi", noConnectivity);
            } catch (Exception e) {
                // Any exception counts as the failed request the test expects.
                wifiFailed.set(true);
            }
            try {
                // Records what bindDefaultNetwork returns; if it throws, the flag stays false and
                // the test fails.
                defaultBound.set(NetworkConfigurator.bindDefaultNetwork("default", app));
                NetworkConfigurator.unbindDefaultNetwork("default", app);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, joined for at most three seconds and then interrupted, so a bind that
        // blocks cannot hold the JVM or the test.
        worker.setDaemon(true);
        worker.start();
        worker.join(3000);
        worker.interrupt();

        // Both must hold: the Wi-Fi bind threw, and the default bind after it returned true.
        assertTrue(wifiFailed.get());
        assertTrue(defaultBound.get());
    }
}
