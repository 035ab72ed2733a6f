/*
 * Static helpers used by the SDK's core code. They cover searching, comparing, filling and joining
 * byte arrays and decoding little-endian values, converting to and from hex, BCD, IPv4 and MAC
 * text, reading semicolon-separated device ID strings, and finding the Wi-Fi broadcast address.
 * None of the methods keeps state. The formatting methods build on b2u and b2hex, isSameMacAddress
 * on memcmp, the three-argument parseDeviceId on the two-argument one, and getWifiBroadcastAddress
 * on getMyWifiIpAddress and getFallbackBroadcastAddress.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

public class Util {

    /**
     * Limited broadcast address, returned by getFallbackBroadcastAddress whenever the address
     * setting is unset or empty.
     */
    public static final String BROADCAST_ADDRESS = "255.255.255.255";

    /**
     * The address setting: a system property naming the address that discovery goes to where
     * the broadcast address would be used for want of a better one (e.g. 127.0.0.1).
     */
    public static final String PROPERTY_BROADCAST_ADDRESS = "sdk.broadcast.address";

    /**
     * The address discovery falls back to: the address setting when set, else the broadcast address.
     */
    @NonNull
    public static String getFallbackBroadcastAddress() {
        String address = System.getProperty(PROPERTY_BROADCAST_ADDRESS);
        // An empty property counts as unset, so this never yields an empty address.
        return (address == null || address.isEmpty()) ? BROADCAST_ADDRESS : address;
    }

    /**
     * 特定のbyte列の存在確認
     *
     * @param key 探索パターン
     * @param src 探索対象
     * @param n   比較バイト数
     * @return 見つかった位置以降のバイト列/null=見つからなかった
     */
    public static byte[] extract(byte[] key, byte[] src, int n) {
        // Rejects null input and a key or source shorter than n; only the first n bytes of key are
        // matched, so a longer key is allowed.
        if (key == null || src == null || key.length < n || src.length < n) {
            return null;
        }

        // j counts the key bytes matched so far and sta holds the index where the current partial
        // match began.
        int j = 0;
        int sta = 0;
        // Example with key {1,2}, src {0,1,2,3} and n 2: index 0 mismatches, index 1 matches and
        // sets sta to 1, index 2 completes the match, and the method returns the copy {1,2,3}.
        for (int i = 0; i < src.length; i++) {
            int rval = src[i] - key[j];
            if (rval == 0) {
                if (j == 0) {
                    sta = i;
                }

                j++;
                if (j == n) {
                    break;
                }
            } else {
                // On a mismatch the match restarts at key[0], from the byte after the one where
                // this partial match started.
                if (j != 0) {
                    i = sta;
                    j = 0;
                }
            }
        }

        // Reaching the end of src inside a partial match leaves j below n, so a key cut off at the
        // end of src counts as not found.
        if (j != n) {
            return null;
        }

        byte[] out;
        if (sta != 0) {
            // 見つかった位置から最後までを返す
            out = Arrays.copyOfRange(src, sta, src.length);
        } else {
            // A match at index 0 returns src itself rather than a copy, so writes to the result
            // change the caller's array.
            out = src;
        }

        return out;
    }

    /**
     * True when the first n bytes of key appear in src, with the same limits as extract.
     */
    public static boolean exist(byte[] key, byte[] src, int n) {
        return extract(key, src, n) != null;
    }

    /**
     * バイト列比較関数
     *
     * @param tgt1 比較対象1
     * @param tgt2 比較対象2
     * @param len  比較範囲
     * @return 同じ：0，違う：0以外（比較範囲が長さを超える場合は-1）
     */

    public static int memcmp(byte[] tgt1, byte[] tgt2, int len) {
        // A result of -1 comes either from this length check or from a byte difference of -1, so
        // only zero reliably means equal.
        if (tgt1.length < len || tgt2.length < len) {
            return -1;
        }

        int result = 0;
        for (int i = 0; i < len; i++) {
            // Bytes are signed, so the difference follows signed order: 0x80 minus 0x01 gives
            // -129, not a positive value.
            result = tgt1[i] - tgt2[i];
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    public static void memset(byte[] target, byte c) {
        Arrays.fill(target, c);
    }

    public static void memset(byte[] target, int start, int num, byte c) {
        // Fills start up to start + num, exclusive; Arrays.fill throws if that range lies outside
        // the array.
        Arrays.fill(target, start, start + num, c);
    }

    /**
     * Decodes len bytes from offset as an unsigned little-endian value, with -1 for len above 4 or
     * bytes past the end. Example: {0x34, 0x12} at offset 0 with len 2 gives 0x1234, which is
     * 4660. With len 4 and a top byte of 0x80 or more the int comes out negative.
     */
    public static int bytes2u(final byte[] bval, final int offset, int len) {
        if (len > 4) {
            return -1;
        }
        if (bval.length < offset + len) {
            return -1;
        }

        int result = 0;
        for (int i = 0; i < len; i++) {
            final int value = b2u(bval[offset + i]);
            result |= value << (i * 8);
        }
        return result;
    }

    /**
     * The same little-endian decoding into a long, up to 8 bytes; the cast to long before shifting
     * keeps bytes past the fourth from being lost to 32-bit shifts.
     */
    public static long bytes2ul(final byte[] bval, final int offset, int len) {
        if (len > Long.BYTES) {
            return -1;
        }
        if (bval.length < offset + len) {
            return -1;
        }

        long result = 0;
        for (int i = 0; i < len; i++) {
            final int value = b2u(bval[offset + i]);
            result |= (long) value << (i * 8);
        }
        return result;
    }

    /**
     * Widens a signed byte to 0..255, so (byte)0xFF gives 255 instead of -1.
     */
    public static int b2u(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads the byte as two BCD digits: 0x25 gives 2 * 10 + 5 = 25.
     */
    public static int b2u10(byte bVal) {
        final int val = b2u(bVal);
        return (val / 16) * 10 + (val % 16);
    }

    /**
     * Two uppercase hex digits, with a leading zero added to single digits, so 0x0A gives 0A.
     */
    public static String b2hex(byte b) {
        String temp = Integer.toHexString(b2u(b)).toUpperCase(Locale.getDefault());
        if (temp.length() < 2) {
            temp = "0" + temp;
        }
        return temp;
    }

    /**
     * Reads the stream to its end and gives the number of bytes read, for streams whose
     * available() may give less than the whole length.
     */
    public static int countBytes(InputStream is) throws IOException {
        int count = 0;
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop, and the count is the
        // total actually read.
        for (int n; (n = is.read(buffer)) > 0; ) {
            count += n;
        }
        return count;
    }

    /**
     * Pauses for 200 milliseconds.
     */
    public static void sleep() {
        sleep(200);
    }

    public static void sleep(int interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see the interrupt; the sleep
            // itself ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uppercase hex bytes, each followed by a space, stopping at len or at the end of inbuf,
     * whichever comes first.
     */
    public static String hexdump(byte[] inbuf, int len) {
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < len && i < inbuf.length; i++) {
            temp.append(b2hex(inbuf[i])).append(" ");
        }
        return temp.toString();
    }

    /**
     * Dotted IPv4 text from exactly 4 bytes, each read unsigned, so (byte)0xC0 prints as 192; null
     * or any other length gives null.
     */
    public static String getIpAddress(byte[] data) {
        String ipaddr = null;
        if ((data != null) && (data.length == 4)) {
            String a1 = "" + b2u(data[0]);
            String a2 = "" + b2u(data[1]);
            String a3 = "" + b2u(data[2]);
            String a4 = "" + b2u(data[3]);
            ipaddr = a1 + "." + a2 + "." + a3 + "." + a4;
        }
        return ipaddr;
    }

    /**
     * Colon-separated uppercase MAC text from exactly 6 bytes; null or any other length gives
     * null.
     */
    public static String getMacAddress(byte[] data) {
        if ((data == null) || (data.length != 6)) {
            return null;
        }
        String s1 = b2hex(data[0]);
        String s2 = b2hex(data[1]);
        String s3 = b2hex(data[2]);
        String s4 = b2hex(data[3]);
        String s5 = b2hex(data[4]);
        String s6 = b2hex(data[5]);
        return s1 + ":" + s2 + ":" + s3 + ":" + s4 + ":" + s5 + ":" + s6;
    }

    public static byte[] getMacAddressBinary(String mac) {
        if (mac == null) {
            return null;
        }

        // Expects six hex groups. Integer.parseInt throws NumberFormatException on a group that is
        // not hex, and the byte cast keeps only the low 8 bits of values above FF.
        String[] ary = mac.split(":");
        if (ary.length != 6) {
            return null;
        }

        byte[] res = new byte[6];
        for (int i = 0; i < ary.length; i++) {
            res[i] = (byte) Integer.parseInt(ary[i], 16);
        }
        return res;
    }

    public static boolean isSameMacAddress(byte[] mac1, byte[] mac2) {
        if (mac1 == null || mac1.length != 6) {
            return false;
        }
        if (mac2 == null || mac2.length != 6) {
            return false;
        }

        // Both arrays are 6 bytes long here, so memcmp's -1 length case cannot arise and zero
        // means equal.
        return Util.memcmp(mac1, mac2, 6) == 0;
    }

    /**
     * deviceId is a list of KEY:value entries separated by semicolons, and the value of the first
     * entry whose key equals msg is returned. Example: "A:1,2;B:3" with msg B gives 3, and a key
     * with no entry gives null.
     */
    public static String parseDeviceId(String deviceId, String msg) {
        if ((deviceId == null) || (msg == null)) {
            return null;
        }

        String data = null;
        String[] ary = deviceId.split(";");
        String tgt = msg + ":";
        for (int i = 0; i < ary.length; i++) {
            if (ary[i].startsWith(tgt)) {
                data = ary[i].substring(tgt.length());
                break;
            }
        }

        return data;
    }

    /**
     * True when data exactly equals one of the comma-separated values under key msg. With
     * "A:1,2;B:3", msg A and data 2 give true.
     */
    public static boolean parseDeviceId(String deviceId, String msg, String data) {
        if ((deviceId == null) || (msg == null) || (data == null)) {
            return false;
        }

        String val = parseDeviceId(deviceId, msg);
        if (val == null) {
            return false;
        }

        boolean flg = false;
        String[] ary = val.split(",");
        for (int i = 0; i < ary.length; i++) {
            flg = ary[i].equals(data);
            if (flg) {
                break;
            }
        }

        return flg;
    }

    /**
     * Encodes with CoreSpec.DEFAULT_CHARSET; null stays null.
     */
    public static byte[] getBytes(String str) {
        return (str != null) ? str.getBytes(CoreSpec.DEFAULT_CHARSET) : null;
    }

    /**
     * Any exception during allocation or copying, such as a negative cop_size or a buf2 that is
     * null or shorter than cop_size, makes the method return null.
     */
    public static byte[] bufcat(byte[] buf1, byte[] buf2, int cop_size) {
        try {
            int buf_len_buf1 = 0;

            /*
             * 引数パラメータチェック
             */
            if (buf1 != null) {
                buf_len_buf1 = buf1.length;
            } else {
                //buf1がnull && buf2がnullの場合、両方をnullコピーするケースは想定しない
                if (buf2 == null) {
                    return null;
                }
                // With buf1 null, a zero or negative size gives null rather than an empty array.
                if (cop_size <= 0) {
                    return null;
                }
                if (buf2.length < cop_size) {
                    return null;
                }
            }

            /*
             * バイト配列結合
             */
            byte[] tmp_byte = new byte[buf_len_buf1 + cop_size];

            // The result is buf1 followed by the first cop_size bytes of buf2, so its length is
            // buf1.length + cop_size; a cop_size of 0 gives a copy of buf1.
            if (buf1 == null) {
                System.arraycopy(buf2,
                        0,
                        tmp_byte,
                        0,
                        cop_size
                );
            } else {
                System.arraycopy(buf1,
                        0,
                        tmp_byte,
                        0,
                        buf_len_buf1
                );
                System.arraycopy(buf2,
                        0,
                        tmp_byte,
                        buf_len_buf1,
                        cop_size
                );
            }

            return tmp_byte;

        } catch (Exception e) {
            return null;
        }
    }

    public static String getMyWifiIpAddress(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info == null) {
            return null;
        }

        int ipAddress = info.getIpAddress();
        // An address of 0 means Wi-Fi has no IPv4 address, which is reported as null.
        if (ipAddress == 0) {
            return null;
        }

        // getIpAddress packs the first octet in the lowest byte, so the octets are taken from the
        // low end upward: 0x0100A8C0 becomes 192.168.0.1.
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", ipAddress & 0xff, (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
    }

    /**
     * WiFiに対してのブロードキャストアドレスを取得する.
     *
     * @param context コンテキスト
     * @return ブロードキャストアドレス
     */
    @NonNull
    public static String getWifiBroadcastAddress(@NonNull Context context) {
        // Falls back at once when Wi-Fi has no IPv4 address.
        String ip = getMyWifiIpAddress(context.getApplicationContext());
        if (ip == null) {
            return getFallbackBroadcastAddress();
        }

        try {
            // First looks up the interface that owns the Wi-Fi address and returns the broadcast
            // of the matching interface address; a null broadcast gives the fallback.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));

            if (networkInterface != null) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    String hostAddress = interfaceAddress.getAddress().getHostAddress();
                    if (hostAddress.equals(ip)) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        hostAddress = broadcast != null ? broadcast.getHostAddress() : null;
                        if (hostAddress == null) {
                            hostAddress = getFallbackBroadcastAddress();
                        }
                        return hostAddress;
                    }
                }
            }
        } catch (SocketException | UnknownHostException ignored) {
        }

        // If that lookup throws or finds no match, every interface is scanned for the same
        // address, with null entries skipped.
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null) {
                return getFallbackBroadcastAddress();
            }

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (ni == null) {
                    continue;
                }
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    if (address == null) {
                        continue;
                    }
                    InetAddress inetAddress = address.getAddress();
                    String hostAddress = inetAddress != null ? inetAddress.getHostAddress() : null;
                    if (hostAddress != null && hostAddress.equals(ip)) {
                        InetAddress broadcast = address.getBroadcast();
                        return broadcast != null ? broadcast.getHostAddress() : getFallbackBroadcastAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }

        // Reached when no interface carries the Wi-Fi address.
        return getFallbackBroadcastAddress();
    }


    /**
     * UTF-8のstring化。<br>
     * 先頭バイトが0の場合はnullを返す。<br>
     * それ以外の場合は、0が出現するまでのバイト列をstring化する。<br>
     * 0出現後は破棄とする。<br>
     * @param bytes バイト列
     */
    @Nullable
    public static String toStringToNullTerminated(@NonNull byte[] bytes) {
        int len = bytes.length;
        // Index 0 is checked here, so the loop below starts at 1.
        if (len == 0 || bytes[0] == 0x00) {
            return null;
        } else {
            for (int i = 1; i < len; i++) {
                if (bytes[i] == 0x00) {
                    return new String(bytes, 0, i, Charset.forName("UTF-8"));
                }
            }
            return new String(bytes, Charset.forName("UTF-8"));
        }
    }

    /**
     * 16進数表記。<br>
     */
    public static String toHexString(@NonNull byte[] bytes) {
        // Uses lowercase digits, unlike b2hex; an empty array gives null, not an empty string.
        if (bytes.length < 1) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 文字列からバイト配列への変換。
     */
    public static byte[] toByteArray(String hexString) {
        // Two hex digits per byte: "0aFF" gives {0x0A, (byte)0xFF}. Odd-length or empty input
        // gives null, and digits that are not hex make parseInt throw NumberFormatException.
        if (hexString == null || hexString.length() % 2 != 0 || hexString.length() == 0) {
            return null;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }


}
