package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Raw TCP to port 9100 of a printer: commands and print data go out on it; the printer's replies
 * come back over CHMP, so nothing is read here.
 */
public class Port9100Socket implements IjSocket {

    private static final int PORT = 9100;
    private static final int TIMEOUT_CONNECT = 3000;
    private static final int TIMEOUT_WRITE = 30000;

    private Socket mSocket;
    private OutputStream mOut;

    public Port9100Socket() {
    }

    /**
     * @return 0 connected, -1 the printer did not take the connection now (retry),
     *         -2 bad address or already open, -3 other I/O failure
     */
    @Override
    public int open(String address) {
        if (address == null || mSocket != null) {
            return -2;
        }
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(TIMEOUT_WRITE);
            socket.connect(new InetSocketAddress(address, PORT), TIMEOUT_CONNECT);
            mOut = socket.getOutputStream();
            mSocket = socket;
            return 0;
        } catch (ConnectException | SocketTimeoutException e) {
            Mes.w("port 9100: " + e);
            closeQuietly(socket);
            return -1;
        } catch (IOException | IllegalArgumentException e) {
            Mes.e("port 9100: " + e);
            closeQuietly(socket);
            return -3;
        }
    }

    /** Not used: port 9100 carries no replies. */
    @Override
    public byte[] read() {
        return null;
    }

    /** @return length written, or -1 when not open or the write failed */
    @Override
    public int write(byte[] data, int offset, int length) {
        if (mOut == null || data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return -1;
        }
        try {
            mOut.write(data, offset, length);
            mOut.flush();
            return length;
        } catch (IOException e) {
            Mes.e("port 9100: " + e);
            return -1;
        }
    }

    @Override
    public void close() {
        if (mSocket != null) {
            closeQuietly(mSocket);
        }
        mSocket = null;
        mOut = null;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
            // closing anyway
        }
    }
}
