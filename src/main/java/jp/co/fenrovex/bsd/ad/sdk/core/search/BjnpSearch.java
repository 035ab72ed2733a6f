/*
 * Finds printers on the local network by broadcasting one fixed UDP request and collecting replies
 * for three seconds on a background thread. startSearch claims the instance under its monitor and
 * starts WorkerThread, which runs search. search sends the request, then repeatedly calls
 * bjnp_read4udp to assemble one reply in the shared mBuffer, copies the IP and MAC out of it,
 * fetches the device ID through BjnpUdp and reports each accepted printer through onSearchResult.
 * Runs end via onSearchComplete with 0 on timeout, 1 on cancel and 2 on an I/O error. mWorking and
 * the volatile cancel flag are the state shared between the caller and the worker.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import androidx.annotation.NonNull;

import welraria.SearchPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class BjnpSearch implements SearchPrinter {
    public BjnpSearch(@NonNull String broadcastAddress) {
        mBroadcastAddress = broadcastAddress;
    }

    /**
     * Receive timeout in milliseconds for each DatagramSocket.receive call. On expiry, the
     * SocketTimeoutException is caught in bjnp_read4udp as an IOException and costs one retry.
     */
    private static final int TIMEOUT_DATAGRAM_SOCKET = 200;

    /**
     * Total listening window in milliseconds, measured from just after the broadcast is sent.
     */
    private static final int TIMEOUT_READING = 3000;

    /**
     * Sent unchanged as one 16-byte broadcast datagram to the printer port.
     */
    private static final byte[] PACKET_GET_NIC_INFO = {
            0x42, 0x4a, 0x4e, 0x50, 0x01, 0x01, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Sequence handed to Util.extract to find a reply in mBuffer. Its 8-byte length is also the
     * least data collected before extraction is tried.
     */
    private static final byte[] PACKET_GET_NIC_INFO_CHECK = {
            0x42, 0x4a, 0x4e, 0x50, (byte) 0x81, 0x01, 0x00, 0x00
    };

    /**
     * Shared by bjnp_read4udp, which fills it and may replace it with the array Util.extract
     * returns, and by search, which reads fields from it at fixed offsets.
     */
    private byte[] mBuffer = new byte[4096];

    /**
     * Read and written only inside blocks synchronized on this instance, so startSearch, isWorking
     * and the worker agree on it.
     */
    private boolean mWorking;

    /**
     * Written by cancel() on the caller's thread and read by the worker without a lock, hence
     * volatile. It is only checked between reads.
     */
    private volatile boolean mHasCanceled = false;

    @NonNull
    private final String mBroadcastAddress;

    /**
     * Assembles one reply into mBuffer from offset 0 and returns its byte count. It returns -1 on
     * cancel, exhausted retries, a full buffer, an empty datagram, or a reply Util.extract
     * rejects.
     */
    private int bjnp_read4udp(DatagramSocket sock) {
        int cumulative = 0;
        int restRetry = 4; // retry counter
        while (true) {
            // The counter drops on every pass, including receive timeouts and the waits for more
            // data, so at most four passes run. Four silent receives give -1 after about 800 ms.
            if (restRetry-- <= 0 || mHasCanceled) return -1;
            if (cumulative >= mBuffer.length) {
                Mes.w("read buffer is not enough.");
                return -1;
            }
            // Receiving at offset cumulative appends each datagram after the bytes already
            // collected.
            DatagramPacket packet = new DatagramPacket(mBuffer, cumulative, mBuffer.length - cumulative);
            try {
                sock.receive(packet);
            } catch (IOException e) {
                // In this case, retry with next counter.
                continue;
            }
            int len = packet.getLength();
            if (len < 1) {
                return -1;
            }
            cumulative += len;
            if (cumulative < PACKET_GET_NIC_INFO_CHECK.length) {
                Util.sleep();
                continue;
            }
            byte[] newBuffer = Util.extract(PACKET_GET_NIC_INFO_CHECK, mBuffer, PACKET_GET_NIC_INFO_CHECK.length);
            if (newBuffer == null) {
                Mes.w("extracted buffer is not NIC info checking packet......");
                return -1;
            }
            // Shrinks the byte count by however much shorter the returned array is; for example, a
            // 4090-byte result lowers it by 6.
            cumulative -= mBuffer.length - newBuffer.length;
            mBuffer = newBuffer;
            // The expected size is 16 plus bytes 12 to 15 read as a big-endian unsigned number;
            // bytes 00 00 00 10 give 16 + 16 = 32.
            int expect = 16 + Util.b2u(mBuffer[12]) * 0x1000000 + Util.b2u(mBuffer[13]) * 0x10000 + Util.b2u(mBuffer[14]) * 0x100 + Util.b2u(mBuffer[15]);
            if (cumulative < expect) {
                // In this case, retry with next counter.
                Util.sleep();
                continue;
            }
            break;
        }
        return cumulative;
    }

    public void cancel() {
        mHasCanceled = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int startSearch(@NonNull SearchPrinter.Callback callback) {
        // Check and set happen under one lock, so of two overlapping calls only one starts a
        // worker and the other gets -1.
        synchronized (this) {
            if (mWorking) {
                return -1;
            }
            mWorking = true;
            // Clearing the flag here keeps a cancel from a previous run from ending this one at
            // once.
            mHasCanceled = false;
        }
        WorkerThread t = new WorkerThread(callback);
        t.start();
        return 0;
    }

    private class WorkerThread extends Thread {
        private final SearchPrinter.Callback mCallback;

        WorkerThread(SearchPrinter.Callback callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            // Runs the whole search at background thread priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            search(mCallback);
        }
    }

    public synchronized boolean isWorking() {
        return mWorking;
    }

    private void search(@NonNull SearchPrinter.Callback callback) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(TIMEOUT_DATAGRAM_SOCKET);

            // broadcast "get NIC info" command
            DatagramPacket packet = new DatagramPacket(PACKET_GET_NIC_INFO, PACKET_GET_NIC_INFO.length, InetAddress.getByName(mBroadcastAddress), BjnpSocket.BJNP_PORT_PRINTER);
            sock.send(packet);

            // receive response
            byte[] ip = new byte[4];
            byte[] mac = new byte[6];
            Timeout timeout = new Timeout(TIMEOUT_READING);
            while (true) {
                // The timeout is checked first, yet the ternary still reports 1 if a cancel
                // arrived by then; otherwise 0 means the window simply ran out.
                if (timeout.over()) {
                    synchronized (this) {
                        mWorking = false;
                    }
                    callback.onSearchComplete(mHasCanceled ? 1 : 0);
                    return;
                } else if (mHasCanceled) {
                    synchronized (this) {
                        mWorking = false;
                    }
                    callback.onSearchComplete(1);
                    return;
                }
                // Waits 100 ms before every read attempt, which also spaces out the cancel and
                // timeout checks.
                Util.sleep(100);
                int recvLen = bjnp_read4udp(sock);
                if (recvLen <= 0) {
                    continue;
                }
                // The IP address is taken from bytes 28 to 31 and the MAC from bytes 22 to 27 of
                // the assembled reply.
                System.arraycopy(mBuffer, 28, ip, 0, ip.length);
                System.arraycopy(mBuffer, 22, mac, 0, mac.length);
                String ipAddress = Util.getIpAddress(ip);
                String macAddress = Util.getMacAddress(mac);

                if (ipAddress == null || macAddress == null) {
                    Mes.e("");
                    continue;
                }

                IjPrinter p = new IjPrinter();
                p.setIpAddress(ipAddress);
                p.setMacAddress(macAddress);

                // get device ID
                BjnpUdp udp = new BjnpUdp();
                // This exchange runs on the worker thread, so the time it takes counts against the
                // same three-second window.
                String deviceID = udp.getDeviceID(p.getIpAddress());
                // Replies whose device ID is missing or fails isValidDeviceId are dropped without
                // being reported.
                if (!isValidDeviceId(deviceID)) {
                    Mes.e("");
                    continue;
                }

                p.setDeviceId(deviceID);
                // The MDL value of the device ID serves as both model name and nickname.
                p.setModelName(Util.parseDeviceId(deviceID, "MDL"));
                p.setNickname(p.getModelName());
                // Both protocols come from the protocol set that ProtocolType derives from the
                // device ID.
                p.setProtocolSearching(ProtocolType.getProtocolSearching(deviceID));
                p.setProtocolGettingStatus(ProtocolType.getProtocolGettingStatus(deviceID));

                // Called on the worker thread, once per accepted reply; no filtering of repeated
                // printers is done here.
                callback.onSearchResult(p);
            }

        } catch (IOException ignore) {
            synchronized (this) {
                mWorking = false;
            }
            // Receive errors are absorbed in bjnp_read4udp, so this path is reached by I/O
            // failures outside it, such as creating the socket, resolving the broadcast address or
            // sending. It reports 2, or 1 after a cancel.
            callback.onSearchComplete(mHasCanceled ? 1 : 2);
        } finally {
            // The socket is closed on every exit, including the normal returns from inside the
            // loop.
            if (sock != null) {
                sock.close();
            }
        }
    }

    /**
     * Accepts an ID only when it is non-null, its MFG key matches the fixed manufacturer value and
     * its CMD key matches IVEC, as checked by Util.parseDeviceId.
     */
    private boolean isValidDeviceId(String deviceID) {
        if (deviceID == null) {
            return false;
        }
        if (!Util.parseDeviceId(deviceID, "MFG", "Canon")) {
            return false;
        }
        return Util.parseDeviceId(deviceID, "CMD", "IVEC");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stopSearch() {
        // Only sets the cancel flag and returns 0 at once, even when no search is running; the
        // worker notices the flag at its next check.
        cancel();
        return 0;
    }
}
