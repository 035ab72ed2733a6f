/*
 * Sends one fixed UDP request to a printer address and parses the first reply datagram:
 * getDeviceID turns it into an ASCII string, and getPortConfig adds qualifying port numbers to a
 * caller's list. Each call opens its own DatagramSocket with a one-second receive timeout, sends
 * the request, pauses 100 ms, then makes up to five receive attempts, calling Util.sleep after
 * each failed receive. The first datagram that arrives ends the attempts, whether or not it
 * parses. Calls share only the constant request and header arrays, and each call closes its socket
 * before returning.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class BjnpUdp {
    /**
     * Receive timeout in milliseconds for each single receive attempt, so one call can wait about
     * five of these periods plus the Util.sleep pauses.
     */
    private static final int TIMEOUT_DEVICEID = 1000;
    private static final int TIMEOUT_GETPORTCONFIG = 1000;

    /**
     * Sent only when the port equals BjnpSocket.BJNP_PORT_PRINTER, and its reply is located with
     * PACKET_DEVICEID_CHECK; any other port uses the two _MULTI arrays instead.
     */
    private static final byte[] PACKET_DEVICEID = new byte[]
                     {0x42, 0x4a, 0x4e, 0x50, 0x01, 0x30, 0x00, 0x00,
                      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
                      0x00, 0x00, 0x00, 0x00};
    private static final byte[] PACKET_DEVICEID_CHECK =
                     new byte[]{0x42, 0x4a, 0x4e, 0x50, (byte) 0x81, 0x30, 0x00, 0x00};

    private static final byte[] PACKET_DEVICEID_MULTI = new byte[]
                     {0x42, 0x4a, 0x4e, 0x50, 0x02, 0x30, 0x00, 0x00,
                      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
                      0x00, 0x00, 0x00, 0x00};
    private static final byte[] PACKET_DEVICEID_CHECK_MULTI =
                     new byte[]{0x42, 0x4a, 0x4e, 0x50, (byte) 0x82, 0x30, 0x00, 0x00};

    /**
     * Always sent to BjnpSocket.BJNP_PORT_PRINTER, and its reply is located with
     * PACKET_GETPORTCONFIG_CHECK.
     */
    private static final byte[] PACKET_GETPORTCONFIG = new byte[]
                     {0x42, 0x4a, 0x4e, 0x50, 0x00, 0x00, 0x00, 0x00,
                      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] PACKET_GETPORTCONFIG_CHECK =
                     new byte[]{0x42, 0x4a, 0x4e, 0x50, (byte) 0x80, 0x00,
                                0x00, 0x00};

    /**
     * Return codes for getPortConfig only; getDeviceID reports failure by returning null.
     */
    public static final int RESULT_SUCCEEDED =   0;
    public static final int RESULT_FAILED_OTHER = -2;

    public String getDeviceID(String targetIP){
        return getDeviceID(targetIP, BjnpSocket.BJNP_PORT_PRINTER);
    }
    /**
     * Returns null for a null target, for a socket or interrupt failure, when no datagram arrives
     * within five attempts, when Util.extract returns null, or when the length field is out of
     * range.
     */
    public String getDeviceID(String targetIP, int port){
        if(targetIP == null){
            return null;
        }

        String ret = null;
        byte[] rBuff = new byte[4096];
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_DEVICEID);

            DatagramPacket pck;
            if (port == BjnpSocket.BJNP_PORT_PRINTER) {
                pck = new DatagramPacket(PACKET_DEVICEID, PACKET_DEVICEID.length,
                                InetAddress.getByName(targetIP), port);
            } else {
                pck = new DatagramPacket(PACKET_DEVICEID_MULTI, PACKET_DEVICEID_MULTI.length,
                                InetAddress.getByName(targetIP), port);
            }

            DatagramPacket rPck = new DatagramPacket(rBuff, rBuff.length);

            socket.send(pck);
            Thread.sleep(100);

            // Every path that receives a datagram ends in break, so a later, better reply is never
            // read; only receive failures lead to another attempt.
            for (int i = 0; i < 5; i++) {
                try {
                    socket.receive(rPck);
                    byte[] rData = rPck.getData();

                    byte[] id;
                    if (port == BjnpSocket.BJNP_PORT_PRINTER) {
                        id = Util.extract(PACKET_DEVICEID_CHECK, rData, PACKET_DEVICEID_CHECK.length);
                        if (id == null) {
                            break;
                        }
                    } else {
                        id = Util.extract(PACKET_DEVICEID_CHECK_MULTI, rData, PACKET_DEVICEID_CHECK_MULTI.length);
                        if (id == null) {
                            break;
                        }
                    }

                    // Unsigned big-endian 32-bit length built from bytes 12 to 15 of the extracted
                    // data; for example, bytes 00 00 00 0A give 10.
                    int length = Util.b2u(id[12]) * 0x1000000 + Util.b2u(id[13]) * 0x10000
                                    + Util.b2u(id[14]) * 0x100 + Util.b2u(id[15]);
                    // Lengths from 2 to 1024 are accepted only if they also fit inside id; length
                    // 10 copies 8 bytes starting at index 18. A rejected length leaves ret null
                    // but still ends the loop.
                    if (length < 2 || length > id.length - 1 || length > 1024
                            || length - 2 > id.length - 18) {
                    } else {
                        byte[] ans = new byte[length - 2];
                        System.arraycopy(id, 18, ans, 0, length - 2);
                        ret = new String(ans, 0, ans.length, "US-ASCII");
                    }
                    break;
                } catch (IOException e) {
                    Util.sleep();
                }
            }
        } catch (IOException e) {
            Mes.e("");
        } catch (InterruptedException e) {
            Mes.e("");
        }

        // Reached after either catch, so the socket is closed on both the success and the
        // caught-failure paths.
        if (socket != null) {
            socket.close();
        }

        return ret;
    }

    /**
     * Appends to ports without clearing it first. Returns RESULT_SUCCEEDED once a reply passes
     * both checks, even if no port qualifies, and RESULT_FAILED_OTHER otherwise.
     */
    public int getPortConfig(String targetAddr, @NonNull List<Integer> ports) {
        if (targetAddr == null) {
            return RESULT_FAILED_OTHER;
        }
        
        int ret = RESULT_FAILED_OTHER;
        byte[] rBuff = new byte[4096];
        DatagramSocket socket = null;
        try{
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_GETPORTCONFIG);

            DatagramPacket connectPacket = new DatagramPacket(
                    PACKET_GETPORTCONFIG, PACKET_GETPORTCONFIG.length,
                    InetAddress.getByName(targetAddr), BjnpSocket.BJNP_PORT_PRINTER);
            DatagramPacket receivePacket = new DatagramPacket(rBuff, rBuff.length);
            socket.send(connectPacket);
            Thread.sleep(100);
            for (int i = 0; i < 5; i++) {
                try{
                    socket.receive(receivePacket);
                    byte[] rData = receivePacket.getData();

                    byte[] portData =
                            Util.extract(PACKET_GETPORTCONFIG_CHECK, rData, PACKET_GETPORTCONFIG_CHECK.length);
                    if (portData == null) {
                        Mes.w("Expected data was not contained.");
                        break;
                    }

                    int length = Util.b2u(portData[12]) * 0x1000000 + Util.b2u(portData[13]) * 0x10000
                                    + Util.b2u(portData[14]) * 0x100 + Util.b2u(portData[15]);

                    // Accepts 8 to 32, which is one to four whole 8-byte entries starting at index
                    // 16.
                    if (length < 8 || length > 32) {
                        Mes.w("Invalid length.");
                        break;
                    }

                    Mes.v("Port configuration buffer:\n" + Util.hexdump(portData, 60));

                    // Each 8-byte entry holds a port number followed by flags; a flag of 2 marks a scanner.
                    for (int j = 0; j < 4 && (j + 1) * 8 <= length; j++) {
                        // Entry j starts at 16 + j * 8, and the loop reads only complete entries:
                        // length 20 reads the entries at 16 and 24 and ignores the last 4 bytes.
                        // The port is b2u10 of the first byte times 100 plus b2u10 of the second.
                        int port = Util.b2u10(portData[16 + j * 8]) * 100
                                + Util.b2u10(portData[16 + j * 8 + 1]);
                        boolean found = (Util.b2u(portData[16 + j * 8 + 2]) == 2) ||
                                (Util.b2u(portData[16 + j * 8 + 3]) == 2) ||
                                (Util.b2u(portData[16 + j * 8 + 4]) == 2) ||
                                (Util.b2u(portData[16 + j * 8 + 5]) == 2) ||
                                (Util.b2u(portData[16 + j * 8 + 6]) == 2) ||
                                (Util.b2u(portData[16 + j * 8 + 7]) == 2);
                        if (found) {
                            Mes.v("scanner was found!");
                            ports.add(port);
                        }
                    }
                    // The finally block closes the socket again afterwards, which
                    // DatagramSocket.close permits with no effect.
                    socket.close();
                    return RESULT_SUCCEEDED;
                }catch (IOException e) {
                    Util.sleep();
                }
            }
        } catch (IOException e) {
            Mes.e(e.toString());
        } catch (InterruptedException e) {
            Mes.e(e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return ret;
    }
}
