/*
 * Shadows ChmpSocket with a plain TCP control channel: OpenCHMPControl connects once and keeps the
 * socket and streams, ReadCHMP and WriteCHMP move one ChmpWire message each, and CloseCHMP clears
 * all three so another open can succeed; scan and master opens always fail.
 */
package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import stubs.printer.ChmpWire;

/**
 * Stand-in for the maker's native CHMP library behind {@link ChmpSocket}: the control channel
 * over TCP as {@link ChmpWire} defines it. Scan and master channels are not served (open fails).
 */
@Implements(ChmpSocket.class)
public class ShadowChmpSocket {

    private static final int TIMEOUT_CONNECT = 3000;
    private static final int TIMEOUT_READ = 1000;

    @RealObject
    private ChmpSocket realObject;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    @Implementation
    protected boolean OpenCHMPControl(String hostname) {
        if (hostname == null || socket != null) {
            return false;
        }
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(TIMEOUT_READ);
            s.connect(new InetSocketAddress(hostname, ChmpWire.PORT), TIMEOUT_CONNECT);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            socket = s;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignore) {
                // closing anyway
            }
            return false;
        }
    }

    @Implementation
    protected boolean OpenCHMPScan(String hostname) {
        return false;
    }

    @Implementation
    protected boolean OpenCHMPMaster(String masterName) {
        return false;
    }

    /** Waits up to a second for one message and hands it to setData. */
    @Implementation
    protected boolean ReadCHMP() {
        if (in == null) {
            return false;
        }
        try {
            byte[] data = ChmpWire.readMessage(in);
            if (data == null) {
                return false;
            }
            realObject.setData(data, data.length);
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected int WriteCHMP(byte[] data, int length) {
        if (out == null || data == null || length < 0 || length > data.length) {
            return -1;
        }
        try {
            ChmpWire.writeMessage(out, data, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected boolean CloseCHMP() {
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException ignore) {
            // closed anyway
        }
        socket = null;
        in = null;
        out = null;
        return true;
    }
}
