/*
 * Runs one print job against a printer over a Port9100Socket data connection while
 * StatusPollingThread queries job status over separate ChmpSocket control connections. startPrint
 * claims a process-wide busy flag and starts PrintingThread, which opens the data socket, starts
 * polling and calls startPrinting: StartJob, job and configuration commands, then a SendData
 * header and raw bytes for each page, then EndJob. startPrinting blocks on mLock until the polling
 * thread stores the printer-assigned job ID, and after EndJob waits until polling marks the job
 * token inactive. Both threads check the shared mCanceled flag between steps, and the polling
 * thread sends CancelJob at most once. Every status change goes through setStatus, which remaps it
 * after a user cancel and passes real changes to the callback.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.job.JobError;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

class Cnmpu2PrintWorker extends PrintWorker {
    /**
     * Job ID written into the StartJob command before the printer assigns a real one, formatted as
     * "00000002". The cancel path in PrintingThread also sends EndJob with it when no real ID has
     * arrived yet.
     */
    private static final int REQUEST_JOB_ID                 = 2;
    /**
     * Selectors for sendCommand's switch. Any other value makes that method throw CLSS_Exception.
     */
    private static final int IVEC_COMMAND_MODE_SHIFT        = 0x01;
    private static final int IVEC_COMMAND_END_JOB           = 0x02;
    private static final int IVEC_COMMAND_JOB_CONFIG        = 0x03;
    private static final int IVEC_COMMAND_SET_CONFIG        = 0x04;
    /**
     * mJobId holds this until the polling thread stores a positive ID. While mJobId is negative,
     * GetStatus requests carry no job ID.
     */
    private static final int UNDEFINED_JOB_ID               = -1;
    /**
     * Delay after EndJob before the completion wait starts writing heartbeat bytes on its passes.
     */
    private static final int HEARTBEAT_CYCLE_MILLIS         = 15000;
    /**
     * Once this second has passed in a page's send loop, every later chunk is preceded by
     * Util.sleep().
     */
    private static final int WAIT_SENDING_DATA_CYCLE_MILLIS = 1000;
    // timeout to cancel
    private static final int CANCEL_TIMEOUT_MILLIS          = 5000;
    /**
     * After this time, a busy result (-1) from open is reported as status 6 BUSY, but openSocket
     * keeps retrying.
     */
    private static final int OPEN_SOCKET_TIMEOUT_MILLIS     = 60000;   // 60 sec
    /**
     * Single zero byte written on the data socket while it waits for pages or for the job to end.
     */
    private static final byte[] HEARTBEAT_DATA              = { 0x0 };
    /**
     * Sleep step of the cancel wait loop in PrintingThread.
     */
    private static final int JOB_END_CHECK_CYCLE_MILLIS     = 100;
    /**
     * A PrintFile whose URI is null is treated as the blank padding page. printLooperBase compares
     * URIs with ==, so any PrintFile with a null URI is sent as a white bitmap.
     */
    private static final Uri WHITE_PAGE_PATH = null;

    /**
     * Static, so only one worker in the process prints at a time. startPrint claims it, and
     * PrintingThread's finally releases it.
     */
    private static AtomicBoolean sWorking = new AtomicBoolean();
    /**
     * sendStartJob waits on this for the job ID. The polling thread and stopPrint notify it. It
     * also guards mNumPrintedSheets while sheets are reported.
     */
    private final Object mLock = new Object();
    /**
     * The fast-mode page loop waits on this, and addPrintPage notifies it after appending a page.
     */
    private final Object mPageLock = new Object();
    private final CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();
    private PrintCallback mCallback;
    /**
     * Fresh UUID for each startPrinting call, sent in StartJob. The polling thread matches status
     * responses against it, and it keys mJobIdActive and mJobIdAssigned.
     */
    private String mJobToken;
    /**
     * Set only after the whole StartJob is written, and cleared after the job is seen inactive
     * following EndJob. The polling thread sends GetStatus only while this is true.
     */
    private boolean mStartJobSent;
    /**
     * Keeps CancelJob, or the EndJob sent for a cancel, to a single send between the two threads.
     */
    private boolean mCancelJobSent;
    /**
     * Set by the polling thread when a GetStatus write fails. It wakes sendStartJob and ends its
     * wait for a job ID.
     */
    private boolean mStatusFatalErrorOccurred;
    /**
     * True for trays 1, 2 and 3. It selects the disc parameters of JobConfig and PageConfig.
     */
    private boolean mUsesDiscMedia;
    private StatusPollingThread mStatusPollingThread;
    private AtomicInteger mJobId = new AtomicInteger(UNDEFINED_JOB_ID);
    /**
     * True once a job ID is assigned to the token. Any later non-zero status result sets it false,
     * which ends startPrinting's wait after EndJob.
     */
    private Map<String, Boolean> mJobIdActive = new HashMap<>();
    /**
     * Per token, whether the polling thread has already taken a job ID from a response. Later
     * responses then go to updateStatus instead.
     */
    private Map<String, Boolean> mJobIdAssigned = new HashMap<>();
    /**
     * Support code from the latest status response passed to updateStatus. It is null until one
     * arrives.
     */
    private String mCurrentSupportCode;
    /**
     * Shared stop flag, set by stopPrint, by failures in either thread and by some printer
     * statuses. Every send loop checks it.
     */
    private boolean mCanceled;
    /**
     * Set by stopPrint or by printer status 6. From then on setStatus rewrites every status and
     * clears the error code.
     */
    private boolean mCanceledByUser;
    /**
     * List returned by getJob().getPrintFiles(). startPrinting may insert the blank page into it,
     * and in fast mode addPrintPage appends pages to it while printing runs.
     */
    private List<PrintFile> mPrintFiles;
    /**
     * Sheets already passed to onSheetPrinted. It only grows, under mLock, so a sheet number is
     * reported at most once.
     */
    private int mNumPrintedSheets;

    /**
     * Adds one page and wakes the fast-mode loop. Since startPrint sets mPrintFiles, this first
     * waits up to 30 × 100 ms = 3 s for it, and returns without adding the page on cancel.
     */
    @Override
    protected synchronized void addPrintPage(PrintFile file) {
        // some times, try printing before mPrintFiles is created.
        // wait for a couple of seconds to deal with this case.
        for (int i = 0; mPrintFiles == null && i < 30; i++) {
            Util.sleep(100);
            if (mCanceled) {
                return;
            }
        }

        // The add runs under this method's monitor, but the fast-mode loop reads the size under
        // mPageLock. Notifying after the add lets a loop waiting for index i check the size again.
        mPrintFiles.add(file);

        synchronized (mPageLock) {
            mPageLock.notifyAll();
        }
    }

    /**
     * Constructor
     *
     * @param job the print job
     */
    Cnmpu2PrintWorker(CsPrintJob job) {
        super(job);
    }

    /**
     * Opens the socket, retrying until it succeeds or the job is canceled
     *
     * @return 0 on success, -1 when canceled
     */
    private int openSocket(IjSocket socket, String address) {
        // Only a result of 0 or a cancel ends this loop. Any other result reports an error status
        // and the open is tried again.
        if (socket == null) {
            throw new IllegalArgumentException("socket cannot be null");
        }

        // Created once before the loop, so BUSY is reported only after about 60 s of busy results.
        Timeout timeout = new Timeout(OPEN_SOCKET_TIMEOUT_MILLIS);

        while (true) {
            int result = socket.open(address);
            if (result == 0) {
                return 0;
            } else if (result == -1) {
                if (timeout.over()) {
                    setStatus(6, JobError.BUSY);
                }
            } else {
                // Results other than 0 and -1 report status 7 NETWORK_ERROR at once, yet retrying
                // continues.
                setStatus(7, JobError.NETWORK_ERROR);
            }

            // Sleeps 5 × 100 ms between attempts, checking the cancel flag at each step so a
            // cancel is seen within about 100 ms.
            for (int i = 0; i < 5; i++) {
                if (mCanceled)
                    return -1;

                Util.sleep(100);
            }
        }
    }

    /**
     * This methods start the print process
     *
     * @param socket IJSocket
     * @return 0 on success, -1 otherwise
     */
    private int startPrinting(Port9100Socket socket, boolean isFastMode, int totalPageNum) {
        try {
            CsPrintJob job = getJob();
            // New token each call, marked unassigned, with the job ID reset. The polling thread's
            // next matching response then assigns the ID to this token.
            mJobToken = UUID.randomUUID().toString();
            mJobIdAssigned.put(mJobToken, false);
            mJobId.set(UNDEFINED_JOB_ID);

            //Send startjob
            int jobId = sendStartJob(socket, job.getStartJobCommandType(), job.getHostEnvironment(),
                    job.getApplicationId());
            if (jobId <= 0) {
                throw new CLSS_Exception();
            }
            if (mCanceled) {
                return -1;
            }

            // Change status to printing
            setStatus(2);

            //Send setJobConfig and SetConfig
            int tray = CLSSUtility.getTray(job.getClssPrintSettings());
            mUsesDiscMedia = (tray == 1 || tray == 2 || tray == 3);
            boolean sendDiscJobPageConfig = mUsesDiscMedia && job.getDiscGuideCommandCapability() != 0;
            // JobConfig is sent only when the job supports the set-time command or a disc guide is
            // needed. SetConfig always follows it.
            if (job.supportsSetTimeCommand() || sendDiscJobPageConfig) {
                sendCommand(socket, IVEC_COMMAND_JOB_CONFIG, jobId);
                if (mCanceled) {
                    return -1;
                }
            }
            sendCommand(socket, IVEC_COMMAND_SET_CONFIG, jobId);
            if (mCanceled) {
                return -1;
            }

            // add white page when have odd-numbered page and duplex
            if (totalPageNum % 2 == 1 && isDuplexPrinting()) {
                if (isFastMode) {
                    mPrintFiles.add(0, new PrintFile(WHITE_PAGE_PATH));
                } else {
                    mPrintFiles.add(new PrintFile(WHITE_PAGE_PATH));
                }
                ++totalPageNum;
            }

            boolean hasNextPage;
            int copiesNum;

            // Copies count down, so copiesNum 0 marks the last copy when hasNextPage is computed.
            int numberOfCopies = job.getPrintSettings().getCopies();
            for (copiesNum = numberOfCopies - 1; copiesNum >= 0; copiesNum--) {
                // Fast mode sends pages in order as addPrintPage supplies them. The other mode
                // expects all pages in the list and sends them in reverse.
                if (isFastMode) {
                    for (int i = 0; i < totalPageNum; i++) {
                        if (mCanceled) {
                            return -1;
                        }
                        //check exist next
                        while (true) {
                            synchronized (mPageLock) {
                                if (mPrintFiles.size() < i + 1 && !mCanceled) {
                                    try {
                                        mPageLock.wait(10000);
                                        socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length);
                                    } catch (InterruptedException e) {
                                        Mes.e("");
                                    }
                                } else {
                                    break;
                                }
                            }
                        }

                        if (mCanceled) {
                            return -1;
                        }

                        // A listed page may still be in preparation, so this polls isReady,
                        // checking the cancel flag after each sleep.
                        while (!mPrintFiles.get(i).isReady()) {
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();
                            if (mCanceled) {
                                return -1;
                            }
                        }

                        // True for every page except the very last one sent. For 2 copies of 3
                        // pages it is false only for copiesNum 0 and i 2.
                        hasNextPage = copiesNum != 0 || i != (totalPageNum - 1);
                        sendPageConfigCommandIfNecessary(socket, jobId, hasNextPage);
                        // printLooperBase reports failures only by setting mCanceled, so that flag
                        // is checked after each page.
                        printLooperBase(socket, jobId, mPrintFiles.get(i));
                        if (mCanceled) {
                            return -1;
                        }
                    }
                } else {
                    for (int i = totalPageNum - 1; i >= 0; i--) {
                        if (mCanceled) {
                            return -1;
                        }

                        while (!mPrintFiles.get(i).isReady()) {
                            Mes.d("Waiting for a file to be ready");
                            Util.sleep();
                            if (mCanceled) {
                                return -1;
                            }
                        }

                        // Pages go out in reverse, so i 0 on the last copy is the final page. For
                        // 2 copies of 3 pages, hasNextPage is false only for copiesNum 0 and i 0.
                        hasNextPage = copiesNum != 0 || i != 0;
                        sendPageConfigCommandIfNecessary(socket, jobId, hasNextPage);
                        printLooperBase(socket, jobId, mPrintFiles.get(i));
                        if (mCanceled) {
                            return -1;
                        }
                    }
                }
            }

            // On a failed write, sendEndJob sets mCanceled, so the wait loop below returns -1.
            sendEndJob(socket, jobId);

            // Need to wait "job active FALSE" to confirm that print job is properly finished
            Timeout timeout = new Timeout(HEARTBEAT_CYCLE_MILLIS);

            while (true) {
                if (mCanceled) {
                    // Will not print any more.
                    return -1;
                }

                // The polling thread sets this to false on a non-zero status result. Clearing
                // mStartJobSent stops further GetStatus requests. A status of 7 set during
                // printing still turns this into -1.
                if (!mJobIdActive.get(mJobToken)) {
                    // Success. Job has been printed.
                    mStartJobSent = false;  // Indicate that end job command has been sent properly.
                    return ((getStatus() != 7) ? 0 : -1);
                }

                if (timeout.over()) {
                    Mes.d("Send heartbeat");
                    // A failed heartbeat is only logged. The loop keeps waiting for the job to end
                    // or a cancel.
                    if (socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length) != HEARTBEAT_DATA.length) {
                        Mes.e("");
                    }
                }

                Util.sleep();
            }
        } catch (CLSS_Exception e) {
            // INVALID_SETTINGS, set by the polling thread, is kept rather than replaced by
            // NETWORK_ERROR. Setting mCanceled makes the polling thread send CancelJob and
            // PrintingThread run its cancel loop.
            Mes.e("");
            if (getErrorCode() != JobError.INVALID_SETTINGS) {
                setStatus(7, JobError.NETWORK_ERROR);
            }
            mCanceled = true;
            return -1;
        }
    }

    /**
     * Base logic for looper
     *
     * @param socket    IJSocket
     * @param jobId     Job ID
     * @param printFile the page to send
     */
    private void printLooperBase(Port9100Socket socket, int jobId,
                                 PrintFile printFile) {
        // Works in two phases. First it opens the page and counts its bytes, because the SendData
        // header must carry the size. Then it streams the bytes on the data socket. Both phases
        // report failure only through mCanceled and the status.
        InputStream inputStream = null;
        CipherInputStream cipherInputStream = null;
        int dataSize = 0;

        try {
            Uri uri = printFile.getUri();
            // Blank page: a 100 × 100 ARGB_8888 bitmap filled with opaque white. Its raw pixels,
            // height times row bytes (normally 100 × 400 = 40,000), are the page data, and
            // available() on a ByteArrayInputStream gives that full length.
            if (uri == WHITE_PAGE_PATH) {
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.argb(255, 255, 255, 255));
                ByteBuffer buff = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
                bitmap.copyPixelsToBuffer(buff);
                inputStream = new ByteArrayInputStream(buff.array());
                dataSize = inputStream.available();
            } else {
                CsPrintJob job = getJob();
                ContentResolver resolver = job.getContext().getContentResolver();

                inputStream = resolver.openInputStream(uri);
                if (inputStream == null) {
                    Mes.e("");
                    throw new Exception("");
                }

                // Encrypted file: decrypts the whole stream once, a byte at a time, to count the
                // plain size. It then closes both streams and opens a fresh pair, because the
                // counted stream is already consumed.
                if (printFile.isEncrypted()) {
                    cipherInputStream = printFile.getCipherProvider().getCipherInputStream(inputStream, printFile);
                    if (cipherInputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    while (cipherInputStream.read() > -1) {
                        ++dataSize;
                    }
                    cipherInputStream.close();
                    inputStream.close();

                    inputStream = resolver.openInputStream(uri);
                    if (inputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }

                    cipherInputStream = printFile.getCipherProvider().getCipherInputStream(inputStream, printFile);
                    if (cipherInputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                } else {
                    // available() may give less than the whole stream, so the size is counted
                    // and the stream opened again, as for an encrypted file.
                    dataSize = Util.countBytes(inputStream);
                    inputStream.close();

                    inputStream = resolver.openInputStream(uri);
                    if (inputStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the counting phase closes whatever was opened before ending the job.
            Mes.e(e.toString());
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException ex) {
                    Mes.e(ex.toString());
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Mes.e(ex.toString());
                }
            }
            // A page that cannot be read ends the job as error (7, 6).
            setStatus(7, JobError.NETWORK_ERROR);
            mCanceled = true;
            return;
        }

        // set when sending stopped because the job was canceled
        boolean canceled = false;
        try {
            // Send CLSS and Send Data
            if (!sendPrintData(socket, jobId, dataSize, getJob().getPrintMethod())) {
                Mes.e("");
                throw new Exception();
            }

            // Sends in 4096-byte chunks from the cipher stream when one exists, otherwise from the
            // plain stream.
            byte[] buffer = new byte[4096];
            int read;
            int sent;
            Timeout timeout = new Timeout(WAIT_SENDING_DATA_CYCLE_MILLIS);

            // Send Imagedata(below codes)
            while (true) {
                if (mCanceled) {
                    break;
                }

                if (timeout.over()) {
                    Util.sleep();
                }

                if (cipherInputStream == null) {
                    read = inputStream.read(buffer);
                } else {
                    read = cipherInputStream.read(buffer);
                }

                // A read of zero or less ends the page normally. The return still runs the finally
                // block that closes the streams.
                if (read <= 0) {
                    return;
                }

                // socket.write may accept only part of a chunk, so this writes on from offset sent
                // until the whole chunk is out. A negative result is a failure.
                sent = 0;
                do {
                    int written = socket.write(buffer, sent, read - sent);
                    if (written < 0) {
                        Mes.e("");
                        throw new Exception();
                    }
                    sent += written;
                } while (sent < read);
            }

            // Reached only through the cancel break. Throwing routes it through the catch with
            // canceled set, so no error status is written.
            canceled = true;
            throw new Exception();
        } catch (Exception e) {
            if (!canceled) {
                setStatus(7, JobError.NETWORK_ERROR);
            }

            mCanceled = true;
        } finally {
            try {
                // Closes the raw stream first, then the cipher stream wrapped around it.
                inputStream.close();
                if (cipherInputStream != null) {
                    cipherInputStream.close();
                }
            } catch (IOException ex) {
                Mes.e(ex.toString());
            }
        }
    }

    /**
     * Send Start Job command
     *
     * @param socket          IJSocket
     * @param startFlags      start flags
     * @param hostEnvironment host environment
     * @param applicationId   application Id
     * @return job ID , -1 : when error occurred
     */
    private int sendStartJob(Port9100Socket socket, int startFlags,
                             int hostEnvironment, int applicationId) {

        // Make commandStart Job
        CLSSStartJobParam startJobParam;
        String commandString;

        try {
            // The 8-digit job ID here is always REQUEST_JOB_ID. The real ID arrives later through
            // the polling thread, which matches responses by the UUID in setUuid.
            startJobParam = new CLSSStartJobParam();
            startJobParam.setServiceType(0);
            startJobParam.setHostEnvID(hostEnvironment);
            startJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID));
            startJobParam.setBidi("1");
            // Bit 0 of startFlags feeds key misdetection and bit 1 feeds forced detection. For
            // example, 3 gives 1 and 2.
            startJobParam.setKeyMisdetection(startFlags & 0x01);
            startJobParam.setForcepmdetection(startFlags & 0x02);
            startJobParam.setUuid(mJobToken);
            startJobParam.setApplicationID(applicationId);
            commandString = mCommandGenerator.getStartJob(startJobParam);
        } catch (CLSS_Exception exception) {
            Mes.e("");
            return -1;
        }

        //Send command
        byte[] stream;
        int sent;
        // Encoded with CoreSpec.DEFAULT_CHARSET, as are the other commands except EndJob, which
        // uses Util.getBytes.
        stream = commandString.getBytes(CoreSpec.DEFAULT_CHARSET);
        // Retries every 100 ms until the whole command is taken, going on from the first byte not
        // yet sent. A negative write or a cancel returns -1.
        sent = 0;
        while (true) {
            int written = socket.write(stream, sent, stream.length - sent);
            if (written < 0) {
                Mes.e("");
                return -1;
            }
            sent += written;
            if (sent == stream.length) {
                break;
            } else if (mCanceled) {
                return -1;
            }
            Util.sleep(100);
        }
        // Set only after the full write, which lets the polling thread begin GetStatus requests
        // that deliver the job ID.
        mStartJobSent = true;

        // Need to wait GetStatus to check job ID
        synchronized (mLock) {
            // The polling thread (ID found or fatal write error) and stopPrint each notify mLock,
            // and the condition is rechecked after every wake. The returned ID can still be -1
            // after a cancel or error, which the caller treats as failure.
            while (!mCanceled && !mStatusFatalErrorOccurred && mJobId.get() <= 0) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Mes.e("");
                }
            }
        }

        return mJobId.get();
    }

    /**
     * Send Print Data
     *
     * @param socket      IJSocket
     * @param jobId       Job ID
     * @param dataSize    size of the page data
     * @param printMethod print method
     */
    private boolean sendPrintData(Port9100Socket socket, int jobId, int dataSize, int printMethod) {
        boolean ret = true;

        try {
            CLSSSendDataParam sendDataParam = new CLSSSendDataParam();
            sendDataParam.setDataSize(dataSize);
            // Job IDs go out as eight zero-padded digits. For example, 42 becomes "00000042".
            sendDataParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
            // printMethod 2 selects format 2. Every other value selects format 3.
            if (printMethod == 2) {
                sendDataParam.setFormat(2);
            } else {
                sendDataParam.setFormat(3);
            }

            String command = mCommandGenerator.getSendData(sendDataParam);
            int sent = 0;
            int remaining;
            byte[] stream = command.getBytes(CoreSpec.DEFAULT_CHARSET);

            // Writes on from offset sent after partial writes. A cancel seen after any write, even
            // the last, makes the method return false.
            do {
                remaining = stream.length - sent;
                int written = socket.write(stream, sent, remaining);
                if (written < 0) {
                    Mes.e("");
                    throw new Exception();
                } else if (mCanceled)
                    throw new Exception();

                sent += written;
            } while (sent < stream.length);

        } catch (Exception e) {
            Mes.e(e.toString());
            ret = false;
        }

        return ret;
    }

    /**
     * Send EndJob Command
     *
     * @param socket    IJSocket
     * @param jobId     Job ID
     */
    private void sendEndJob(Port9100Socket socket, int jobId) {
        try {
            String command;
            CLSSEndJobParam endJobParam = new CLSSEndJobParam();
            endJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
            endJobParam.setServiceType(0);
            command = mCommandGenerator.getEndJob(endJobParam);

            // A null byte array counts as failure, like a negative write.
            byte[] stream = Util.getBytes(command);
            if (stream == null) {
                throw new Exception();
            }

            int sent = 0;
            int remaining;

            // Loops over partial writes until all bytes are taken. There is no cancel check, so
            // EndJob is sent in full unless a write fails.
            while (sent < stream.length) {
                remaining = stream.length - sent;
                int written = socket.write(stream, sent, remaining);
                if (written < 0) {
                    Mes.e("");
                    throw new Exception();
                }
                sent += written;
            }
        } catch (Exception e) {
            // Failure ends the job: status 7 NETWORK_ERROR plus mCanceled, which startPrinting's
            // completion wait turns into -1.
            setStatus(7, JobError.NETWORK_ERROR);
            mCanceled = true;
        }
    }

    /**
     * Send command
     *
     * @param socket IJSocket
     * @param commandType commandType
     * @param jobId  Job ID:
     */
    private void sendCommand(Port9100Socket socket, int commandType, int jobId) throws CLSS_Exception {
        String command;

        CsPrintJob job = getJob();

        switch (commandType) {
            case IVEC_COMMAND_MODE_SHIFT:
                CLSSModeShiftParam modeShiftParam = new CLSSModeShiftParam();
                modeShiftParam.setServiceType(0);
                modeShiftParam.setIjMode("1");
                modeShiftParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                command = mCommandGenerator.getModeShift(modeShiftParam);
                break;
            case IVEC_COMMAND_END_JOB:
                CLSSEndJobParam endJobParam = new CLSSEndJobParam();
                endJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                endJobParam.setServiceType(0);
                command = mCommandGenerator.getEndJob(endJobParam);
                break;
            case IVEC_COMMAND_JOB_CONFIG:
                CLSSSetJobConfigurationParam jobConfigParam = new CLSSSetJobConfigurationParam();
                // The date is sent only to printers that support the set-time command. Otherwise
                // it is null.
                String date = (job.supportsSetTimeCommand()) ? getTime() : null;
                int deviceSideGuide;
                int mediaDetection;

                // get disc guide and media detection parameters from the tray
                switch (CLSSUtility.getTray(job.getClssPrintSettings())) {
                    case 1:
                        deviceSideGuide = 2;
                        mediaDetection = 0;
                        break;
                    case 2:
                    case 3:
                        deviceSideGuide = 3;
                        mediaDetection = 0;

                        // send MD command (to the required printer models)
                        if (job.supportsMediaDetectionCommand()) {
                            mediaDetection = 2;
                        }
                        break;
                    default:
                        deviceSideGuide = 0;
                        mediaDetection = 0;
                        break;
                }

                jobConfigParam.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                jobConfigParam.setDateTime(date);
                jobConfigParam.setDeviceSideGuide(deviceSideGuide);
                jobConfigParam.setMediaDetec(mediaDetection);
                command = mCommandGenerator.getSetJobConfiguration(jobConfigParam,
                        job.getPrintCapabilityXml());
                break;
            case IVEC_COMMAND_SET_CONFIG:
                CLSSSetConfigurationParam configParam = new CLSSSetConfigurationParam();
                configParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                configParam.setServiceType(0);
                configParam.setPrintSettings(job.getClssPrintSettings());
                command = mCommandGenerator.getSetConfiguration(configParam,
                        1,
                        job.getPrintCapabilityXml());
                break;
            default:
                throw new CLSS_Exception();
        }

        // One write call, with no retry for a partial write. Only a negative result becomes a
        // CLSS_Exception, which startPrinting turns into a network error.
        byte[] stream = command.getBytes(CoreSpec.DEFAULT_CHARSET);
        int written = socket.write(stream, 0, stream.length);
        if (written < 0) {
            Mes.e("");
            throw new CLSS_Exception();
        }
    }

    /**
     * Sends SetPageConfig only when NextPage or disc preparation is non-zero. NextPage is used
     * only off disc media and when another page follows.
     */
    private void sendPageConfigCommandIfNecessary(Port9100Socket socket, int jobId, boolean hasNextPage)
            throws CLSS_Exception {
        // For example, on disc media with a preparation capability of 1, the command goes out with
        // NextPage 0 and Preparation 1. On the last page off disc, both are 0 and nothing is sent.
        boolean needSendPageConfigCommand = false;

        CsPrintJob job = getJob();
        // set NextPage parameter
        // (only when not printing on disc)
        int nextPageCommandCapability =  (!mUsesDiscMedia && hasNextPage)
                ? job.getNextPageCommandCapability()
                : 0;
        if (nextPageCommandCapability != 0) {
            needSendPageConfigCommand = true;
        }

        // send SetPageConfig command (to the required printer models)
        // (for disc print settings)
        int discPrintPreparationCommandCapability = mUsesDiscMedia ? job.getDiscPrintPreparationCommandCapability() : 0;

        if (discPrintPreparationCommandCapability != 0) {
            needSendPageConfigCommand = true;
        }

        if (needSendPageConfigCommand) {
            CLSSSetPageConfigurationParam pageConfigParam = new CLSSSetPageConfigurationParam();
            pageConfigParam.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
            pageConfigParam.setNextPage(nextPageCommandCapability);
            pageConfigParam.setPreraration(discPrintPreparationCommandCapability);

            String command = mCommandGenerator.getSetPageConfiguration(pageConfigParam);

            byte[] stream = command.getBytes(CoreSpec.DEFAULT_CHARSET);
            // A single write, as in sendCommand. A negative result aborts the job through
            // startPrinting's catch.
            int written = socket.write(stream, 0, stream.length);
            if (written < 0) {
                Mes.e("");
                throw new CLSS_Exception();
            }
        }
    }

    /**
     * Local time as 14 digits, year down to seconds, used as JobConfig's date.
     */
    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return sdfDate.format(date);
    }

    /**
     * Duplex values 1 and 65535 mean one-sided, and every other value counts as duplex. The result
     * controls blank-page padding and halves the sheet counts.
     */
    private boolean isDuplexPrinting() {
        int duplex = getJob().getPrintSettings().getDuplex();
        return !(duplex == 1
                || duplex == 65535);
    }

    @Override
    protected synchronized void setStatus(int status, int errorCode) {
        // Read before super.setStatus so the comparison below sees the previous values.
        int currentStatus = getStatus();
        int currentErrorCode = getErrorCode();

        // once canceled by the user, only the status 5 or 4 is reported, without an error code
        if (mCanceledByUser) {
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
            }
            errorCode = JobError.NONE;
        }

        // Stores the status after any remapping.
        super.setStatus(status, errorCode);

        // The callback fires only after startPrint has set it, and only when status or error code
        // changed. Repeated polls that report the same state therefore stay silent.
        if (mCallback != null && (status != currentStatus || errorCode != currentErrorCode)) {
            mCallback.onStatusUpdate(status);
        }
    }

    @Override
    public int startPrint(@NonNull PrintCallback callback) {

        // Another worker in this process is printing, so this returns -1 without touching this
        // job.
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }

        // Set before the status check so a waiting addPrintPage can proceed.
        mPrintFiles = getJob().getPrintFiles();

        // confirm current status.
        // maybe canceled before this method called.
        if (getStatus() == 1) {
            // The callback is set before the thread starts, so status updates from the new thread
            // reach it.
            mCallback = callback;
            new PrintingThread().start();
        } else {
            sWorking.set(false);
            return -1;
        }
        return 0;
    }

    @Override
    public int stopPrint() {
        // Sets both flags and always returns 0. The notify wakes sendStartJob's wait. The polling
        // thread then sends CancelJob, and PrintingThread's cancel loop covers a job that has no
        // ID yet.
        mCanceledByUser = true;
        mCanceled = true;

        synchronized (mLock) {
            mLock.notify();
        }
        return 0;
    }

    @Override
    public String getSupportCode() {
        // Null until a status response with a job ID has been passed to updateStatus.
        return mCurrentSupportCode;
    }

    private Port9100Socket openPort9100Socket(String ipAddress) {
        Port9100Socket socket = new Port9100Socket();
        // openSocket retries until it succeeds, so null comes back only after a cancel.
        return openSocket(socket, ipAddress) == 0 ? socket : null;
    }

    private void startPollingStatus(String ipAddress) {
        Mes.d("Start polling status");
        // A new thread per call. stopPollingStatus joins the thread stored here.
        mStatusPollingThread = new StatusPollingThread(ipAddress);
        mStatusPollingThread.start();
    }

    // Returns once the polling thread has ended, so no polled status follows the job's last one.
    private void stopPollingStatus() {
        // The polling thread sees the flag within one 100 ms sleep step. A request already in
        // progress finishes first, and join waits for it.
        mStatusPollingThread.cancel();
        try {
            mStatusPollingThread.join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        Mes.d("Stop polling status");
    }

    /**
     * Waits mPollingCycle in 100 ms steps, then opens a fresh control socket, sends GetStatus and
     * parses the reply. The cycle is 100 ms while waiting for a job ID, 4 s while printing and 1 s
     * while the printer reports an error.
     */
    private class StatusPollingThread extends Thread {
        private static final int ONE_WAIT_MILLISECONDS = 100;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID = 100;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_PRINTING = 4000;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_ERROR = 1000;
        private String mIpAddress;
        private volatile boolean mStopped = false;
        private int mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;

        StatusPollingThread(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public void cancel() {
            mStopped = true;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                // For example, a 4000 ms cycle gives 40 sleeps. Stop is checked after each one,
                // and the wait ends early once mStartJobSent is false.
                int count = mPollingCycle / ONE_WAIT_MILLISECONDS;
                while (count-- > 0) {
                    Util.sleep(ONE_WAIT_MILLISECONDS);
                    if (mStopped) {
                        Mes.d("Status polling thread terminated");
                        return;
                    }

                    if (!mStartJobSent) {
                        break;
                    }
                }

                // Before StartJob is fully written, or after the job has ended normally, no
                // request is sent and the short cycle is kept.
                if (!mStartJobSent) {
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
                    continue;
                }

                int jobId;
                String request;
                byte[] sendData;
                // A new control socket for each poll. The finally block below closes it.
                ChmpSocket socket = new ChmpSocket(ChmpSocket.TYPE_CONTROL);

                if (socket.open(mIpAddress) != 0) {
                    Mes.e("");
                    continue;
                }

                try {
                    jobId = mJobId.get();

                    CLSSGetStatusParam param = new CLSSGetStatusParam();
                    param.setServiceType(0);

                    // Before an ID is assigned the request carries no job ID, and the reply is
                    // matched by jobToken instead.
                    if (jobId < 0) {
                        param.setJobID(null);
                    } else {
                        param.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                    }

                    request = mCommandGenerator.getGetStatus(param);
                    if (request != null) {
                        sendData = request.getBytes(CoreSpec.DEFAULT_CHARSET);
                        int written = socket.write(sendData, 0, sendData.length);
                        // A short write skips this poll. A negative one also marks a fatal error
                        // and wakes sendStartJob so it stops waiting.
                        if (written != sendData.length) {
                            if (written < 0) {
                                Mes.e("");
                                mStatusFatalErrorOccurred = true;
                                synchronized (mLock) {
                                    mLock.notify();
                                }
                            }
                            continue;
                        }
                    } else {
                        continue;
                    }

                    byte[] responseData = socket.read();
                    if (responseData == null) {
                        Mes.e("");
                        continue;
                    }

                    String response = new String(responseData, 0, responseData.length, CoreSpec.DEFAULT_CHARSET);
                    // Copied once, so the parse and the map updates below use the same token even
                    // if startPrinting replaces mJobToken.
                    String jobToken = mJobToken;
                    CLSSStatusResponsePrint statusResp = new CLSSStatusResponsePrint(response, jobToken, 1);

                    if (statusResp.result == 0) {
                        // The first matching reply with a positive ID assigns it to the token,
                        // once. For example, "00000042" gives 42, and the notify wakes
                        // sendStartJob. A non-numeric ID is logged and the next poll tries again.
                        if (!mJobIdAssigned.get(jobToken)) {
                            try {
                                jobId = Integer.valueOf(statusResp.jobID);
                                if (jobId > 0) {
                                    Mes.d("jobId = " + jobId + ", jobToken = " + jobToken);
                                    // Assigned the jobId to correct token.
                                    mJobId.set(jobId);
                                    mJobIdActive.put(jobToken, true);
                                    mJobIdAssigned.put(jobToken, true);
                                    synchronized (mLock) {
                                        mLock.notify();
                                    }
                                }
                            } catch (NumberFormatException ex) {
                                Mes.e("");
                            }
                            continue;
                        }

                        // A job that failed here keeps its error; only a user cancel still follows
                        // the printer's status.
                        if (!mCanceled || mCanceledByUser) {
                            updateStatus(statusResp);
                        }

                        // After a cancel, CancelJob goes out once on this control socket, using
                        // the job ID read at the top of this poll.
                        if (mCanceled && !mCancelJobSent){
                            try {
                                CLSSCancelJobParam cancelParam = new CLSSCancelJobParam();
                                cancelParam.setServiceType(0);
                                cancelParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                                request = mCommandGenerator.getCancelJob(cancelParam);
                            } catch (CLSS_Exception e) {
                                Mes.e("");
                                continue;
                            }

                            Mes.d("Cancel printing [jobId = " + jobId + ", jobToken = " + jobToken + "]");

                            socket.write(request.getBytes(CoreSpec.DEFAULT_CHARSET), 0, request.length());
                            mCancelJobSent = true;
                        }
                    } else {
                        // Any non-zero result marks the token inactive. This is how startPrinting
                        // learns the job ended after EndJob.
                        mJobIdActive.put(jobToken, false);

                        // Result 1 before an ID is assigned: the reply is parsed again without the
                        // token, and its detail sets the job status. Detail 2 also cancels the
                        // job.
                        if (statusResp.result == 1
                                && !mJobIdAssigned.get(jobToken)) {

                            Mes.d("No job Id matching " + jobToken);

                            statusResp = new CLSSStatusResponsePrint(response, 1);
                            if (statusResp.result == 0) {
                                switch (statusResp.statusDetail) {
                                    case 1:
                                        setStatus(6, JobError.CHECK_PRINTER);
                                        break;
                                    case 2:
                                       setStatus(7, JobError.PAPER_JAM);
                                       mCanceled = true;
                                       break;
                                    case 3:
                                        setStatus(6, JobError.COVER_OPEN);
                                        break;
                                    case 4:
                                        setStatus(6, JobError.NO_PAPER);
                                        break;
                                    case 5:
                                        setStatus(6, JobError.CHECK_PRINTER);
                                        break;
                                    case 7:
                                        setStatus(7, JobError.INVALID_SETTINGS);
                                        break;
                                    default:
                                        // also covers 6 and 65535
                                        setStatus(6, JobError.BUSY);
                                        break;
                                }
                                continue;
                            }
                            Mes.e("");
                            continue;
                        }
                        Mes.e("");
                    }
                } catch (CLSS_Exception e) {
                    Mes.e("");
                } finally {
                    socket.close();
                }
            }
        }

        private void updateStatus(CLSSStatusResponsePrint statusResp) {
            // Replies without a job ID change nothing, not even the support code.
            if (statusResp == null || statusResp.jobID == null) {
                return;
            }

            mCurrentSupportCode = statusResp.support_codeID;

            switch (statusResp.status) {
                // Status 6 is handled as a cancel from the printer side. Both flags are set, so
                // setStatus keeps status 4 and clears the error code.
                case 6:
                    mCanceled = true;
                    mCanceledByUser = true;
                    setStatus(4);
                    return;
                case 3:
                case 4:
                    // Error states poll every second. Detail 65535 returns to status 2, detail 2
                    // (paper jam) also cancels, and unknown details map to CHECK_PRINTER.
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_ERROR;

                    switch (statusResp.statusDetail) {
                        case 65535:
                            setStatus(2);
                            break;
                        case 1:
                            setStatus(6, JobError.CHECK_PRINTER);
                            break;
                        case 2:
                            setStatus(7, JobError.PAPER_JAM);
                            mCanceled = true;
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
                            break;
                        default:
                            setStatus(6, JobError.CHECK_PRINTER);
                            break;
                    }
                    break;
                default:
                    // Any other state counts as printing and polls every 4 s.
                    setStatus(2);
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_PRINTING;

                    // With duplex, the impression count is halved into sheets, so 5 impressions
                    // give 2 sheets. Each sheet not yet reported gets its own onSheetPrinted call.
                    int completeImpress = statusResp.complete_impression;
                    if (isDuplexPrinting()) {
                        completeImpress /= 2;
                    }
                    synchronized (mLock) {
                        while (mNumPrintedSheets < completeImpress) {
                            mCallback.onSheetPrinted(++mNumPrintedSheets);
                        }
                    }
                    break;
            }
        }
    }

    private class PrintingThread extends Thread {
        @Override
        public void run() {
            // Owns the job's lifetime: power lock, data socket, polling thread, printing, the
            // cancel handshake and the final status, all on this thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Port9100Socket socket = null;
            CsPrintJob job = getJob();
            boolean isCompleted = false;

            try {
                // Acquire the power lock
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext())
                        .lock();

                String ipAddress = job.getIpAddress();
                // Without an address, no socket is opened and polling never starts.
                if (ipAddress == null) {
                    setStatus(7, JobError.NETWORK_ERROR);
                    return;
                }

                if ((socket = openPort9100Socket(ipAddress)) == null) {
                    setStatus(7, JobError.NETWORK_ERROR);
                    return;
                }

                // Polling must run before startPrinting, because sendStartJob waits for the job ID
                // that only the polling thread supplies.
                startPollingStatus(job.getIpAddress());

                // A non-zero result means a cancel or a failure. The loop below runs only when the
                // job is canceled, StartJob was written, no cancel was sent yet, and the job is
                // either unassigned or still active.
                if (startPrinting(socket, job.getIsFastMode(), job.getTotalPageNum()) != 0) {
                    Timeout cancelTimeout = new Timeout(CANCEL_TIMEOUT_MILLIS);

                    // Sending end job command for canceling
                    while (mCanceled && mStartJobSent && !mCancelJobSent
                            && (!mJobIdAssigned.get(mJobToken)
                            || mJobIdActive.get(mJobToken))) {
                        // With no ID assigned yet, EndJob goes out with REQUEST_JOB_ID, the ID
                        // written in StartJob. Otherwise this waits up to 5 s in 100 ms steps for
                        // the polling thread to send CancelJob or see the job end.
                        if (mStartJobSent && !mJobIdAssigned.get(mJobToken)) {
                            Mes.d("Send EndJob for cancel");
                            sendEndJob(socket, REQUEST_JOB_ID);
                            mCancelJobSent = true;
                            break;
                        } else if (!cancelTimeout.over()) {
                            Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
                        } else {
                            Mes.e("");
                            break;
                        }
                    }
                } else {
                    isCompleted = true;
                }
            } finally {
                // Polling starts only after the socket opens, so it is stopped only in that case.
                // The join keeps later polled statuses from overwriting the final one.
                if (socket != null) {
                    stopPollingStatus();
                    socket.close();
                }

                // Release the power lock
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext())
                        .unlock();

                // A user cancel ends as status 5, which setStatus keeps as 5. A failure sets
                // nothing here and leaves the error already reported.
                if (mCanceledByUser) {
                    setStatus(5);
                } else if (isCompleted) {
                    // On success, the remaining sheets are reported up to copies × files, halved
                    // for duplex. For example, 2 copies of 4 pages duplex gives 4 sheets. Then
                    // status 3 is set.
                    int totalSheets = job.getPrintSettings().getCopies() * job.getPrintFiles().size();
                    if (isDuplexPrinting()) {
                        totalSheets /= 2;
                    }
                    synchronized (mLock) {
                        while (mNumPrintedSheets < totalSheets) {
                            mCallback.onSheetPrinted(++mNumPrintedSheets);
                        }
                    }
                    setStatus(3);
                }

                // Cleared last, after the final status, so a new startPrint can claim the worker.
                sWorking.set(false);
            }
        }
    }
}
