package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.job.JobError;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

public class UsbPrintWorker extends PrintWorker {
    private static final int REQUEST_JOB_ID = 2;
    private static final Uri WHITE_PAGE_PATH = null;

    private static final int SEND_INTERVAL = 100;
    private static final int STATUS_RETRY_INTERVAL = SEND_INTERVAL;
    private static final int WAIT_SENDING_DATA_CYCLE = 1000;
    private static final int STATUS_INTERVAL_CYCLE = 2000;
    private static final int WAIT_AFTER_CANCEL = 500;

    /**
     * Shared by all instances, so only one USB print job runs at a time in the process.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();

    private final CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();
    private PrintCallback mPrintCallback;
    private String mSupportCode = "";
    private int mNumOfPrintedSheets;
    private volatile boolean mIsCancel;
    private volatile boolean mIsCanceledByUser;

    UsbPrintWorker(CsPrintJob job) {
        super(job);
    }

    private class PrintingThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            CsPrintJob job = getJob();
            String printerIpAddr = job.getIpAddress();

            if (printerIpAddr == null) {
                setStatus(7, JobError.NETWORK_ERROR);
                sWorking.set(false);
                return;
            }

            Context context = job.getContext();
            PowerControllerSingleton powerManager =
                    PowerControllerSingleton.getInstance(context.getApplicationContext());
            // Held for the whole job and released in the finally block below.
            powerManager.lock();

            UsbSocket usbSocket = null;

            try {
                usbSocket = open(job.getContext(), printerIpAddr);
                // A null socket means the open failed or was canceled. Its status is already set,
                // so printing is skipped.
                if (usbSocket != null) {
                    /* Send SetTime command?*/
                    if (!job.supportsSetTimeCommand()) {
                        if (mIsCancel) {
                            throw new CancelException();
                        }
                        sendSetTime(usbSocket);
                    }
                    if (mIsCancel) {
                        throw new CancelException();
                    }

