/*
 * Requests print and device capability and configuration XML from a printer over USB, or over
 * Wi-Fi with CHMP or BJNP, and keeps each reply by its target bit. Callers must call openSocket
 * first, then fetchCapability once for each target, read the XML through the getters, and finally
 * call closeSocket. fetchCapability builds a CLSS command in getCommand, sends it with write, and
 * polls read until a reply arrives whose operation and service map back to the same bit through
 * convertFetchingTarget. Each step returns an int: 0 for success, -1 when the socket cannot open
 * in time, -2 when building, writing or parsing fails, -3 when nothing is read before the timeout,
 * and -4 when the reply is for another target.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Target capability is ability to print and to manage the device.
 * The argument of {@link #fetchCapability(int)} is one of 1 (print capability),
 * 2 (device capability), 4 (EIS capability), 8 (print configuration) and 16 (device configuration).
 */
class PrintAndDeviceCapabilitiesFetcher implements CapabilitiesFetcher {
    /**
     * openSocket retries every 200 ms for up to 6 s, which gives about 30 attempts; read waits up
     * to 3 s for a matching reply.
     */
    private static final int TIMEOUT_MILLIS_OPEN_SOCKET = 6000;
    private static final int TIMEOUT_MILLIS_READ = 3000;

    private final int mInterfaceType;
    private final int mProtocol;
    /**
     * Each XML field stays null until a fetch of its target succeeds; fetching the same target
     * again replaces the stored value.
     */
    private @Nullable String mXmlCapPrint;
    private @Nullable String mXmlCapDevice;
    private @Nullable String mXmlCapEis;
    private @Nullable String mXmlConfPrint;
    private @Nullable String mXmlConfDevice;
    /**
     * The socket and the open flag are the state shared by openSocket, fetchCapability and
     * closeSocket.
     */
    private @Nullable IjSocket mSocket;
    /**
     * Null until getCommand creates it, unless the three-argument constructor supplies it.
     */
    private @Nullable CLSSMakeCommand mClssMakeCommand;
    private boolean mIsSocketOpened;

    /**
     * USB accepts any protocol, Wi-Fi accepts only CHMP or BJNP, and any other interface type is
     * rejected.
     */
    PrintAndDeviceCapabilitiesFetcher(final int interfaceType, final int protocol) {
        if (interfaceType == IjPrinter.INTERFACE_TYPE_USB) {
            // any protocol over USB
        }
        else if (interfaceType == IjPrinter.INTERFACE_TYPE_WIFI) {
            if (protocol != ProtocolType.CHMP && protocol != ProtocolType.BJNP) {
                throw new IllegalArgumentException();
            }
        }
        else {
            throw new IllegalArgumentException();
        }
        mInterfaceType = interfaceType;
        mProtocol = protocol;
    }

    /**
     * @param interfaceType specify interface type, network(0) or USB(1)
     * @param protocol specify protocol type, BJNP(0) or CHMP(2)
     * @param clssMakeCommand specify CLSSMakeCommand
     */
    PrintAndDeviceCapabilitiesFetcher(final int interfaceType, final int protocol, @NonNull CLSSMakeCommand clssMakeCommand) {
        // This constructor takes the interface type and protocol as given, so openSocket treats
        // any non-USB interface with a non-CHMP protocol as BJNP.
        mInterfaceType = interfaceType;
        mProtocol = protocol;
        mClssMakeCommand = clssMakeCommand;
    }

    @Nullable String getXmlCapPrint() {
        return mXmlCapPrint;
    }

    @Nullable String getXmlCapDevice() {
        return mXmlCapDevice;
    }

    @Nullable String getXmlCapEis() {
        return mXmlCapEis;
    }

    @Nullable String getXmlConfPrint() {
        return mXmlConfPrint;
    }

    @Nullable String getXmlConfDevice() {
        return mXmlConfDevice;
    }

    /**
     * A second call while the socket is open returns 0 without building a new socket. The context
     * is used only for USB, and the address is passed to whichever socket type is chosen.
     */
    int openSocket(@Nullable final Context context, @NonNull final String ipAddress) {
        if (mIsSocketOpened) {
            return 0;
        }

        if (mInterfaceType == IjPrinter.INTERFACE_TYPE_USB) {
            mSocket = new UsbSocket(context);
        }
        else if (mProtocol == ProtocolType.CHMP) {
            mSocket = new ChmpSocket(ChmpSocket.TYPE_CONTROL);
        }
        else {
            mSocket = new BjnpSocket();
        }

        final Timeout timer = new Timeout(TIMEOUT_MILLIS_OPEN_SOCKET);

        while (!timer.over()) {
            if (mSocket.open(ipAddress) == 0) {
                mIsSocketOpened = true;
                return 0;
            }
            Mes.v("opening socket......");
            Util.sleep(200);
        }

        Mes.e("time is over...... could not open socket.");

        return -1;
    }

    /**
     * The socket reference is kept, but clearing the flag makes the next openSocket build a new
     * socket.
     */
    void closeSocket() {
        if (mSocket != null) {
            mSocket.close();
            mIsSocketOpened = false;
        }
    }

