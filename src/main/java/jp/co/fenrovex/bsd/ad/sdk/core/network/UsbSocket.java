package jp.co.fenrovex.bsd.ad.sdk.core.network;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * USB socket.
 */
public class UsbSocket implements IjSocket {

    /**
     * READ BUFFER SIZE.
     */
    private static final int READ_BUFFER_SIZE = 16384;

    /**
     * REQUEST TYPE OF GET DEVICE ID.
     */
    private static final int REQUEST_TYPE_OF_GET_DEVICE_ID = 0xa1;

    /**
     * REQUEST TYPE OF SOFT RESET.
     */
    private static final int REQUEST_TYPE_OF_SOFT_RESET = 0x21;

    /**
     * REQUEST OF GET DEVICE ID.
     */
    private static final int REQUEST_OF_GET_DEVICE_ID = 0x00;

    /**
     * REQUEST OF SOFT RESET.
     */
    private static final int REQUEST_OF_SOFT_RESET = 0x02;

    /**
     * MIN PRODUCT ID OF CANON IJ PRINTER.
     */
    private static final int MIN_PRODUCT_ID_OF_CANON_IJ_PRINTER = 0x1000;

    /**
     * MAX PRODUCT ID OF CANON IJ PRINTER.
     */
    private static final int MAX_PRODUCT_ID_OF_CANON_IJ_PRINTER = 0x1FFF;

    /**
     * VENDOR ID OF CANON IJ PRINTER.
     */
    private static final int VENDOR_ID_OF_CANON = 0x4A9;

    /**
     * WRITE TIME OUT.
     */
    private static final int WRITE_TIME_OUT = 100;

    /**
     * WRITE INTERVAL TIME.
     */
    private static final int WRITE_INTERVAL_TIME = 100;

    /**
     * READ TIME OUT.
     */
    private static final int READ_TIME_OUT = 100;

    /**
     * BULK TRANSFER TIME OUT.
     */
    private static final int BULK_TRANSFER_TIMEOUT = 500;

    /**
     * CONTROL TRANSFER TIME OUT.
     */
    private static final int CONTROL_TRANSFER_TIMEOUT = 500;


    /**
     * USB device.
     */
    private UsbDevice device = null;
    /**
     * This lock is static, so reads, writes and control transfers are serialized across all
     * UsbSocket instances, not just within one object.
     */
    private static final Object LOCK = new Object();
    private Context context;

    public UsbSocket(Context context){
        this.context = context;
    }

    /**
     * Gets device hash.
     *
     * @param device USB device to get hash.
     * @return Device hash.
     */
    private String getDeviceHash(UsbDevice device) {
        // The hash is the MD5 of "productName_serialNumber", written as 32 lowercase hex digits.
        // open() callers must pass this string as the host name. A null name or serial becomes the
        // text "null".
        String dest = device.getProductName() + "_" + device.getSerialNumber();

        StringBuilder hexString = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(dest.getBytes(StandardCharsets.US_ASCII));
            byte[] messageDigest = md.digest();

            for (final byte b : messageDigest) {
                // Formatting the unsigned value with %02x keeps leading zeros, so byte 0x0A gives
                // "0a". Every byte always yields two characters.
                hexString.append(String.format("%1$02x", (b & 0xff)));
            }
        } catch (NoSuchAlgorithmException e) {
            // A null hash never equals a host name, so the device is simply not matched.
            return null;
        }

