package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.util.Arrays;

/**
 * CHMP socket.
 */
public class ChmpSocket implements IjSocket {

    /**
     * Socket type: CHMP_TYPE_CONTROL.
     */
    public static final int TYPE_CONTROL = 0;

    /**
     * Socket type: CHMP_TYPE_SCAN.
     */
    public static final int TYPE_SCAN = 1;

    /**
     * Socket type: CHMP_TYPE_MASTER.
     */
    public static final int TYPE_MASTER = 2;

    /**
     * Socket type.
     */
    private int mType;

    /**
     * Buffer for reading.
     */
    private byte[] mReadBuffer;

    /**
     * Work address.
     */
    private long mWorkAddress;

    /**
     * Constructor.
     *
     * @param type Socket type.
     */
    public ChmpSocket(int type) {
        // Only the three TYPE_ constants are accepted, so the type is fixed for the object's life
        // and open() never reaches its default branch.
        if (type != TYPE_CONTROL && type != TYPE_SCAN && type != TYPE_MASTER) {
            throw new IllegalArgumentException("Invalid type " + type);
        }

        mType = type;
    }

    /**
     * Opens CHMP socket.
     *
     * @param address IP address.
     * @return 0 on success. Otherwise, error code.
     */
    @Override
    public int open(String address) {
        // Any failed open gives -4, whatever the socket type. 0 means the native open succeeded.
        int ret = 0;

        switch (mType) {
            case TYPE_CONTROL: {
                if (!OpenCHMPControl(address)) {
                    ret = -4;
                }
                break;
            }
            case TYPE_SCAN: {
                if (!OpenCHMPScan(address)) {
                    ret = -4;
                }
                break;
            }
            case TYPE_MASTER: {
                if (!OpenCHMPMaster(address)) {
                    ret = -4;
                }
                break;
            }
            default:
                break;
        }

        return ret;
    }

    /**
     * Reads data via CHMP socket.
     *
     * @return Read data.
     */
    @Override
    public byte[] read() {
        // On success this returns whatever setData last stored. If a read delivers no new data,
        // the previous buffer comes back, or null if none was ever set.
        return ReadCHMP() ? mReadBuffer : null;
    }

    /**
     * Writes data via CHMP socket.
     *
     * @param data   Data to write.
     * @param offset Offset of the data.
     * @param length Length of the data.
     * @return Length of the data written.
     */
    @Override
    public int write(byte[] data, int offset, int length) {
        // The native call takes no offset, so a slice that does not start at 0 goes as a copy.
        return WriteCHMP(offset == 0 ? data : Arrays.copyOfRange(data, offset, offset + length), length);
    }

    /**
     * Closes CHMP socket.
     */
    @Override
    public void close() {
        CloseCHMP();
    }

    /**
     * Callback method to set received data.
     *
     * @param data   Received data.
     * @param length Data length.
     */
    public void setData(byte[] data, int length) {
        // A fresh array is made on every call, so an array already returned by read() is never
        // overwritten by later data. length must not exceed data.length.
        mReadBuffer = new byte[length];
        System.arraycopy(data, 0, mReadBuffer, 0, length);
    }

    /**
     * Opens Controld. This is native method.
     *
     * @param hostname Host name.
     * @return True on success. Otherwise false.
     */
    public native boolean OpenCHMPControl(String hostname);

    /**
     * Opens SCAN. This is native method.
     *
     * @param hostname Host name.
     * @return True on success. Otherwise false.
     */
    public native boolean OpenCHMPScan(String hostname);

    /**
     * Opens Master. This is native method.
     *
     * @param masterName Master name.
     * @return True on success. Otherwise false.
     */
    public native boolean OpenCHMPMaster(String masterName);

    /**
     * Read CHMP data. This is native method.
     *
     * @return True on success. Otherwise false.
     */
    public native boolean ReadCHMP();

    /**
     * Write data to CHMP. This is native method.
     *
     * @param data   Writing data.
     * @param length Data length.
     * @return >=0 on success. Otherwise, error code.
     */
    public native int WriteCHMP(byte[] data, int length);

    /**
     * Close CHMP connection. This is native method.
     *
     * @return True on success. Otherwise false.
     */
    public native boolean CloseCHMP();
}