    @Override
    public int fetchCapability(final int targetCapability) {
        // Precondition: openSocket must have returned 0 and closeSocket must not have run since.
        if (!mIsSocketOpened || mSocket == null) {
            throw new IllegalStateException("should open socket!");
        }

        final StringBuffer command = new StringBuffer();
        final StringBuffer response = new StringBuffer();

        // Each step returns its error code at once, so a failed fetch leaves the previously stored
        // XML unchanged.
        int result = getCommand(targetCapability, command);
        if (result != 0) {
            return result;
        }

        result = write(mSocket, command.toString());
        if (result != 0) {
            return result;
        }

        result = read(mSocket, response, targetCapability, TIMEOUT_MILLIS_READ);
        if (result != 0) {
            return result;
        }

        // getCommand has already thrown for any target outside 1, 2, 4, 8 and 16.
        switch (targetCapability) {
            case 4:
                mXmlCapEis = response.toString();
                break;

            case 1:
                mXmlCapPrint = response.toString();
                break;

            case 2:
                mXmlCapDevice = response.toString();
                break;

            case 8:
                mXmlConfPrint = response.toString();
                break;

            case 16:
                mXmlConfDevice = response.toString();
                break;

            default:
                throw new IllegalArgumentException("unsupported type of capability!");
        }

        return result;
    }

    /**
     * Maps each target bit to a CLSS request: bits 1, 2 and 4 ask for capability services 0, 1 and
     * 10, and bits 8 and 16 ask for configuration services 0 and 1. A null command is appended as
     * an empty string, which write treats as nothing to send.
     */
    private int getCommand(final int targetCapability, final StringBuffer stringBuffer) {
        try {
            if (mClssMakeCommand == null) {
                mClssMakeCommand = new CLSSMakeCommand();
            }

            final String command;
            if (targetCapability == 1) {
                command = mClssMakeCommand.getGetCapability(0);
            }
            else if (targetCapability == 2) {
                command = mClssMakeCommand.getGetCapability(1);
            }
            else if (targetCapability == 4) {
                command = mClssMakeCommand.getGetCapability(10);
                Mes.d("eis getCommand : " + command);
            }
            else if (targetCapability == 8) {
                command = mClssMakeCommand.getGetConfigration(0);
            }
            else if (targetCapability == 16) {
                command = mClssMakeCommand.getGetConfigration(1);
            }
            else {
                throw new IllegalArgumentException("invalid target bit was specified.");
            }
            stringBuffer.append(command == null ? "" : command);
        }
        catch (CLSS_Exception e) {
            Mes.e("failed to create command: " + e.toString());
            return -2;
        }

        return 0;
    }

    /**
     * An empty command sends nothing and counts as success, and read then still waits for a reply.
     * A short write, where fewer bytes are written than the command holds, returns -2.
     */
    private int write(final @NonNull IjSocket socket, final @NonNull String command) {
        if (command.equals("")) {
            Mes.v("no need to send command");
            return 0;
        }

        final byte[] byteCommand = Util.getBytes(command);

        final int writeCount = socket.write(byteCommand, 0, byteCommand.length);
        if (writeCount < byteCommand.length) {
            Mes.e("failed to write the entire command......");
            return -2;
        }

        return 0;
    }

    /**
     * Polls the socket until the timer runs out, and a null read retries at once. A reply that
     * decodes but is not the expected one is dropped while reading goes on, so after a timeout the
     * result is the last parse code. That code is -4 after a mismatch, -2 after an unsupported
     * reply, and -3 only if no reply was ever parsed.
     */
    private int read(final @NonNull IjSocket socket, final @NonNull StringBuffer response,
                     final int targetCapability, final int timeoutMillis) {
        final Timeout timer = new Timeout(timeoutMillis);
        int result = -3;

        while (!timer.isOver()) {
            final byte[] tmpResponse = socket.read();
            if (tmpResponse == null) {
                Mes.w("read response was null......");
                continue;
            }

            try {
                final String responseString = new String(tmpResponse, 0, tmpResponse.length, "UTF-8");

                result = parseResponse(responseString, targetCapability);
                if (result == 0) {
                    response.append(responseString);
                    return 0;
                }
            }
            catch (UnsupportedEncodingException e) {
                Mes.e("failed to parse..." + e.toString());
            }
        }

        Mes.e("time is over...");

        return result;
    }

    /**
     * A reply the CLSS parser rejects, or one that maps to no target, counts as unsupported (-2)
     * rather than as a mismatch (-4).
     */
    private int parseResponse(final @NonNull String response, final int targetCapability) {
        try {
            final CLSSResponseCommon responseCommon = new CLSSResponseCommon(response);
            final int fetchingTarget = convertFetchingTarget(responseCommon.operationID, responseCommon.serviceType);
            if (fetchingTarget == 0) {
                return -2; // unsupported response
            }
            else if (targetCapability == fetchingTarget) {
                return 0; // expected response
            }
            else {
                Mes.e("mismatch request and response...");
                return -4;
            }
        }
        catch (CLSS_Exception e) {
            Mes.e(e.toString());
            return -2;
        }
    }

    /**
     * Operations 1 and 2 cover capability requests and replies, and operations 3 and 4 cover
     * configuration. For example, operation 2 with service 10 gives 4 (EIS), and operation 4 with
     * service 1 gives 16. Any other pair gives 0.
     */
    private static int convertFetchingTarget(final int operationID, final int service) {
        // capability request or response
        if (operationID == 1 || operationID == 2) {
            if (service == 0) {
                return 1;
            }
            else if (service == 1) {
                return 2;
            }
            else if (service == 10) {
                return 4;
            }
        }
        // configuration request or response
        if (operationID == 3 || operationID == 4) {
            if (service == 0) {
                return 8;
            }
            else if (service == 1) {
                return 16;
            }
        }
        Mes.v("[other response] operation: " + operationID + ", service: " + service);
        return 0;
    }
}
