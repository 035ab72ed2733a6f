/*
 * Opens a short-lived connection to one printer, sends one XML request, and turns the reply into a
 * PrinterStatus or a power-off result. The constructor fixes and validates the interface type and
 * protocol, and createSocket uses them to pick a USB socket or, over Wi-Fi, a BJNP or CHMP control
 * socket. Both public operations follow the same order: create a socket, retry opening it for up
 * to two seconds, run one request and response, then close it. Status replies are parsed into
 * CLSSStatusResponsePrint and mapped by convertStatus, while power-off replies succeed only with a
 * response code of 1. Exchange failures come back as null or -1, except that a socket still
 * returning -1 after the retry window is reported as a suspended, busy printer.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.job.JobError;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * This class is a tool fetching a Printer's status quickly.
 * Major functions are as follows.
 * - Fetching a Printer's status
 * - Shutting down a Printer
 */
public class PrinterStatusMonitor {

    /**
     * Upper bound in milliseconds on how long openSocket keeps retrying socket.open before giving
     * up with the last result.
     */
    private static final int TIMEOUT_SOCKET_OPEN = 2000; // milliseconds

    /**
     * Passed only to UsbSocket; the constructor does not check it for null.
     */
    private Context mContext;
    /**
     * Fixed at construction to INTERFACE_TYPE_WIFI or INTERFACE_TYPE_USB; createSocket and
     * getStatusResponsePrint both branch on it.
     */
    private int mInterfaceType;
    private String mIpAddress;
    /**
     * Must be BJNP or CHMP even for USB, where createSocket ignores it.
     */
    private int mProtocol;

