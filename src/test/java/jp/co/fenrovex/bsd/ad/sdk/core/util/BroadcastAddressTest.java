/*
 * Checks two lookups: the broadcast address Util gives a Robolectric context that has no Wi-Fi,
 * and the protocols ProtocolType reads from a device ID string. The address is the system property
 * when set and Util.BROADCAST_ADDRESS otherwise.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;

@RunWith(RobolectricTestRunner.class)
public class BroadcastAddressTest {

    @After
    public void clearSetting() {
        // Clears the property after each test so it cannot reach other test classes in the same
        // JVM.
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    @Test
    public void withoutWifiDiscoveryGoesToTheAddressSetting() {
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, "127.0.0.7");
        assertEquals("127.0.0.7", Util.getWifiBroadcastAddress(RuntimeEnvironment.getApplication()));

        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
        // With the property gone, the constant comes back.
        assertEquals(Util.BROADCAST_ADDRESS, Util.getWifiBroadcastAddress(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void protocolSetComesFromTheDeviceIdAndFallsBackToBjnp() {
        // The CMD field lists CHMP, so searching uses SNMP and status uses CHMP; without CHMP both
        // fall back to BJNP, even when there is no CMD field at all, as in the last case.
        String chmp = "MFG:X;CMD:IVEC,CHMP;MDL:M;";
        assertEquals(ProtocolType.SNMP, ProtocolType.getProtocolSearching(chmp));
        assertEquals(ProtocolType.CHMP, ProtocolType.getProtocolGettingStatus(chmp));
        assertEquals(ProtocolType.BJNP, ProtocolType.getProtocolSearching("MFG:X;CMD:IVEC;MDL:M;"));
        assertEquals(ProtocolType.BJNP, ProtocolType.getProtocolGettingStatus("MFG:X;MDL:M;"));
    }
}