        return hexString.toString();
    }

    /**
     * Gets USB device.
     *
     * @param hostname Host name as the key to look up USB device.
     * @return USB device found. null when not found
     */
    private UsbDevice getUsbDevice(String hostname) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList == null) {
            return null;
        }

        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            if (hostname.equals(getDeviceHash(entry.getValue()))) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Gets USB device interface index.
     *
     * @param device USB device.
     * @return USB device interface index.
     */
    private int getUsbInterfaceIndex(UsbDevice device) {
        if (device == null) {
            return -1;
        }

        // Class 0x07, subclass 0x01 is the USB printer class. The first matching interface is
        // used.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);

            // check target USB class and subclass
            if (intf.getInterfaceClass() == 0x0007 && intf.getInterfaceSubclass() == 0x0001) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gets USB interface.
     *
     * @param device         USB device as the key to look up interface.
     * @param interfaceIndex USB device interface index.
     * @return USB interface.
     */
    private UsbInterface getUsbInterface(UsbDevice device, int interfaceIndex) {
        if (device == null) {
            return null;
        }

        return device.getInterface(interfaceIndex);
    }

    /**
     * Gets Bulk endpoint.
     *
     * @param intf USB interface as the key to look up end point.
     * @param dir  Direction of Bulk end point.
     * @return USB endpoint.
     */
    private UsbEndpoint getUsbEndpointBulk(UsbInterface intf, int dir) {
        if (intf == null) {
            return null;
        }

        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);

            if (ep != null
                    && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == dir) {
                return ep;
            }
        }

        return null;
    }

    /**
     * Gets BulkIn endpoint.
     *
     * @param intf USB interface.
     * @return USB endpoint for Bulk in.
     */
    private UsbEndpoint getUsbEndpointBulkIn(UsbInterface intf) {
        return getUsbEndpointBulk(intf, UsbConstants.USB_DIR_IN);
    }

    /**
     * Gets BulkOut endpoint.
     *
     * @param intf USB interface.
     * @return USB endpoint for Bulk out.
     */
    private UsbEndpoint getUsbEndpointBulkOut(UsbInterface intf) {
        return getUsbEndpointBulk(intf, UsbConstants.USB_DIR_OUT);
    }

    /**
     * Opens USB socket.
     *
     * @param hostname Host name specified as USB device unique string.
     * @return 0 on success. Otherwise, error code.
     */
    @Override
    public synchronized int open(String hostname) {
        // Error codes: -2 for a null host name or a device outside the vendor and product range,
        // -1 when a device is already held, -3 when no attached device matches.
        if (hostname == null) {
            return -2;
        }

        if (device != null) {
            return -1;
        }

        UsbDevice monitor_device = getUsbDevice(hostname);
        if (monitor_device == null) {
            return -3;
        }

        if (monitor_device.getVendorId() != VENDOR_ID_OF_CANON) {
            return -2;
        }

        int productId = monitor_device.getProductId();

        // Product IDs 0x1000 to 0x1FFF inclusive are accepted. For example, 0x1FFF passes and
        // 0x2000 fails.
        if (productId < MIN_PRODUCT_ID_OF_CANON_IJ_PRINTER
                || MAX_PRODUCT_ID_OF_CANON_IJ_PRINTER < productId) {
            return -2;
        }

        // Only the device is kept and no connection stays open. Each read, write and control
        // transfer opens, claims, releases and closes its own connection.
        device = monitor_device;

        return 0;
    }

    /**
     * Judges end of transfer.
     *
     * @param buffer Buffer to judge.
     * @return True if the end of transfer. Otherwise false.
     */
    private boolean isEof(byte[] buffer) {
        String MARK = "</cmd>";

        // Only the last six bytes are checked. read() calls this only with the full 16384-byte
        // buffer, so no index goes negative.
        return (buffer[buffer.length - MARK.length() + 0] == '<' &&
                buffer[buffer.length - MARK.length() + 1] == '/' &&
                buffer[buffer.length - MARK.length() + 2] == 'c' &&
                buffer[buffer.length - MARK.length() + 3] == 'm' &&
                buffer[buffer.length - MARK.length() + 4] == 'd' &&
                buffer[buffer.length - MARK.length() + 5] == '>');

    }

    /**
     * Reads data via USB socket.
     *
     * @return Read data. null on failure.
     */
    @Override
    public synchronized byte[] read() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }

        byte[] data = new byte[]{};
        byte[] result = null;

        synchronized (LOCK) {
            int intfIndex = getUsbInterfaceIndex(device);
            if (intfIndex < 0) {
                return null;
            }

            UsbInterface intf = getUsbInterface(device, intfIndex);

            UsbEndpoint ep = getUsbEndpointBulkIn(intf);
            if (ep == null) {
                return null;
            }

            UsbDeviceConnection conn = manager.openDevice(device);
            if (conn == null) {
                return null;
            }

            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            if (!conn.claimInterface(intf, true)) {
                conn.close();
                return null;
            }

            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int readSize = buffer.length;

            // A full buffer means more may follow, so reading goes on. A shorter chunk, an empty
            // chunk, or a full chunk ending in "</cmd>" ends the response. For example, 16384
            // bytes followed by 300 takes two transfers and returns 16684 bytes.
            while (true) {
                if (readSize == buffer.length) {
                    // read data
                    readSize = conn.bulkTransfer(ep, buffer, buffer.length, READ_TIME_OUT);
                    if (readSize < 0) {
                        // transfer error: nothing is returned
                        break;
                    }
                    if (readSize == 0) {
                        result = data;
                        break;
                    }

                    byte[] src = data;
                    data = new byte[src.length + readSize];
                    System.arraycopy(src, 0, data, 0, src.length);
                    System.arraycopy(buffer, 0, data, src.length, readSize);

                    // not read more when response complete.
                    if (readSize == buffer.length && isEof(buffer)) {
                        result = data;
                        break;
                    }
                    // keep reading while the buffer was filled.
                } else {
                    result = data;
                    break;
                }
            }

            conn.releaseInterface(intf);
            conn.close();
        }

        return result;
    }

    /**
     * Writes data via USB socket.
     *
     * @param data   Data to write.
     * @param offset Offset of the data.
     * @param length Length of the data.
     * @return Length of the data written.
     */
    @Override
    public synchronized int write(byte[] data, int offset, int length) {
        // A length of zero sends nothing and returns 0.
        if (data == null || offset < 0 || length < 0) {
            return -1;
        }

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return -1;
        }

        int sentSize = 0;

        synchronized (LOCK) {
            int intfIndex = getUsbInterfaceIndex(device);
            if (intfIndex < 0) {
                return -1;
            }

            UsbInterface intf = getUsbInterface(device, intfIndex);

            UsbEndpoint ep = getUsbEndpointBulkOut(intf);
            if (ep == null) {
                return -1;
            }

            UsbDeviceConnection conn = manager.openDevice(device);
            if (conn == null) {
                return -1;
            }

            if (!conn.claimInterface(intf, true)) {
                conn.close();
                return -1;
            }

            // The whole write is bounded by 500 ms. Failed transfers are retried after a 100 ms
            // pause until then. The bytes sent so far are returned, which may be fewer than
            // length.
            Timeout timeout = new Timeout(BULK_TRANSFER_TIMEOUT);

            while (sentSize < length && !timeout.over()) {
                // Each transfer sends at most one max-size packet, starting at offset + sentSize.
                // For example, 1000 bytes on a 512-byte endpoint go as 512 and then 488.
                int len = conn.bulkTransfer(ep, data, offset + sentSize,
                        Math.min(ep.getMaxPacketSize(), length - sentSize), WRITE_TIME_OUT);
                if (len >= 0) {
                    sentSize += len;
                } else {
                    Util.sleep(WRITE_INTERVAL_TIME);
                }
            }

            conn.releaseInterface(intf);
            conn.close();
        }

        return sentSize;
    }

    /**
     * Performs a control transaction.
     *
     * @param requestType request type for this transaction
     * @param request      request ID for this transaction
     * @param value        value field for this transaction
     * @param buffer       buffer for data portion of transaction, or null if no data needs to be sent or received
     * @param length       the length of the data to send or receive
     * @return length of data transferred (or zero) for success,
     * or negative value for failure
     */
    private synchronized int controlTransfer(int requestType, int request, int value, byte[] buffer,
            int length) {
        synchronized (LOCK) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null) {
                return -1;
            }

            int intfIndex = getUsbInterfaceIndex(device);
            if (intfIndex < 0) {
                return -1;
            }

            UsbInterface intf = getUsbInterface(device, intfIndex);

            UsbDeviceConnection conn = manager.openDevice(device);
            if (conn == null) {
                return -1;
            }

            if (!conn.claimInterface(intf, true)) {
                conn.close();
                return -1;
            }

            // The interface index goes in the index field, since printer class requests address an
            // interface.
            int ret = conn.controlTransfer(requestType, request, value, intfIndex, buffer, length,
                    CONTROL_TRANSFER_TIMEOUT);

            conn.releaseInterface(intf);
            conn.close();

            return ret;
        }
    }

    /**
     * Perform USB reset.
     *
     * @return True on success. Otherwise false.
     */
    public boolean reset() {
        // 0x21 is a host-to-device class request aimed at an interface. This one is request 2 with
        // no data stage.
        int ret = controlTransfer(REQUEST_TYPE_OF_SOFT_RESET, REQUEST_OF_SOFT_RESET, 0, null, 0);
        return (ret >= 0);
    }

    /**
     * Gets printer information
     *
     * @param buffer     Buffer to get device ID.
     * @param bufferSize Buffer size.
     * @return Printer information.
     */
    public int getDeviceId(byte[] buffer, int bufferSize) {
        // 0xa1 is the device-to-host form. The result is the number of bytes placed in buffer, or
        // negative on failure.
        return controlTransfer(REQUEST_TYPE_OF_GET_DEVICE_ID, REQUEST_OF_GET_DEVICE_ID, 0, buffer,
                bufferSize);
    }

    /**
     * Closes USB socket.
     */
    @Override
    public synchronized void close() {
        // This only forgets the device, so open() may be called again. No USB resource is held
        // between calls.
        device = null;
    }
}
