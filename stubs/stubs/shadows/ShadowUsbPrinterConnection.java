/*
 * Stands in for a printer attached by USB (the device cannot be had). Robolectric's own shadow of
 * UsbDeviceConnection only collects what is written, in a pipe per connection that nothing reads,
 * and cannot answer a bulk IN read (it writes the read buffer into that pipe and blocks for good),
 * so no USB printer could answer through it. This shadow takes its place for the devices attached
 * with attach(): their transfers reach a printer of the printer stand-in.
 * - bulk OUT: the bytes go to the printer's USB job stream (commands and print data, as on port
 *   9100 or a BJNP session);
 * - bulk IN: the printer's next reply, or its status when none is due (a USB printer always
 *   answers a read);
 * - control transfers: the printer class soft reset (0x21, request 2) drops the job; GET_DEVICE_ID
 *   (0xA1, request 0) gives the 2-byte length and the device ID.
 * Claiming and releasing an interface always succeed. A device not attached gets -1 everywhere.
 */
package stubs.shadows;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.printer.EmulatedPrinter;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection {

    private static final int REQUEST_TYPE_SOFT_RESET = 0x21;
    private static final int REQUEST_SOFT_RESET = 2;
    private static final int REQUEST_TYPE_GET_DEVICE_ID = 0xA1;
    private static final int REQUEST_GET_DEVICE_ID = 0;

    /** Printers by USB device name. */
    private static final Map<String, EmulatedPrinter> sPrinters = new HashMap<>();

    @RealObject
    private UsbDeviceConnection realObject;

    /** Attaches the printer as that USB device. */
    public static synchronized void attach(UsbDevice device, EmulatedPrinter printer) {
        sPrinters.put(device.getDeviceName(), printer);
    }

    @Resetter
    public static synchronized void reset() {
        sPrinters.clear();
    }

    private EmulatedPrinter printer() {
        UsbDevice device = ReflectionHelpers.getField(realObject, "mDevice");
        synchronized (ShadowUsbPrinterConnection.class) {
            return device == null ? null : sPrinters.get(device.getDeviceName());
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return printer() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return printer() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        EmulatedPrinter printer = printer();
        if (printer == null) {
            return -1;
        }
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                printer.usbWrite(buffer, offset, length);
                return length;
            }
            byte[] reply = printer.usbRead();
            int n = Math.min(reply.length, length);
            System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        EmulatedPrinter printer = printer();
        if (printer == null) {
            return -1;
        }
        if (requestType == REQUEST_TYPE_SOFT_RESET && request == REQUEST_SOFT_RESET) {
            printer.usbReset();
            return 0;
        }
        if (requestType == REQUEST_TYPE_GET_DEVICE_ID && request == REQUEST_GET_DEVICE_ID && buffer != null) {
            byte[] id = printer.deviceId.getBytes(StandardCharsets.US_ASCII);
            int n = Math.min(id.length + 2, length);
            byte[] answer = new byte[id.length + 2];
            answer[0] = (byte) (answer.length >> 8);
            answer[1] = (byte) answer.length;
            System.arraycopy(id, 0, answer, 2, id.length);
            System.arraycopy(answer, 0, buffer, offset, n);
            return n;
        }
        return -1;
    }
}
