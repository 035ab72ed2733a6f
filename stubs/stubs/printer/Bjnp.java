package stubs.printer;

/**
 * Stand-in helper: BJNP headers as the printer stand-in writes them (format in {@link PrinterStandIn}).
 */
final class Bjnp {

    static final byte CMD_NIC_INFO = 0x01;
    static final byte CMD_SESSION_START = 0x10;
    static final byte CMD_SESSION_END = 0x11;
    static final byte CMD_SET_TIMEOUT = 0x14;
    static final byte CMD_READ = 0x20;
    static final byte CMD_WRITE = 0x21;
    static final byte CMD_DEVICE_ID = 0x30;
    static final byte CMD_RESET = 0x31;

    static final int HEADER = 16;

    private Bjnp() {
    }

    /** The 16-byte header of a message, or null when it is none. */
    static byte[] header(byte[] data, int length) {
        if (length < HEADER || data[0] != 'B' || data[1] != 'J' || data[2] != 'N' || data[3] != 'P') {
            return null;
        }
        byte[] h = new byte[HEADER];
        System.arraycopy(data, 0, h, 0, HEADER);
        return h;
    }

    static int payloadLength(byte[] header) {
        return ((header[12] & 0xff) << 24) | ((header[13] & 0xff) << 16) | ((header[14] & 0xff) << 8) | (header[15] & 0xff);
    }

    /** The reply to a request: type | 0x80, same command, error 0, packet and session id echoed. */
    static byte[] reply(byte[] request, byte[] payload) {
        return reply(request, ((request[10] & 0xff) << 8) | (request[11] & 0xff), payload);
    }

    static byte[] reply(byte[] request, int session, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        byte[] r = new byte[HEADER + n];
        r[0] = 'B';
        r[1] = 'J';
        r[2] = 'N';
        r[3] = 'P';
        r[4] = (byte) (request[4] | 0x80);
        r[5] = request[5];
        r[8] = request[8];
        r[9] = request[9];
        r[10] = (byte) (session >> 8);
        r[11] = (byte) session;
        r[12] = (byte) (n >> 24);
        r[13] = (byte) (n >> 16);
        r[14] = (byte) (n >> 8);
        r[15] = (byte) n;
        if (n > 0) {
            System.arraycopy(payload, 0, r, HEADER, n);
        }
        return r;
    }
}
