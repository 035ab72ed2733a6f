/*
 * Finds printers with a single SNMPv1 GET sent to the configured address. The printers' replies
 * are then gathered on a background thread. startSearch claims the instance under its lock and
 * starts the thread, and search sends the request. Replies are then read for a fixed window or
 * until stopSearch sets the cancel flag. Each valid reply is turned into an IjPrinter and reported
 * once per IP address. finish clears the busy flag and reports 0 (window ended), 1 (cancelled) or
 * 2 (I/O failure).
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import androidx.annotation.NonNull;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.asn1.BEROutputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

import welraria.SearchPrinter;

/**
 * Printer search over SNMP: one SNMPv1 GET (community "public") for the MAC address
 * (IF-MIB ifPhysAddress.1) and the IEEE 1284 device ID (Printer Port Monitor MIB
 * ppmPrinterIEEE1284DeviceId.1) is sent to the address given, UDP port 161; every printer that
 * answers within the window is reported once, with the address it answered from.
 */
public class SnmpSearch implements SearchPrinter {

    public static final int PORT = 161;
    public static final String COMMUNITY = "public";
    /**
     * The same OIDs are used again in toPrinter to pick the values out of a response.
     */
    public static final OID OID_MAC_ADDRESS = new OID("1.3.6.1.2.1.2.2.1.6.1");
    public static final OID OID_DEVICE_ID = new OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1");

    /**
     * A receive blocks at most 200 ms, so the loop rechecks the 3 s window and the cancel flag at
     * least that often.
     */
    private static final int TIMEOUT_DATAGRAM_SOCKET = 200;
    private static final int TIMEOUT_READING = 3000;

    @NonNull
    private final String mBroadcastAddress;
    /**
     * Read and written only while holding this object's lock; mHasCanceled is volatile instead,
     * because stopSearch sets it from another thread without the lock.
     */
    private boolean mWorking;
    private volatile boolean mHasCanceled;
    /**
     * Raised on every search, and replies carrying any other id are dropped, so late answers to an
     * earlier search are not mixed in.
     */
    private int mRequestId;

    public SnmpSearch(@NonNull String broadcastAddress) {
        mBroadcastAddress = broadcastAddress;
    }