                    int protocol = job.getProtocol();
                    if (protocol == ProtocolType.PORT9100) {
                        // Each Port9100 job uses a new random UUID. It is passed to every command
                        // and used to parse status responses.
                        printForPort9100ProtocolDevice(usbSocket, UUID.randomUUID().toString());
                    } else {
                        printForBjnpProtocolDevice(usbSocket);
                    }
                }

            } catch (CancelException e) {
                Mes.d(e.toString());
                // A device error (status 7) that stopped the job is kept.
                if (getStatus() != 7) {
                    setStatus(4, JobError.NONE);
                }

            } catch (CLSS_Exception | IOException e) {
                Mes.d(e.toString());
                setStatus(7, JobError.UNKNOWN);
                mIsCancel = true;

            } catch (UsbCommunicationException e) {
                Mes.d(e.toString());
                // A cause of 5 that was already recorded is kept instead of being overwritten with
                // 6.
                if (getErrorCode() != JobError.INVALID_SETTINGS) {
                    setStatus(7, JobError.NETWORK_ERROR);
                }
                mIsCancel = true;

            } catch (IllegalArgumentException e) {
                Mes.d(e.toString());
                setStatus(7, JobError.INVALID_SETTINGS);
                mIsCancel = true;

            } finally {
                if (usbSocket != null) {
                    // On cancel or error the device is reset and given 500 ms before the socket
                    // closes.
                    if (mIsCancel) {
                        if (usbSocket.reset()) {
                            Util.sleep(WAIT_AFTER_CANCEL);
                        }
                    }
                    usbSocket.close();
                }
                powerManager.unlock();
                // The final status is 5 after a user cancel. Otherwise it is 3, unless an error
                // status 7 is already set, which is kept.
                if (!mIsCanceledByUser) {
                    if (getStatus() != 7) {
                        setStatus(3);
                    }
                } else {
                    setStatus(5);
                }
                // Cleared last, after the socket is closed and the power lock released, so the
                // next job starts on a free device.
                sWorking.set(false);
            }

        }
    }

    private UsbSocket open(Context context, String printerIpAddr) {
        UsbSocket usbSocket = new UsbSocket(context);
        for (; ; ) {
            // A result of 0 means opened, and -1 means retry. Any other value is a hard failure
            // (status 7, cause 6) and gives null.
            switch (usbSocket.open(printerIpAddr)) {
            case 0:
                return usbSocket;
            case -1:
                // retry until the device can be opened or the job is canceled
                setStatus(6, JobError.BUSY);
                // Each retry round waits 5 × 100 ms = 500 ms, checking for cancel between sleeps.
                // There is no retry limit.
                for (int i = 0; i < 5; i++) {
                    if (mIsCancel) {
                        return null;
                    }
                    Util.sleep(STATUS_RETRY_INTERVAL);
                }
                break;
            default:
                setStatus(7, JobError.NETWORK_ERROR);
                return null;
            }
        }
    }

    private void sendSetTime(UsbSocket usbSocket)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        // The time job uses host environment 0 and no UUID, separate from the print job that
        // follows.
        int jobId = sendStartJob(usbSocket, getJob().getStartJobCommandType(), 0, null);
        sendModeShift(usbSocket, jobId);
        sendBjlSetTime(usbSocket);
        sendEndJob(usbSocket, jobId, null);
    }

    private final static int WAIT_PRINT_CYCLE = 1000;

    private void printForBjnpProtocolDevice(UsbSocket usbSocket)
            throws CLSS_Exception, UsbCommunicationException, IOException, CancelException {

        CsPrintJob job = getJob();
        List<PrintFile> printFiles = job.getPrintFiles();
        // With duplex on, an odd page count gets a blank page appended so every sheet has two
        // sides. For example, 3 files become 4 entries, which is 2 sheets.
        boolean hasWhitePage = printFiles.size() % 2 == 1 && isDuplexPrinting();
        if (hasWhitePage) {
            printFiles.add(new PrintFile(WHITE_PAGE_PATH));
        }

        // Copies count down to 0, so copy 0 is the last copy. A copy count of 0 or less sends no
        // pages.
        int rest = job.getPrintSettings().getCopies() - 1;

        for (int copy = rest; copy >= 0; copy--) {

            // the index is decremented once per page side below
            for (int i = printFiles.size() - 1; i >= 0; ) {
                if (mIsCancel) {
                    throw new CancelException();
                }

                while (!printFiles.get(i).isReady()) {
                    Util.sleep();
                    if (mIsCancel) {
                        throw new CancelException();
                    }
                }

                // In this protocol each sheet is its own StartJob…EndJob job. The job holds one
                // side for simplex, or two consecutive indexes for duplex. For example, with 4
                // files in duplex, the first job sends i=3 and i=2 and the second sends i=1 and
                // i=0.
                int jobId = sendStartJob(usbSocket, job.getStartJobCommandType(), job.getHostEnvironment(), null);
                if (mIsCancel) {
                    throw new CancelException();
                }

                if (job.supportsSetTimeCommand()) {
                    sendSetJobConfiguration(usbSocket, jobId, null);
                    if (mIsCancel) {
                        throw new CancelException();
                    }
                }

                sendSetConfiguration(usbSocket, jobId, null);
                int pageSideNum = isDuplexPrinting() ? 2 : 1;

                while (pageSideNum > 0) {
                    if (mIsCancel) {
                        throw new CancelException();
                    }

                    boolean isDiscPrinter = false;          // bj printer
                    boolean isLastPage;
                    // Only the final side of the last copy (copy 0, index 0) is marked last. The
                    // first side of a duplex sheet always announces a following page.
                    if (pageSideNum != 1) {
                        isLastPage = false;
                    } else {
                        isLastPage = copy == 0 && i == 0;
                    }
                    sendSetPageConfigCommandIfNecessary(usbSocket, jobId, isDiscPrinter, !isLastPage, null);
                    sendPageData(usbSocket, jobId, printFiles.get(i), null);
                    // The index moves once per side, not once per job, so a duplex job consumes
                    // two list entries.
                    i--;
                    pageSideNum--;

                    // After each side, pauses up to 1000 ms, ending early on cancel.
                    waitPrint();
                }

                if (mIsCancel) {
                    throw new CancelException();
                }

                sendEndJob(usbSocket, jobId, null);

                // BJNP counts sheets locally per finished job. Port9100 counts them from
                // complete_impression in status responses.
                mNumOfPrintedSheets++;
                if (mPrintCallback != null) {
                    mPrintCallback.onSheetPrinted(mNumOfPrintedSheets);
                }
            }
        }
    }

    private void printForPort9100ProtocolDevice(UsbSocket usbSocket, String uuid)
            throws CLSS_Exception, UsbCommunicationException, IOException, CancelException {

        CsPrintJob job = getJob();
        List<PrintFile> printFiles = job.getPrintFiles();
        boolean hasWhitePage = printFiles.size() % 2 == 1 && isDuplexPrinting();
        if (hasWhitePage) {
            printFiles.add(new PrintFile(WHITE_PAGE_PATH));
        }

        // Unlike the BJNP path, one job carries all copies and pages, and EndJob comes only after
        // the last page.
        int jobId = sendStartJob(usbSocket, job.getStartJobCommandType(), job.getHostEnvironment(), uuid);

        if (mIsCancel) {
            throw new CancelException();
        }

        boolean isDiscPrinter;
        int tray = CLSSUtility.getTray(job.getClssPrintSettings());
        // Trays 1 to 3 count as disc printing. This decides SetJobConfiguration and which
        // page-configuration command is sent.
        switch (tray) {
        case 1:
        case 2:
        case 3:
            isDiscPrinter = true;
            break;
        default:
            isDiscPrinter = false;
            break;
        }

        boolean needToSendSetJobConfCommand =
                isDiscPrinter && job.getDiscGuideCommandCapability() != 0;
        // SetJobConfiguration is needed for a disc tray with disc-guide capability, or whenever
        // the device takes the time in that command.
        needToSendSetJobConfCommand = needToSendSetJobConfCommand || job.supportsSetTimeCommand();

        if (needToSendSetJobConfCommand) {
            sendSetJobConfiguration(usbSocket, jobId, uuid);
            if (mIsCancel) {
                throw new CancelException();
            }
        }

        if (mIsCancel) {
            throw new CancelException();
        }
        sendSetConfiguration(usbSocket, jobId, uuid);


        int rest = job.getPrintSettings().getCopies() - 1;

        for (int copy = rest; copy >= 0; copy--) {
            for (int i = printFiles.size() - 1; i >= 0; i--) {
                if (mIsCancel) {
                    throw new CancelException();
                }

                while (!printFiles.get(i).isReady()) {
                    Util.sleep();
                    if (mIsCancel) {
                        throw new CancelException();
                    }
                }

                boolean isLastPage = copy == 0 && i == 0;
                sendSetPageConfigCommandIfNecessary(usbSocket, jobId, isDiscPrinter, !isLastPage, uuid);
                sendPageData(usbSocket, jobId, printFiles.get(i), uuid);
                if (mIsCancel) {
                    throw new CancelException();
                }
            }
        }

        sendEndJob(usbSocket, jobId, uuid);

        // Blocks until a status response carries a nonzero result, or until cancel.
        waitUntilPrinted(usbSocket, uuid);
    }


    private void waitPrint() {
        // 1000 / 100 = 10 sleeps of 100 ms at most.
        for (int t = 0; t < WAIT_PRINT_CYCLE / SEND_INTERVAL; t++) {
            if (mIsCancel) {
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
    }

    private void sendPageData(UsbSocket usbSocket, int jobId, PrintFile printFile, String uuid)
            throws CLSS_Exception, UsbCommunicationException, IOException, CancelException {

        InputStream containerStream = null;
        CipherInputStream decryptionStream = null;
        int total;
        try {
            Uri uri = printFile.getUri();

            if (uri == WHITE_PAGE_PATH) {
                // A null Uri marks the padding page. It is sent as a 100×100 white ARGB_8888
                // bitmap: 100 rows × 400 row bytes = 40,000 bytes.
                Bitmap whitePage = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                whitePage.eraseColor(Color.argb(255, 255, 255, 255));
                ByteBuffer byteBuffer = ByteBuffer.allocate(whitePage.getHeight() * whitePage.getRowBytes());
                whitePage.copyPixelsToBuffer(byteBuffer);
                containerStream = new ByteArrayInputStream(byteBuffer.array());
                total = containerStream.available();
            } else {
                ContentResolver resolver = getJob().getContext().getContentResolver();
                containerStream = resolver.openInputStream(uri);
                if (containerStream == null) {
                    throw new IOException();
                }
                if (printFile.isEncrypted()) {
                    decryptionStream = printFile.getCipherProvider().getCipherInputStream(containerStream, printFile);
                    // count the decryption total length
                    if (decryptionStream == null) {
                        throw new IOException();
                    }

                    // The plaintext length must be known before SendData, so the decrypted stream
                    // is read once just to count bytes.
                    total = 0;
                    while (decryptionStream.read() > -1) {
                        total++;
                    }
                    decryptionStream.close();

                    // A consumed CipherInputStream cannot be rewound, so the source is reopened
                    // and decrypted again for the actual transfer.
                    containerStream.close();
                    containerStream = resolver.openInputStream(uri);
                    if (containerStream == null) {
                        throw new IOException();
                    }
                    decryptionStream = printFile.getCipherProvider().getCipherInputStream(containerStream, printFile);
                    if (decryptionStream == null) {
                        throw new IOException();
                    }
                } else {
                    // available() may give less than the whole stream, so the length is counted
                    // and the stream opened again, as for an encrypted file.
                    total = Util.countBytes(containerStream);
                    containerStream.close();
                    containerStream = resolver.openInputStream(uri);
                    if (containerStream == null) {
                        throw new IOException();
                    }
                }
            }
        } catch (IOException e) {
            // a page whose data cannot be read fails the job
            Mes.d(e.toString());
            if (decryptionStream != null) {
                try {
                    decryptionStream.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            if (containerStream != null) {
                try {
                    containerStream.close();
                } catch (IOException e1) {
                    Mes.e(e1.toString());
                }
            }
            // A page whose data cannot be opened is not sent; run() reports the error (7, 8).
            throw e;
        }

        try {
            sendSendData(usbSocket, jobId, total, getJob().getPrintMethod(), uuid);

            int len;
            byte[] buffer = new byte[512];
            Timeout sendInterval = new Timeout(WAIT_SENDING_DATA_CYCLE);
            Timeout statusReceiveInterval = new Timeout(STATUS_INTERVAL_CYCLE);

            while (true) {
                if (mIsCancel) {
                    throw new CancelException();
                }

                // This timeout is never re-armed. Once the first 1000 ms have passed, every later
                // 512-byte chunk is preceded by a sleep.
                if (sendInterval.over()) {
                    Util.sleep();
                }

                if (decryptionStream == null) {
                    len = containerStream.read(buffer);
                } else {
                    len = decryptionStream.read(buffer);
                }
                // Both -1 at end of stream and a 0-byte read end the transfer.
                if (len <= 0) {
                    break;
                }

                int offset = 0;
                // The socket may accept only part of the chunk, so writing repeats until the whole
                // chunk is sent.
                while (offset < len) {
                    if (mIsCancel) {
                        throw new CancelException();
                    }
                    int size = usbSocket.write(buffer, offset, len - offset);
                    if (size < 0) {
                        throw new UsbCommunicationException();
                    }
                    offset += size;

                    // Status is polled about every 2000 ms during transfer. This can set the
                    // cancel flag mid-page.
                    if (statusReceiveInterval.over()) {
                        receiveStatus(usbSocket, uuid);
                        statusReceiveInterval.SetTimeout(STATUS_INTERVAL_CYCLE);
                    }
                }
            }

        } finally {
            try {
                // Never null here, because the setup block either opened it or returned.
                containerStream.close();
                if (decryptionStream != null) {
                    decryptionStream.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }
    }

    private String receiveResponse(UsbSocket usbSocket) {
        byte[] res = usbSocket.read();
        if (res == null) {
            return null;
        }
        return new String(res, 0, res.length, CoreSpec.DEFAULT_CHARSET);
    }

    private void updateStatus(@NonNull CLSSStatusResponsePrint status) {
        // The support code is replaced on every status, including with an empty one.
        mSupportCode = status.support_codeID;

        switch (status.status) {
        case 3:
        case 4:
            switch (status.statusDetail) {
            case 65535:
                setStatus(2);
                break;
            case 1:
                setStatus(6, JobError.CHECK_PRINTER);
                break;
            // Only details 2 and 7 also stop the job. Every other detail just updates status.
            case 2:
                setStatus(7, JobError.PAPER_JAM);
                mIsCancel = true;
                break;
            case 3:
                setStatus(6, JobError.COVER_OPEN);
                break;
            case 4:
                setStatus(6, JobError.NO_PAPER);
                break;
            case 6:
                setStatus(6, JobError.BUSY);
                break;
            case 7:
                setStatus(7, JobError.INVALID_SETTINGS);
                mIsCancel = true;
                break;
            default:
                setStatus(6, JobError.CHECK_PRINTER);
                break;
            }
            break;
        // Status 6 from the device sets both cancel flags, so it behaves exactly like stopPrint().
        case 6:
            mIsCancel = true;
            mIsCanceledByUser = true;
            setStatus(4);
            break;
        default:
            setStatus(2);
            break;
        }
    }

    private void updateStatus(String statusResponse, String uuid)
            throws CLSS_Exception {
        CLSSStatusResponsePrint statusResponsePrint;
        if (uuid != null) {
            statusResponsePrint = new CLSSStatusResponsePrint(statusResponse, uuid, 1);
        } else {
            statusResponsePrint = new CLSSStatusResponsePrint(statusResponse, 1);
        }
        updateStatus(statusResponsePrint);

        if (uuid != null) {
            // Port9100 protocol device
            int numOfPrintedSheets = isDuplexPrinting() ?
                    statusResponsePrint.complete_impression / 2 : statusResponsePrint.complete_impression;
            // Sheets are reported one by one, so callers never see a skipped count. For example, 5
            // impressions in duplex give 2 sheets.
            while (mNumOfPrintedSheets < numOfPrintedSheets) {
                mNumOfPrintedSheets++;
                mPrintCallback.onSheetPrinted(mNumOfPrintedSheets);
            }
        }
    }

    private void receiveStatus(UsbSocket usbSocket, String uuid)
            throws CLSS_Exception, UsbCommunicationException {
        // Reads until a status response arrives, discarding other responses. It returns without
        // reading if already canceled.
        while (!mIsCancel) {
            String status = receiveResponse(usbSocket);
            if (status == null) {
                throw new UsbCommunicationException();
            }
            CLSSResponseCommon parsed = new CLSSResponseCommon(status);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 14:  // CLSSStatus
                updateStatus(status, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                return;
            }
            Util.sleep(SEND_INTERVAL);
        }
    }

    private int sendStartJob(UsbSocket usbSocket, int jobFlags, int hostEnvironment, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSStartJobParam clssStartJobParam = new CLSSStartJobParam();

        clssStartJobParam.setServiceType(0);
        // The request job ID is zero-padded to 8 digits, so 2 gives "00000002".
        clssStartJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID));
        clssStartJobParam.setHostEnvID(hostEnvironment);
        clssStartJobParam.setBidi("1");
        // Bit 0 passes 1 and bit 1 passes 2. For example, flags 3 give 1 and 2.
        clssStartJobParam.setKeyMisdetection(jobFlags & 1);
        clssStartJobParam.setForcepmdetection(jobFlags & 2);

        if (uuid != null) {
            clssStartJobParam.setUuid(uuid);
        }

        String cmd = mCommandGenerator.getStartJob(clssStartJobParam);
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        int sentSize = 0;
        // The command is written across loop passes as the socket accepts bytes. One response is
        // read per pass, and status responses are handled until the StartJob reply.
        while (!mIsCancel) {
            if (sentSize < sendBuffer.length) {
                int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
                if (size < 0) {
                    throw new UsbCommunicationException("Failed to send StartJob command");
                }
                sentSize += size;
            }
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 8:   //CLSSStartJob
                try {
                    // The returned ID from the device is used for every later command of this job.
                    return Integer.parseInt(parsed.jobID);
                } catch (NumberFormatException e) {
                    String msg = "Unexpected response of StartJob command. response = "
                            + parsed.response + "jobId = \"" + parsed.jobID + "\"";
                    throw new CLSS_Exception(msg);
                }

            case 14:  // CLSSStatus
                updateStatus(res, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }

        throw new CancelException();
    }

    private void sendSendData(UsbSocket usbSocket, int jobId, int size, int printMethod, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSSendDataParam clssSendDataParam = new CLSSSendDataParam();
        clssSendDataParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        clssSendDataParam.setDataSize(size);
        int format;
        // Print method 2 keeps format 2. Any other method is sent as format 3.
        switch (printMethod) {
        case 2:
            format = 2;
            break;
        default:
            format = 3;
            break;
        }
        clssSendDataParam.setFormat(format);

        String cmd = mCommandGenerator.getSendData(clssSendDataParam);
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        int sentSize = 0;
        // Unlike the other commands, this loop ends once all bytes are written. It never waits for
        // a specific reply.
        while (sentSize < sendBuffer.length) {
            if (mIsCancel) {
                throw new CancelException();
            }
            int written = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
            if (written < 0) {
                throw new UsbCommunicationException("Failed to send SendData command");
            }
            sentSize += written;

            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 14:  // CLSSStatus
                updateStatus(res, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
    }

    private void sendEndJob(UsbSocket usbSocket, int jobId, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSEndJobParam clssEndJobParam = new CLSSEndJobParam();

        clssEndJobParam.setServiceType(0);
        clssEndJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

        String cmd = mCommandGenerator.getEndJob(clssEndJobParam);
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        int sentSize = 0;
        boolean isErrorStatus = false;
        while (!mIsCancel) {
            if (sentSize < sendBuffer.length) {
                int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
                if (size < 0) {
                    throw new UsbCommunicationException("Failed to send EndJob command");
                }
                sentSize += size;
            }
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 10: // CLSSEndJob
                // An unparsable jobID here throws NumberFormatException. That is an
                // IllegalArgumentException, so run() reports it as status 7, cause 5.
                if (parsed.response == 1 && jobId == Integer.parseInt(parsed.jobID)) {
                    // A status of 7 seen while waiting does not abort EndJob. It is remembered and
                    // raised only after the device confirms EndJob, so the job is closed on the
                    // device first.
                    if (isErrorStatus) {
                        mIsCancel = true;
                        throw new CancelException();
                    } else {
                        return;
                    }
                }
                throw new CLSS_Exception("EndJob error.");

            case 14:  // CLSSStatus
                updateStatus(res, uuid);
                if (getStatus() == 7) {
                    isErrorStatus = true;
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
        throw new CancelException();
    }

    private void sendModeShift(UsbSocket usbSocket, int jobId)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        CLSSModeShiftParam clssModeShiftParam = new CLSSModeShiftParam();

        clssModeShiftParam.setServiceType(0);
        clssModeShiftParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        clssModeShiftParam.setIjMode("1");

        String cmd = mCommandGenerator.getModeShift(clssModeShiftParam);
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        int sentSize = 0;
        while (!mIsCancel) {
            if (sentSize < sendBuffer.length) {
                int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
                if (size < 0) {
                    throw new UsbCommunicationException("Failed to send ModeShift command");
                }
                sentSize += size;
            }
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            // Any reply with operation 22 is accepted, with no check of its response or job ID.
            case 22:
                return;
            // Status responses here never set the cancel flag themselves.
            case 14:
                updateStatus(res, null);
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
        throw new CancelException();
    }

    /**
     * Raised when a write fails or a read returns no data.
     */
    private static class UsbCommunicationException extends Exception {
        UsbCommunicationException() {
        }

        UsbCommunicationException(String message) {
            super(message);
        }
    }

    /**
     * Used to unwind the printing thread once the cancel flag is set.
     */
    private static class CancelException extends Exception {
        CancelException() {
        }
    }

    private byte[] makeBjlCommand(String command) {
        byte[] headerCmd = {0x1B, 0x5B, 0x4B, 0x02, 0x00, 0x00, 0x1F, 0x42, 0x4A, 0x4C, 0x53, 0x54, 0x41, 0x52, 0x54, 0x0A};
        byte[] footerCmd = {0x42, 0x4A, 0x4C, 0x45, 0x4E, 0x44, 0x0A};
        // Characters outside US-ASCII are replaced with '?'.
        byte[] cmd = command.getBytes(StandardCharsets.US_ASCII);
        // Header and footer lengths are 16 and 7, so a 40-byte command gives 63 bytes.
        byte[] buff = new byte[headerCmd.length + footerCmd.length + cmd.length];

        System.arraycopy(headerCmd, 0, buff, 0, headerCmd.length);
        System.arraycopy(cmd, 0, buff, headerCmd.length, cmd.length);
        System.arraycopy(footerCmd, 0, buff, headerCmd.length + cmd.length, footerCmd.length);

        return buff;
    }

    private void sendBjlSetTime(UsbSocket usbSocket)
            throws CLSS_Exception, UsbCommunicationException {
        String timeStamp = getCurrentTime();
        String command = "ControlMode=Common\n" +
                "SetTime=" + timeStamp + "\n";
        byte[] sendBuffer = makeBjlCommand(command);

        int sentSize = 0;
        // There is no cancel check in this loop, and it ends once all bytes are written.
        while (sentSize < sendBuffer.length) {
            int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
            if (size < 0) {
                throw new UsbCommunicationException("Failed to send BJL SetTime command.");
            }
            sentSize += size;
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 14:  // CLSSStatus
                updateStatus(res, null);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
    }

    private void sendSetJobConfiguration(UsbSocket usbSocket, int jobId, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {
        int deviceSideGuide = 0;
        int mediaDetection = 0;
        int tray = CLSSUtility.getTray(getJob().getClssPrintSettings());

        // Tray 1 gets guide 2 without media detection. Trays 2 and 3 get guide 3, with media
        // detection 2 only if supported. Other trays send 0 for both.
        switch (tray) {
        case 1:
            deviceSideGuide = 2;
            mediaDetection = 0;
            break;
        case 2:
        case 3:
            deviceSideGuide = 3;
            mediaDetection = getJob().supportsMediaDetectionCommand() ? 2 : 0;
            break;
        default:
            break;
        }

        CLSSSetJobConfigurationParam clssSetJobParam = new CLSSSetJobConfigurationParam();
        clssSetJobParam.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

        // The time is sent only to devices with the SetTime command. Others receive null.
        String dateTime = getJob().supportsSetTimeCommand() ? getCurrentTime() : null;
        clssSetJobParam.setDateTime(dateTime);
        clssSetJobParam.setDeviceSideGuide(deviceSideGuide);
        clssSetJobParam.setMediaDetec(mediaDetection);
        String cmd = mCommandGenerator.getSetJobConfiguration(clssSetJobParam,
                getJob().getPrintCapabilityXml());
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);

        int sentSize = 0;
        while (!mIsCancel) {
            if (sentSize < sendBuffer.length) {
                int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
                if (size < 0) {
                    throw new UsbCommunicationException("Failed to send SetJobConfiguration command");
                }
                sentSize += size;
            }
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 24:
                if (parsed.response == 1) {
                    return;
                }
                throw new CLSS_Exception("SetJobConfiguration error.");

            case 14:  // CLSSStatus
                updateStatus(res, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
        throw new CancelException();
    }

    private void sendSetConfiguration(UsbSocket usbSocket, int jobId, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException,
            IllegalArgumentException {
        CLSSSetConfigurationParam clssSetConfParam = new CLSSSetConfigurationParam();
        clssSetConfParam.setServiceType(0);
        clssSetConfParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        clssSetConfParam.setPrintSettings(getJob().getClssPrintSettings());

        String cmd = mCommandGenerator.getSetConfiguration(clssSetConfParam, 1,
                getJob().getPrintCapabilityXml());
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        int sentSize = 0;
        while (!mIsCancel) {
            if (sentSize < sendBuffer.length) {
                int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
                if (size < 0) {
                    throw new UsbCommunicationException("Failed to send SetConfiguration command");
                }
                sentSize += size;
            }
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 6:   // CLSSSetConfiguration
                try {
                    // jobID is parsed only when response is 1. A parameter-error detail of 2
                    // becomes IllegalArgumentException, reported as status 7, cause 5.
                    if (parsed.response == 1 && jobId == Integer.parseInt(parsed.jobID)) {
                        return;

                    } else if (parsed.responseDetail == 2) {
                        throw new IllegalArgumentException("Parameter error.");

                    }
                } catch (NumberFormatException e) {
                    throw new CLSS_Exception("Unexpected response of SetConfiguration command.");
                }
                throw new CLSS_Exception("SetConfiguration error.");

            case 14:  // CLSSStatus
                updateStatus(res, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
        throw new CancelException();
    }

    private void sendSetPageConfigCommandIfNecessary(UsbSocket usbSocket, int jobId,
                                                     boolean isDiscPrinter, boolean hasNextPage, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {

        // Next-page is sent only for non-disc jobs with more pages to come. Disc preparation is
        // sent only for disc jobs.
        int nextPageCommandCapability = !isDiscPrinter && hasNextPage ?
                getJob().getNextPageCommandCapability() : 0;
        int discPrintPreparationCommandCapability = isDiscPrinter ?
                getJob().getDiscPrintPreparationCommandCapability() : 0;
        if (nextPageCommandCapability == 0 && discPrintPreparationCommandCapability == 0) {
            // do nothing
            return;
        }

        CLSSSetPageConfigurationParam clssSetPageConfigurationParam = new CLSSSetPageConfigurationParam();
        clssSetPageConfigurationParam.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
        clssSetPageConfigurationParam.setNextPage(nextPageCommandCapability);
        clssSetPageConfigurationParam.setPreraration(discPrintPreparationCommandCapability);

        String cmd = mCommandGenerator.getSetPageConfiguration(clssSetPageConfigurationParam);
        byte[] sendBuffer = cmd.getBytes(CoreSpec.DEFAULT_CHARSET);
        int sentSize = 0;

        while (!mIsCancel) {
            if (sentSize < sendBuffer.length) {
                int size = usbSocket.write(sendBuffer, sentSize, sendBuffer.length - sentSize);
                if (size < 0) {
                    throw new UsbCommunicationException("Failed to send SetPageConfiguration command");
                }
                sentSize += size;
            }

            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 22:
                // Other operation-22 replies are ignored, and waiting continues.
                if (parsed.ijoperationID == 6) {
                    try {
                        if (parsed.response == 1 && jobId == Integer.parseInt(parsed.jobID)) {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        throw new CLSS_Exception("Unexpected response of SetPageConfiguration command.");
                    }
                    throw new CLSS_Exception("SetPageConfiguration error.");
                }
                break;
            case 14:  // CLSSStatus
                updateStatus(res, uuid);
                if (getStatus() == 7) {
                    mIsCancel = true;
                }
                break;
            default:
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
        throw new CancelException();
    }

    private void waitUntilPrinted(UsbSocket usbSocket, String uuid)
            throws CLSS_Exception, UsbCommunicationException, CancelException {

        // Only Port9100 jobs have a UUID. Without one there is nothing to wait for.
        if (uuid == null) {
            return;
        }

        while (!mIsCancel) {
            String res = receiveResponse(usbSocket);
            if (res == null) {
                throw new UsbCommunicationException();
            }

            CLSSResponseCommon parsed = new CLSSResponseCommon(res);
            int operationId = parsed.operationID;

            switch (operationId) {
            case 14:  // CLSSStatus
                CLSSStatusResponsePrint statusResponsePrint = new CLSSStatusResponsePrint(res, uuid, 1);
                // A nonzero result ends the wait before that response updates status or sheet
                // count.
                if (statusResponsePrint.result != 0) {
                    return;
                }
                updateStatus(statusResponsePrint);

                // wait status with complete_impression
                // translate complete_impression to the number of sheets to print (because duplex printing)
                int numOfPrintedSheets = isDuplexPrinting() ?
                        statusResponsePrint.complete_impression / 2 : statusResponsePrint.complete_impression;
                while (mNumOfPrintedSheets < numOfPrintedSheets) {
                    mNumOfPrintedSheets++;
                    mPrintCallback.onSheetPrinted(mNumOfPrintedSheets);
                }
                break;
            }
            Util.sleep(SEND_INTERVAL);
        }
        throw new CancelException();
    }

    private String getCurrentTime() {
        // 14 digits, year first, 24-hour clock, in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    private boolean isDuplexPrinting() {
        int duplex = getJob().getPrintSettings().getDuplex();
        // Any duplex value other than 1 and 65535 counts as duplex.
        return duplex != 1 && duplex != 65535;
    }

    @Override
    protected synchronized void setStatus(int status) {
        setStatus(status, 0x00);
    }

    @Override
    protected synchronized void setStatus(int status, int errCause) {
        int prevStatus = getStatus();
        int prevErrCause = getErrorCode();

        // After a user cancel, every status is remapped and the cause cleared. Statuses 1, 3, 5, 6
        // and 7 become 5, and all others become 4.
        if (mIsCanceledByUser) {
            errCause = 0x00;
            switch (status) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                status = 5;
                break;
            default:
                status = 4;
                break;
            }
        }

        super.setStatus(status, errCause);

        // The callback fires only when the remapped status or cause actually changes, so repeated
        // identical updates are silent.
        if (mPrintCallback != null &&
                (prevStatus != status || prevErrCause != errCause)) {
            mPrintCallback.onStatusUpdate(status);
        }
    }

    @Override
    public int startPrint(@NonNull PrintCallback callback) {
        // Starts only from status 1. It returns -1 otherwise and 0 once the thread is started.
        if (getStatus() != 1) {
            return -1;
        }
        // Fails with -1 while another worker is printing. The flag is cleared only at the very end
        // of the printing thread.
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }
        // The callback is stored before the thread starts, so the thread sees it.
        mPrintCallback = callback;
        new PrintingThread().start();
        return 0;
    }

    @Override
    public int stopPrint() {
        // Only raises flags. The printing thread notices at its next cancel check and does the
        // reset and status update.
        mIsCancel = true;
        mIsCanceledByUser = true;
        return 0;
    }

    @Override
    public String getSupportCode() {
        return mSupportCode;
    }
}