    /**
     * Every argument except context is checked up front, so later calls never see an unsupported
     * interface or protocol. A null address, any other interface type, or a protocol such as SNMP
     * or PORT9100 throws IllegalArgumentException.
     */
    public PrinterStatusMonitor(Context context,
                                int interfaceType,
                                String ipAddress,
                                int protocol) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }
        if (interfaceType != IjPrinter.INTERFACE_TYPE_WIFI && interfaceType != IjPrinter.INTERFACE_TYPE_USB) {
            throw new IllegalArgumentException("invalid interface type");
        }
        if (protocol != ProtocolType.BJNP && protocol != ProtocolType.CHMP) {
            throw new IllegalArgumentException("invalid protocol");
        }
        mContext = context;
        mInterfaceType = interfaceType;
        mIpAddress = ipAddress;
        mProtocol = protocol;
    }

    /**
     * fetch a Printer's status
     *
     * @return Printer's status. null if occurring something errors.
     */
    public PrinterStatus getStatus() {
        IjSocket socket = createSocket();
        // openSocket returns -1 only if every attempt in the two-second window failed that way,
        // and that case becomes a suspended, busy status rather than null. Any result other than
        // -1 or 0 falls through to null.
        int result = openSocket(socket, mIpAddress);
        switch (result) {
            case -1:
                return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.BUSY);
            case 0:
                PrinterStatus status = getStatus(socket);
                // Closed whether or not a status could be parsed.
                socket.close();
                return status;
        }
        return null;
    }

    /**
     * shutdown Printer's power
     *
     * @return SUCCESS : 0, FAILURE : -1
     */
    public int shutdown() {
        IjSocket socket = createSocket();
        // Any open result other than 0, including -1 after the retry window, counts as failure.
        if (openSocket(socket, mIpAddress) == 0) {
            int result = shutdown(socket);
            socket.close();
            return result;
        }
        return -1;
    }

    /**
     * create a IjSocket instance
     */
    private IjSocket createSocket() {
        // USB uses one socket type whatever the protocol; Wi-Fi picks BJNP or a CHMP control
        // socket.
        switch (mInterfaceType) {
            case IjPrinter.INTERFACE_TYPE_USB:
                return new UsbSocket(mContext);
            case IjPrinter.INTERFACE_TYPE_WIFI:
                switch (mProtocol) {
                    case ProtocolType.BJNP:
                        return new BjnpSocket();
                    case ProtocolType.CHMP:
                        return new ChmpSocket(ChmpSocket.TYPE_CONTROL);
                    default:
                        break;
                }
                break;
        }
        // The fields are private and set only by the constructor, which rejects other values, so
        // this throw is reached only if those checks and this switch stop matching.
        throw new IllegalStateException();
    }

    /**
     * open socket and setup connection, retrying until the timeout expires
     */
    private int openSocket(IjSocket socket, String ipAddress) {
        // The clock starts before the first attempt, and the timeout is checked only after an
        // attempt, so at least one open is always made.
        Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);
        int result;
        while (true) {
            result = socket.open(ipAddress);
            // Any result other than -1 ends the loop at once and is returned as is, so only -1 is
            // retried; attempts follow each other with no pause.
            if (result != -1) {
                break;
            }
            if (timeout.isOver()) {
                break;
            }
        }
        return result;
    }

    /**
     * get a Printer's status
     */
    private PrinterStatus getStatus(IjSocket socket) {
        CLSSStatusResponsePrint statusResponsePrint =
                getStatusResponsePrint(socket);
        // A failed write, read or parse surfaces here as null, which getStatus passes on to its
        // caller.
        if (statusResponsePrint == null) {
            return null;
        }
        return convertStatus(statusResponsePrint);
    }

    /**
     * execute "get Status" command, and get response message
     */
    private CLSSStatusResponsePrint getStatusResponsePrint(IjSocket socket) {
        // Over Wi-Fi a get-status request is written first; over USB nothing is sent and the
        // method goes straight to reading one response.
        if (mInterfaceType != IjPrinter.INTERFACE_TYPE_USB) {
            int jobId = 2;

            CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();
            String getStatusCommandXml;
            try {
                CLSSGetStatusParam statusParam = new CLSSGetStatusParam();
                statusParam.setServiceType(0);
                // Job ID 2 becomes the zero-padded eight-digit string 00000002; Locale.ENGLISH
                // keeps the digits ASCII whatever the device locale.
                statusParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                // If building the XML throws CLSS_Exception, the method returns null without
                // touching the socket.
                getStatusCommandXml = clssMakeCommand.getGetStatus(statusParam);
            } catch (CLSS_Exception e) {
                return null;
            }

            byte[] getStatusSendData =
                    getStatusCommandXml.getBytes(CoreSpec.DEFAULT_CHARSET);
            int writtenLen = socket.write(getStatusSendData, 0, getStatusSendData.length);
            // A short write is treated as failure and no read is tried, so a partial request never
            // waits for a reply.
            if (writtenLen != getStatusSendData.length) {
                return null;
            }
        }

        // One read is taken as the whole response; a null read is logged and ends the query with
        // null.
        byte[] getStatusReceiveData = socket.read();
        if (getStatusReceiveData == null) {
            Mes.e("");
            return null;
        }
        // Decoded with the same charset that was used to encode the request.
        String getStatusResponseXml =
                new String(getStatusReceiveData, 0, getStatusReceiveData.length,
                        CoreSpec.DEFAULT_CHARSET);
        Mes.v("getStatusResponseXml = " + getStatusResponseXml);
        try {
            // Parse errors are swallowed and reported as null, the same as a transport failure.
            return new CLSSStatusResponsePrint(getStatusResponseXml, 1);
        } catch (CLSS_Exception ignore) {
            return null;
        }
    }

    /**
     * convert CLSS status to PrinterStatus
     *
     * @param statusResponsePrint: CLSS status
     * @return : PrinterStatus
     */
    private PrinterStatus convertStatus(@NonNull CLSSStatusResponsePrint statusResponsePrint) {
        // Reads and logs the parsed fields, then maps them. The ink array, which may be null, is
        // passed unchanged into every PrinterStatus returned below.
        int status = statusResponsePrint.status;
        int statusDetail = statusResponsePrint.statusDetail;
        String supportCode = statusResponsePrint.support_codeID;
        Mes.d("status = " + status + ", detail = " + statusDetail);
        CLSSInkInfo[] inkInfoArray = statusResponsePrint.CLSSInkInfoFactry();
        if (inkInfoArray == null) {
            Mes.d("inkInfos = null");
        } else {
            Mes.d("size = " + inkInfoArray.length);
            // Logs ink entries in order and stops at the first one whose model is empty, so later
            // entries are not logged.
            for (int i = 0; i < inkInfoArray.length; i++) {
                if ("".equals(inkInfoArray[i].model)) {
                    break;
                }
                Mes.d("model = " + inkInfoArray[i].model
                        + ",color = " + inkInfoArray[i].color
                        + "\ninkstatus = " + inkInfoArray[i].inkstatus
                        + ",level = " + inkInfoArray[i].level
                        + ",order = " + inkInfoArray[i].order);
            }
        }
        // Maps CLSS status and detail codes to PrinterStatus codes, and the mapping is not
        // one-to-one. Statuses 3 and 4 are split by statusDetail, and there detail 65535 yields
        // the same result as status 2. An unknown detail falls back to the same result as detail
        // 1. An unknown status gives 6. Only the error-type results carry supportCode.
        switch (status) {
            case 1:
                return new PrinterStatus(PrinterStatus.IDLE, inkInfoArray);
            case 2:
                return new PrinterStatus(PrinterStatus.PROCESSING, inkInfoArray);
            case 3:
            case 4:
                // Example: status 4 with detail 2 gives ERROR with PAPER_JAM and the support code.
                // Status 3 with detail 9 takes the default branch and gives SUSPENDED with
                // CHECK_PRINTER.
                switch (statusDetail) {
                    case 1:
                        return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.CHECK_PRINTER, supportCode, inkInfoArray);
                    case 2:
                        return new PrinterStatus(PrinterStatus.ERROR, JobError.PAPER_JAM, supportCode, inkInfoArray);
                    case 3:
                        return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.COVER_OPEN, supportCode, inkInfoArray);
                    case 4:
                        return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.NO_PAPER, supportCode, inkInfoArray);
                    case 6:
                        return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.BUSY, supportCode, inkInfoArray);
                    case 7:
                        return new PrinterStatus(PrinterStatus.ERROR, JobError.INVALID_SETTINGS, supportCode, inkInfoArray);
                    case 65535:
                        return new PrinterStatus(PrinterStatus.PROCESSING, inkInfoArray);
                    default:
                        return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.CHECK_PRINTER, supportCode, inkInfoArray);
                }
            case 5:
                // Status 5 always yields SUSPENDED with BUSY, whatever statusDetail holds.
                return new PrinterStatus(PrinterStatus.SUSPENDED, JobError.BUSY, supportCode, inkInfoArray);
            case 6:
                return new PrinterStatus(PrinterStatus.CANCELING, inkInfoArray);
            case 65535:
                return new PrinterStatus(PrinterStatus.RESPONSE_NG, inkInfoArray);
            default:
                return new PrinterStatus(PrinterStatus.UNKNOWN, inkInfoArray);
        }
    }

    /**
     * execute "power off" command
     *
     * @return SUCCESS : 0, FAILURE : -1
     */
    private int shutdown(IjSocket socket) {
        // Follows the same exchange as getStatusResponsePrint, but always writes a request, also
        // over USB. It returns 0 or -1 instead of a parsed object.
        CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();

        String powerOffCommandXml;
        try {
            powerOffCommandXml = clssMakeCommand.getPowerOff();
        } catch (CLSS_Exception e) {
            return -1;
        }
        byte[] powerOffSendData = powerOffCommandXml.getBytes(CoreSpec.DEFAULT_CHARSET);
        int writtenLen = socket.write(powerOffSendData, 0, powerOffSendData.length);
        // A partial write gives -1 without waiting for a reply.
        if (writtenLen != powerOffSendData.length) {
            return -1;
        }

        byte[] powerOffReceiveData = socket.read();
        if (powerOffReceiveData == null) {
            Mes.e("");
            return -1;
        }
        String powerOffResponseXml =
                new String(powerOffReceiveData, 0, powerOffReceiveData.length,
                        CoreSpec.DEFAULT_CHARSET);
        Mes.v("powerOffResponseXml = " + powerOffResponseXml);
        CLSSResponseCommon powerOffResponse;
        try {
            // A reply that cannot be parsed is treated like any other failure and gives -1.
            powerOffResponse = new CLSSResponseCommon(powerOffResponseXml);
        } catch (CLSS_Exception e) {
            return -1;
        }
        // Success needs the parsed response field to be exactly 1; any other value, like every
        // earlier failure, gives -1.
        if (powerOffResponse.response == 1) {
            return 0;
        }
        return -1;
    }
}
