package stubs.printer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the wire format of the maker's CHMP control channel (its real format lives in
 * native code that cannot be had). Defined here once, used by the printer stand-in and by the
 * ChmpSocket shadow: TCP to the printer's address, port {@link #PORT}; every message either way is
 * a 4-byte big-endian length followed by that many bytes (one CLSS command or reply).
 */
public final class ChmpWire {

    public static final int PORT = 8610;

    /** Longest message taken. */
    public static final int MAX_MESSAGE = 16 * 1024 * 1024;

    private ChmpWire() {
    }

    public static void writeMessage(DataOutputStream out, byte[] data, int length) throws IOException {
        out.writeInt(length);
        out.write(data, 0, length);
        out.flush();
    }

    /** @return the message, or null at end of stream */
    public static byte[] readMessage(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (java.io.EOFException e) {
            return null;
        }
        if (length < 0 || length > MAX_MESSAGE) {
            throw new IOException("bad CHMP length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
