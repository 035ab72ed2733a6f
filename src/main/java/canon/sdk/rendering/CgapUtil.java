package canon.sdk.rendering;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkUtil;

/**
 * Helpers for the plugin: locale, argument checks, network state, memory size and file bytes.
 */
public class CgapUtil {

    private static final String TAG = "CgapUtil";

    /** Network type code: none, or a transport other than Wi-Fi and cellular. */
    private static final int NETWORK_TYPE_NONE = 0;
    /** Network type code: Wi-Fi. */
    private static final int NETWORK_TYPE_WIFI = 1;
    /** Network type code: cellular. */
    private static final int NETWORK_TYPE_CELLULAR = 2;

    private static final String MEMINFO_PATH = "/proc/meminfo";
    private static final String MEMINFO_TOTAL = "MemTotal:";

    /**
     * @return the device locale as language_COUNTRY, e.g. "en_US"
     */
    public static String getSystemLocale() {
        final Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * @return true when value is a decimal int greater than 0
     */
    public static boolean isPositiveInt(String value) {
        try {
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true when value is a decimal int of 0 or more
     */
    public static boolean isPositiveIntAndZero(String value) {
        try {
            return Integer.parseInt(value) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true when the Wi-Fi radio is on
     */
    public static boolean isWifiStateEnabled(Context context) {
        return NetworkUtil.isWifiEnabled(context);
    }

    /**
     * @return the type of the system's active network: 1 Wi-Fi, 2 cellular, 0 none or other
     */
    public static int getActiveNetworkType(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return getNetworkType(connMgr, connMgr.getActiveNetwork());
    }

    /**
     * @return the type of the network this process is bound to: 1 Wi-Fi, 2 cellular, 0 not bound
     * or other
     */
    public static int getDefaultNetworkType(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return getNetworkType(connMgr, connMgr.getBoundNetworkForProcess());
    }

    private static int getNetworkType(ConnectivityManager connMgr, Network network) {
        if (network == null) {
            return NETWORK_TYPE_NONE;
        }
        final NetworkCapabilities caps = connMgr.getNetworkCapabilities(network);
        if (caps == null) {
            return NETWORK_TYPE_NONE;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NETWORK_TYPE_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NETWORK_TYPE_CELLULAR;
        }
        return NETWORK_TYPE_NONE;
    }

    /**
     * @return the device's total RAM in bytes, from MemTotal in /proc/meminfo; 0 when it cannot be
     * read, so callers take the low-memory path
     */
    public static float getRAMSize() {
        try (BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(MEMINFO_TOTAL)) {
                    // The line reads "MemTotal:  16318412 kB".
                    final String[] parts = line.substring(MEMINFO_TOTAL.length()).trim().split("\\s+");
                    return Float.parseFloat(parts[0]) * 1024F;
                }
            }
        } catch (IOException | NumberFormatException e) {
            SDKCustomLog.printStackTrace(e);
        }
        return 0F;
    }

    /**
     * @return the whole content of the file
     * @throws CAPException the file ended before its length was read
     */
    public static byte[] convImageToByte(String path) throws CAPException, IOException {
        final File file = new File(path);
        final byte[] outBuf = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int total = 0;
            while (total < outBuf.length) {
                final int read = in.read(outBuf, total, outBuf.length - total);
                if (read == -1) {
                    SDKCustomLog.d(TAG, "convImageToByte read failed");
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "convImageToByte read failed");
                }
                total += read;
            }
        }
        return outBuf;
    }
}
