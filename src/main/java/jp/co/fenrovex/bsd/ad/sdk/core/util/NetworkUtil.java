/*
 * Reads connectivity and Wi-Fi state from the Android system services and turns it into plain
 * values: whether a mobile-type network is connected, whether Wi-Fi is switched on, the SSID and
 * BSSID of the current Wi-Fi connection, and which transport carries the active network, mapped to
 * the TYPE_ constants below. Two helpers work on strings alone: one derives a /24 broadcast
 * address from an IPv4 address, the other compares SSIDs while allowing for surrounding quotes.
 * The methods keep no state and can be called in any order.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * クラス定義: ネットワークに関するユーティリティ
 *
 * ネットワークの状態や情報などを取得します
 */
public class NetworkUtil {
    /** ネットワークタイプ定数: unknown */
    public static final int TYPE_UNKNOWN = -1;
    /** ネットワークタイプ定数: cellular */
    public static final int TYPE_CELLULAR = 0;
    /** ネットワークタイプ定数: wifi */
    public static final int TYPE_WIFI = 1;

    /** Wi-Fi Directの接続に使う 192.168.115.0/24 のブロードキャストアドレス */
    private static final String WFD_DIRECTED_BROADCAST = "192.168.115.255";

    /** Wi-Fi接続時、接続先不明な際のSSIDの展開結果一覧 */
    private static final String[] INVALID_SSID_ARRAY = {
            "<unknown ssid>",
            "0x",
            ""
    };

    /**
     * WiFi以外のモバイルネットワークが接続されているかどうかを返す
     *
     * @param context コンテキスト
     * @return YES=WiFi以外のモバイルネットワークが接続済み
     */
    public static boolean isMobileConnected(@NonNull Context context) {
        // The five legacy mobile types that count as mobile; both branches below test against this
        // same list, so a type added here is checked on every API level.
        final List<Integer> targetTypes = Arrays.asList(
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL
        );
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Lollipop on, every network the system knows is enumerated; older releases can only
        // be asked one type at a time, which the else branch does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] allNetworks = connMgr.getAllNetworks();
            // No network array means nothing can be connected, so the answer is false.
            if (allNetworks == null) return false;
            for (Network network : allNetworks) {
                NetworkInfo nwInfo = connMgr.getNetworkInfo(network);
                if (nwInfo == null) continue;

                @SuppressWarnings("deprecation")
                int nwType = nwInfo.getType();
                // A network counts only if its type is in the list and it is fully connected; one
                // that is still connecting is passed over and the loop moves on to the next
                // network.
                if (targetTypes.contains(nwType) && nwInfo.isConnected()) return true;
            }
        }
        else {
            for (@SuppressWarnings("deprecation") int checkNwType : targetTypes) {
                NetworkInfo nwInfo = connMgr.getNetworkInfo(checkNwType);
                if (nwInfo != null && nwInfo.isConnected()) return true;
            }
        }
        // Reached when no listed network is connected, including when the system reports no
        // networks at all.
        return false;
    }

    /**
     * Wi-Fi設定のON/OFFを返す
     *
     * @param context コンテキスト
     * @return YES=Wi-Fiが設定ON
     */
    public static boolean isWifiEnabled(Context context) {
        // The WifiManager is taken from the application context rather than from the context
        // passed in.
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }
    /**
     * 接続中のNetWorkのSSIDを返す
     *
     * Wi-Fiに接続されているかにかかわらず、取得を試みる
     * 接続先が不明な場合はnullを返す
     *
     * @param context コンテキスト
     * @return 接続中のNetWorkのSSID
     */
    public static String getConnectedSSID(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
        // A null WifiInfo is treated the same as an unknown network.
        String ssid = wifiinfo!=null?wifiinfo.getSSID():null;

        if(ssid==null)return null;
        // Placeholder values are matched ignoring case, so "<UNKNOWN SSID>" and the empty string
        // both yield null; a real SSID is returned as reported and may still be wrapped in double
        // quotes, which isSameSsid allows for.
        for(String invalidSsid : INVALID_SSID_ARRAY){
            if(ssid.equalsIgnoreCase(invalidSsid)){
                return null;
            }
        }
        return ssid;
    }

    /**
     * 接続中のNetWorkのBSSIDを返す
     *
     * @param context コンテキスト
     * @return 接続中のNetWorkのBSSIDを返す
     */
    public static String getConnectedBSSID(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
        // Null when there is no connection info; otherwise the BSSID exactly as WifiInfo reports
        // it.
        return wifiinfo!=null?wifiinfo.getBSSID():null;
    }

    /**
     * Wi-Fi Directの接続時のUDPブロードキャスト用にブロードキャストアドレスを返す
     *
     * ipAddrの上位3オクテットの末尾に".255"を付けたアドレスを返す
     * ipAddrがnull、または4オクテットでない場合は既定のWi-Fi Directのブロードキャストアドレスを返す
     *
     * @param ipAddr 接続先のIPアドレス
     * @return ブロードキャストアドレス ("xxx.xxx.xxx.255"形式)
     */
    public static String getWfdBroadcastAddress(String ipAddr) {
        if (ipAddr == null) return WFD_DIRECTED_BROADCAST;
        String[] segments = ipAddr.split("\\.");
        if (segments.length != 4) return WFD_DIRECTED_BROADCAST;

        return segments[0] + "." + segments[1] + "." + segments[2] + ".255";
    }

    /**
     * 有効なネットワークインタフェースを取得
     *
     * @param context コンテキスト
     * @return TYPE_UNKNOWN / TYPE_CELLULAR / TYPE_WIFI のいずれか
     */
    public static int getActiveNetwork(@NonNull Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which is reported as TYPE_UNKNOWN.
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
        if (nwInfo == null) return TYPE_UNKNOWN;

        // Types outside these cases, such as ethernet or Bluetooth, fall through to TYPE_UNKNOWN.
        switch (nwInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return TYPE_CELLULAR;
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
        }

        return TYPE_UNKNOWN;
    }

    /**
     * SSIDを比較し、同じSSIDとみなすかを判定
     * OSなどで前後に " が付加されることがあるので、それを考慮して比較を行う
     * 例) "\"abcdefg\"" と "abcdefg" だった場合、同じとみなすための対応
     *
     * @param ssid1 SSID文字列
     * @param ssid2 SSID文字列
     * @return ssidが同じならtrue
     */
    public static boolean isSameSsid(String ssid1, String ssid2) {
        // Both null counts as the same; ssid1 null with ssid2 set counts as different, and ssid2
        // null with ssid1 set also ends in false because none of the equals calls below matches
        // null.
        if (ssid1 == null && ssid2 == null) return true;
        if (ssid1 == null) return false;
        if (!ssid1.equals(ssid2)){
            // Exactly one layer of quotes is added on either side, so "\"abc\"" matches "abc" but
            // "\"\"abc\"\"" does not; the comparison is case-sensitive.
            if (!("\"" + ssid1 + "\"").equals(ssid2) && !ssid1.equals("\"" + ssid2 + "\"")){
                // 置換してもダメな場合は異なると判定
                return false;
            }
        }
        return true;
    }
}