    @Override
    public int startSearch(@NonNull final SearchPrinter.Callback callback) {
        // Test and set under one lock, so of two concurrent calls only one starts a search and the
        // other gets -1.
        synchronized (this) {
            if (mWorking) {
                return -1;
            }
            mWorking = true;
            // Cleared here, so a stopSearch made while no search runs does not cancel the next
            // one.
            mHasCanceled = false;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                search(callback);
            }
        });
        t.start();
        // Returns at once; results and completion arrive on the worker thread through the
        // callback.
        return 0;
    }

    @Override
    public int stopSearch() {
        // Only sets the flag; the running loop notices it within one receive timeout and then
        // completes with 1.
        mHasCanceled = true;
        return 0;
    }

    public synchronized boolean isWorking() {
        return mWorking;
    }

    /**
     * The busy flag is cleared before the callback runs, so onSearchComplete may start a new
     * search.
     */
    private void finish(SearchPrinter.Callback callback, int result) {
        synchronized (this) {
            mWorking = false;
        }
        callback.onSearchComplete(result);
    }

    private void search(@NonNull SearchPrinter.Callback callback) {
        int result;
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(TIMEOUT_DATAGRAM_SOCKET);

            PDU request = new PDU();
            request.setType(PDU.GET);
            // Pre-increment, so the first search on an instance uses request id 1.
            request.setRequestID(new Integer32(++mRequestId));
            request.add(new VariableBinding(OID_MAC_ADDRESS));
            request.add(new VariableBinding(OID_DEVICE_ID));
            byte[] data = encodeMessage(request);
            // Name resolution happens here; a failure is an IOException and ends the search with
            // result 2.
            sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(mBroadcastAddress), PORT));

            Set<String> found = new HashSet<>();
            // Reused for every datagram; each one is decoded before the next receive overwrites
            // it.
            byte[] buffer = new byte[4096];
            Timeout timeout = new Timeout(TIMEOUT_READING);
            while (!timeout.over() && !mHasCanceled) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    sock.receive(packet);
                } catch (IOException e) {
                    continue;
                }
                PDU response = decodeMessage(packet.getData(), packet.getLength());
                // Skips anything that is not an error-free response to this request.
                if (response == null || response.getType() != PDU.RESPONSE
                        || !response.getRequestID().equals(request.getRequestID())
                        || response.getErrorStatus() != PDU.noError) {
                    continue;
                }
                IjPrinter p = toPrinter(packet.getAddress().getHostAddress(), response);
                // Set.add returns false for an address already seen, so repeated replies from one
                // printer are reported once.
                if (p == null || !found.add(p.getIpAddress())) {
                    continue;
                }
                callback.onSearchResult(p);
            }
            // 1 if cancelled, otherwise 0 because the window ran out.
            result = mHasCanceled ? 1 : 0;
        } catch (IOException e) {
            Mes.e("snmp search: " + e);
            result = mHasCanceled ? 1 : 2;
        } finally {
            if (sock != null) {
                sock.close();
            }
        }
        // Runs after the socket is closed, on both the normal and the IOException path.
        finish(callback, result);
    }

    private static IjPrinter toPrinter(String ipAddress, PDU response) {
        Variable mac = response.getVariable(OID_MAC_ADDRESS);
        Variable deviceId = response.getVariable(OID_DEVICE_ID);
        // A missing binding yields null from getVariable, which fails instanceof, so such a reply
        // is ignored.
        if (!(mac instanceof OctetString) || !(deviceId instanceof OctetString)) {
            return null;
        }
        byte[] macBytes = ((OctetString) mac).getValue();
        String deviceID = new String(((OctetString) deviceId).getValue(), java.nio.charset.StandardCharsets.US_ASCII);
        // A MAC value must be exactly 6 bytes.
        if (macBytes.length != 6 || !isValidDeviceId(deviceID)) {
            Mes.e("");
            return null;
        }
        String macAddress = Util.getMacAddress(macBytes);
        if (macAddress == null) {
            return null;
        }
        IjPrinter p = new IjPrinter();
        p.setIpAddress(ipAddress);
        p.setMacAddress(macAddress);
        p.setDeviceId(deviceID);
        p.setModelName(Util.parseDeviceId(deviceID, "MDL"));
        // The nickname starts out as the model name taken from the MDL field.
        p.setNickname(p.getModelName());
        p.setProtocolSearching(ProtocolType.getProtocolSearching(deviceID));
        p.setProtocolGettingStatus(ProtocolType.getProtocolGettingStatus(deviceID));
        return p;
    }

    private static boolean isValidDeviceId(String deviceID) {
        // Both three-argument parseDeviceId checks, on MFG and on CMD, must return true.
        return Util.parseDeviceId(deviceID, "MFG", "Canon") && Util.parseDeviceId(deviceID, "CMD", "IVEC");
    }

    /** An SNMPv1 message (version, community, PDU) in BER. */
    public static byte[] encodeMessage(PDU pdu) throws IOException {
        Integer32 version = new Integer32(0);
        OctetString community = new OctetString(COMMUNITY);
        // Content length of the outer SEQUENCE; the buffer adds 1 tag byte plus the length bytes,
        // for example 40 content bytes give 40 + 1 + 1 = 42.
        int length = version.getBERLength() + community.getBERLength() + pdu.getBERLength();
        ByteBuffer buf = ByteBuffer.allocate(length + BER.getBERLengthOfLength(length) + 1);
        BEROutputStream out = new BEROutputStream(buf);
        BER.encodeHeader(out, BER.SEQUENCE, length);
        version.encodeBER(out);
        community.encodeBER(out);
        pdu.encodeBER(out);
        return buf.array();
    }

    /** The PDU of an SNMPv1 message, or null when it is not one. */
    public static PDU decodeMessage(byte[] data, int length) {
        try {
            // The limit is set to the packet length, so older bytes left further on in the reused
            // buffer are never read.
            BERInputStream in = new BERInputStream(ByteBuffer.wrap(data, 0, length));
            BER.MutableByte type = new BER.MutableByte();
            BER.decodeHeader(in, type);
            if (type.getValue() != BER.SEQUENCE) {
                return null;
            }
            Integer32 version = new Integer32();
            version.decodeBER(in);
            OctetString community = new OctetString();
            community.decodeBER(in);
            // Only SNMPv1 messages with the "public" community are accepted.
            if (version.getValue() != 0 || !COMMUNITY.equals(community.toString())) {
                return null;
            }
            PDU pdu = new PDU();
            pdu.decodeBER(in);
            return pdu;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
