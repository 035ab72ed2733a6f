/*
 * Runs one print job: raw page data goes to the printer on a port-9100 socket while a second
 * thread polls the printer's status on a separate control socket. startPrint starts
 * PrintingThread, which opens the print socket and starts StatusPollingThread. startPrinting then
 * sends StartJob and waits on mLock until the polling thread reads the printer-assigned job ID.
 * After that it sends job config, then for each copy and page sends set-config, optional
 * page-config and the page data, and finally EndJob. The threads share mCanceled, mJobId,
 * mStartJobSent and the token maps, and every status change passes through the synchronized
 * setStatus, which reports it to the callback.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * Holds the state of a single job run; startPrint only starts a run while the status is still its
 * initial value 1, and a static flag lets only one worker in the process print at a time.
 */
@SuppressWarnings({"FieldCanBeLocal","unused"})
class LfpPrintWorker {

    // Never null; the constructor rejects null and nothing reassigns it.
    private LfPrintJob mJob;

    protected LfPrintJob getJob() {
        return mJob;
    }

    // Starts at 1, and startPrint accepts only that value; reads and writes go through this
    // object's monitor because both threads call setStatus.
    private int mStatus = 1;

    public synchronized int getStatus() {
        return mStatus;
    }

    protected synchronized void setStatus(int status) {
        setStatus(status, 0);
    }

    // JobError value paired with mStatus; startPrinting's failure path keeps an INVALID_SETTINGS
    // already stored here instead of replacing it with NETWORK_ERROR.
    private int mErrorCode = 0;

    public synchronized int getErrorCode() {
        return mErrorCode;
    }



    private static final int HEARTBEAT_CYCLE_MILLIS = 15 * 1000;
    // One zero byte written on the print socket each time the wait for the next page wakes up,
    // while that page has not been added yet.
    private static final byte[] HEARTBEAT_DATA = {0x00};

    // openSocket keeps retrying after this time; once it has passed, a busy reply from the printer
    // also sets status 6 with JobError.BUSY.
    private static final int OPEN_SOCKET_TIMEOUT_MILLIS = 60 * 1000;

    // How long the failure path in PrintingThread waits for the polling thread to cancel a job
    // that the printer has already given an ID.
    private static final int CANCEL_TIMEOUT_MILLIS = 5 * 1000;

    // Sleep between checks of that wait.
    private static final int JOB_END_CHECK_CYCLE_MILLIS = 100;

    // Job key sent in StartJob when the print settings give none.
    private static final String IVEC_COMMAND_JOBSTART_JKEY = "0507A66E";

    /**
     * Fixed job ID sent with the requests.
     */
    private static final int REQUEST_JOB_ID = 2;

    // Marks that the printer has not yet assigned an ID; sendStartJob waits while mJobId is not
    // positive, and the polling thread omits the job ID from GetStatus while it is negative.
    private static final int UNDEFINED_JOB_ID = -1;

    // Monitor for the job-ID wait in sendStartJob, which the polling thread and stopPrint notify;
    // it also serialises every sheet-count callback from both threads.
    private final Object mLock = new Object();

    // REQUEST_JOB_ID zero-padded to eight digits, so "00000002"; every command except CancelJob
    // carries this value rather than the printer-assigned ID.
    private static final String JOB_ID = String.format(Locale.ENGLISH, "%1$08d", REQUEST_JOB_ID);

    // Raised only one at a time under mLock, by both threads, so the callback sees each sheet
    // number in turn without gaps or repeats.
    private int mNumPrintedSheets;
    private PrintCallback mCallback;
    // Set by stopPrint, by any send or read failure, and when the printer reports job status 6;
    // each loop in both threads checks it to stop early.
    private boolean mCanceled;
    // Once set, setStatus rewrites every later status to 4 or 5 and clears the error code; the
    // polling thread also sets it when the printer reports job status 6.
    private boolean mCanceledByUser;

    private final CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();

    // Printer-assigned job ID, written by the polling thread and read by the printing thread;
    // startPrinting resets it to -1 before each StartJob.
    private AtomicInteger mJobId = new AtomicInteger(UNDEFINED_JOB_ID);

    // Pages in print order; addPrintPage may add to it while printing runs, and startPrinting
    // waits until the list is long enough for the page it needs.
    private List<PrintFile> mPrintFiles;

    // Random UUID created per startPrinting call and sent in StartJob; the polling thread parses
    // status replies against it to find this job, and it keys both maps below.
    private String mJobToken;
    // True once the job's ID was found; set false whenever a status reply does not match the
    // token, which also ends PrintingThread's cancel wait.
    private Map<String, Boolean> mJobIdActive = new HashMap<>();
    // False from the start of the run until the polling thread parses an ID for the token;
    // startPrinting puts the false entry before StartJob so every later get finds a value.
    private Map<String, Boolean> mJobIdAssigned = new HashMap<>();

    private StatusPollingThread mStatusPollingThread;
    // Support code from the last status reply that updateStatus accepted; null before then.
    private String mCurrentSupportCode;
    // True from the moment StartJob is fully written until EndJob is sent; while false, the
    // polling thread sends no requests and polls at the short cycle.
    private boolean mStartJobSent;
    // Makes sure at most one CancelJob, or the cancel-time EndJob, is sent per run.
    private boolean mCancelJobSent;

    private boolean mStatusFatalErrorOccurred;

    /** IVEC command mode shift */
    private static final int IVEC_COMMAND_MODE_SHIFT = 1;
    /** IVEC command end job */
    private static final int IVEC_COMMAND_END_JOB = 2;
    /** IVEC command job config */
    private static final int IVEC_COMMAND_JOB_CONFIG = 3;
    /** IVEC command set config */
    private static final int IVEC_COMMAND_SET_CONFIG = 4;

    // The timeout is created once per page, so once this second has passed every read in the send
    // loop is preceded by Util.sleep().
    private static final int WAIT_SENDING_DATA_CYCLE_MILLIS = 1000;

        // printLooperBase compares a page's URI against this value and, on a match, sends
        // generated white pixel data instead of reading a file.
        private static final Uri WHITE_PAGE_PATH = null;

        // Only stores the job; nothing is opened or started until startPrint.
        LfpPrintWorker(LfPrintJob job) {
        if (null == job) {
            throw new IllegalArgumentException("job cannot be null");
        }
        mJob = job;
    }

    // Retries socket.open until it returns 0, returning 0, or until mCanceled is seen, returning
    // -1; it has no other exit. A busy result (-1) only sets status 6 BUSY after the 60 s timeout,
    // while any other failure sets 7 NETWORK_ERROR at once, and in both cases retrying continues.
    private int openSocket(IjSocket socket, String address) {
        if (null == socket) {
            throw new IllegalArgumentException("socket cannot be null");
        }
        // Created once before the loop, so it measures time since the first attempt, not since the
        // last one.
        Timeout timeout = new Timeout(OPEN_SOCKET_TIMEOUT_MILLIS);
        for (;;) {
            int result = socket.open(address);
            if (result == 0) {
                return 0;
            } else if (result == -1) {
                if (timeout.over()) {
                    setStatus(6, JobError.BUSY);
                }
            } else {
                setStatus(7, JobError.NETWORK_ERROR);
            }
            // Waits 5 × 100 ms = 500 ms between attempts, checking for a cancel every 100 ms so
            // stopPrint is noticed quickly.
            for (int i = 0; i < 5; ++i) {
                if (mCanceled) {
                    return -1;
                }
                Util.sleep(100);
            }
        }
    }
    // Sends one whole job on the open socket and returns 0 only if EndJob was written and the
    // status is not 7 at the end; any cancel returns -1. A CLSS_Exception from any step becomes
    // status 7 NETWORK_ERROR, unless INVALID_SETTINGS is already stored, and sets mCanceled so
    // PrintingThread takes its cancel path.
    private int startPrinting(Port9100Socket socket, int totalPageNum) {
        try {
            final LfPrintJob job = getJob();
            mJobToken = UUID.randomUUID().toString();
            mJobIdAssigned.put(mJobToken, false);

            // Without this reset a positive ID left from an earlier run would end the wait in
            // sendStartJob before this job's ID arrives.
            mJobId.set(UNDEFINED_JOB_ID);
            int jobId = sendStartJob(socket, job.getStartJobCommandType(), job.getHostEnvironment());
            // A result of -1 covers a failed write and a wait ended by a cancel; both throw, and
            // after a user cancel setStatus turns the resulting 7 into 5.
            if (jobId <= 0) {
                throw new CLSS_Exception();
            }
            if (mCanceled) {
                return -1;
            }
            // Reached only after the printer has assigned a job ID.
            setStatus(2);
            sendCommand(socket, IVEC_COMMAND_JOB_CONFIG, jobId);
            if (mCanceled) {
                return -1;
            }

            if (mCanceled) {
                return -1;
            }

            // When the device makes the copies, each page is sent once and JobConfig carries the
            // copy count; otherwise every page is sent again per copy, e.g. 3 copies of 2 pages
            // sends pages 0, 1, 0, 1, 0, 1.
            int numCopiesRemaining = job.getCanDeviceCopies() ? 1 : job.getPrintSettings().getCopies();
            // Post-decrement: the body already sees the lowered count, so during the final copy
            // numCopiesRemaining is 0, which isLastPage relies on.
            while (0 < numCopiesRemaining--) {
                for (int pageIndex = 0; pageIndex < totalPageNum; ++pageIndex) {
                    if (mCanceled) {
                        return -1;
                    }
                    // Waits for addPrintPage to add the page at pageIndex; each wake-up, by
                    // notifyAll or after 10 s, writes one heartbeat byte to the print socket
                    // before checking again.
                    synchronized (mPageLock) {
                        while (mPrintFiles.size() <= pageIndex
                                && !mCanceled) {
                            try {
                                mPageLock.wait(10000L);
                                socket.write(HEARTBEAT_DATA, 0, HEARTBEAT_DATA.length);
                            } catch (InterruptedException e) {
                                Mes.e("");
                            }
                        }
                    }
                    if (mCanceled) {
                        return -1;
                    }
                    // A page can be in the list before its file is ready, so this polls until it
                    // is, still honouring a cancel.
                    while (!mPrintFiles.get(pageIndex).isReady()) {
                        Mes.d("Waiting for a file to be ready");
                        Util.sleep();
                        if (mCanceled) {
                            return -1;
                        }
                    }
                    if (mCanceled) {
                        return -1;
                    }


                    try {
                        Uri path = mPrintFiles.get(pageIndex).getUri();
                        ContentResolver cr = getJob().getContext().getContentResolver();

                        // With inJustDecodeBounds only the image size is read, not the pixels;
                        // outWidth and outHeight then set the print size and area unless through
                        // mode is on.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;

                        InputStream sourceStream = cr.openInputStream(path);
                        if (sourceStream == null) {
                            Mes.e("");
                            throw new CLSS_Exception();
                        }
                        // An encrypted file is measured through the cipher stream from its
                        // provider, since the stored bytes are not the image itself.
                        if (mPrintFiles.get(pageIndex).isEncrypted()) {
                            CipherInputStream cipherInputStream = mPrintFiles.get(pageIndex).getCipherProvider().getCipherInputStream(
                                    sourceStream,
                                    mPrintFiles.get(pageIndex));
                            if (cipherInputStream == null) {
                                Mes.e("");
                                throw new CLSS_Exception();
                            }
                            BitmapFactory.decodeStream(cipherInputStream, null, opts);
                        } else {
                            BitmapFactory.decodeStream(sourceStream, null, opts);
                        }
                        sourceStream.close();
                        if (!job.getPrintSettings().getThroughMode()) {
                            mJob.setPrintSizeAndArea(opts.outWidth, opts.outHeight);
                        }
                    } catch(IOException e){
                        Mes.e("");
                        throw new CLSS_Exception();
                    }

                    // SetConfig is sent again for every page, after that page's size has been
                    // applied to the job.
                    sendCommand(socket, IVEC_COMMAND_SET_CONFIG, jobId);

                    // True only on the last copy's last page, e.g. 2 copies of 3 pages: only
                    // pageIndex 2 with numCopiesRemaining 0; then no page config is sent.
                    boolean isLastPage = numCopiesRemaining == 0 && pageIndex == totalPageNum - 1;
                    sendPageConfigCommandIfNecessary(socket, jobId, !isLastPage);
                    if (mCanceled) {
                        return -1;
                    }
                    printLooperBase(socket, jobId, mPrintFiles.get(pageIndex));
                    if (mCanceled) {
                        return -1;
                    }
                    // Under mLock so this count and the polling thread's catch-up updates cannot
                    // interleave.
                    synchronized (mLock) {
                        mCallback.onSheetPrinted(++mNumPrintedSheets);
                    }
                }
            }

            // A failure here sets status 7 and mCanceled, which the return value below reports as
            // -1.
            sendEndJob(socket, jobId);
            // Stops the polling thread from sending further status requests for this job.
            mStartJobSent = false;
            return getStatus() != 7 ? 0 : -1;
        } catch (CLSS_Exception ignored) {
            Mes.e("");
            if (getErrorCode() != JobError.INVALID_SETTINGS) {
                setStatus(7, JobError.NETWORK_ERROR);
            }
            mCanceled = true;
            return -1;
        }
    }

    private final Object mPageLock = new Object();

    // Sends one page in two phases, because the SendData header must state the byte count before
    // any data goes out. First it opens and measures the page; for an encrypted file it reads the
    // whole plaintext once to count it, then opens it again. Then it sends the header and streams
    // the data in 4096-byte chunks. A failure in either phase sets status 7 NETWORK_ERROR and
    // mCanceled; a cancel seen in the send loop leaves the status as it is.
    private void printLooperBase(Port9100Socket socket, int jobId, PrintFile printFile) {
        InputStream sourceStream = null;
        CipherInputStream cipherStream = null;
        boolean canceled = false;
        int dataSize = 0;
        try {
            Uri uri = printFile.getUri();
            if (uri == WHITE_PAGE_PATH) {
                // 100 × 100 ARGB_8888 pixels give 100 rows of 400 bytes, so 40,000 bytes of white;
                // available() on a byte-array stream returns that whole length.
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
                bitmap.copyPixelsToBuffer(buffer);
                sourceStream = new ByteArrayInputStream(buffer.array());
                dataSize = sourceStream.available();
            } else {
                ContentResolver cr = getJob().getContext().getContentResolver();

                sourceStream = cr.openInputStream(uri);
                if (sourceStream == null) {
                    Mes.e("");
                    throw new Exception("");
                }
                if (printFile.isEncrypted()) {
                    cipherStream = printFile.getCipherProvider().getCipherInputStream(sourceStream, printFile);
                    if (cipherStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                    // Counted byte by byte through the cipher because the plaintext length can
                    // differ from the stored file's length.
                    while(cipherStream.read() > -1) {
                        ++dataSize;
                    }
                    cipherStream.close();
                    sourceStream.close();
                    sourceStream = cr.openInputStream(uri);
                    if (sourceStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                    cipherStream = printFile.getCipherProvider().getCipherInputStream(sourceStream, printFile);
                    if (cipherStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                } else {
                    // available() may give less than the whole stream, so the size is counted
                    // and the stream opened again, as for an encrypted file.
                    dataSize = Util.countBytes(sourceStream);
                    sourceStream.close();
                    sourceStream = cr.openInputStream(uri);
                    if (sourceStream == null) {
                        Mes.e("");
                        throw new Exception("");
                    }
                }
            }
        } catch (Exception e) {
            Mes.e(e.toString());
            if (cipherStream != null){
                try {
                    cipherStream.close();
                } catch (IOException e2) {
                    Mes.e(e2.toString());
                }
            }
            if (null != sourceStream) {
                try {
                    sourceStream.close();
                } catch (IOException e2) {
                    Mes.e(e2.toString());
                }
            }
            // A page that cannot be read ends the job as error (7, 6).
            setStatus(7, JobError.NETWORK_ERROR);
            mCanceled = true;
            return;
        }

        try {
            // A print method of 2 sends format 2, any other sends format 3.
            if (!sendPrintData(socket, jobId, dataSize, getJob().getPrintMethod())) {
                Mes.e("");
                throw new Exception();
            }
            int read;
            //Sending buffer
            byte[] buffer = new byte[4096];
            Timeout sendDataTimeout = new Timeout(WAIT_SENDING_DATA_CYCLE_MILLIS);
            // Runs until the stream is exhausted or a cancel is seen.
            while ((!mCanceled)) {
                if (sendDataTimeout.over()) {
                    Util.sleep();
                }
                if (cipherStream == null) {
                    read = sourceStream.read(buffer);
                } else {
                    read = cipherStream.read(buffer);
                }

                // InputStream.read returns -1 at the end of the stream, which ends the page
                // normally through the return below.
                if (0 < read) {
                    int sent = 0;
                    do {
                        // socket.write may send fewer bytes than asked, so writing resumes from
                        // the first unsent byte until the whole chunk is out.
                        int written = socket.write(buffer, sent, read - sent);
                        if (0 > written) {
                            Mes.e("");
                            throw new Exception();
                        }
                        sent += written;
                    } while (sent < read);
                } else {
                    // The finally block still closes the streams on this normal exit.
                    return;
                }
            }
            // Reached only when mCanceled stopped the loop. canceled keeps the catch block from
            // overwriting the cancel with status 7 and error 6.
            canceled = true;
            throw new Exception();
        } catch (Exception ignored) {
            if (!canceled) {
                setStatus(7, JobError.NETWORK_ERROR);
            }
            mCanceled = true;
        } finally {
            try {
                sourceStream.close();
                if (cipherStream != null){
                    cipherStream.close();
                }
            } catch (IOException e) {
                Mes.e(e.toString());
            }
        }
    }

    // Builds StartJob, writes all of it, then blocks on mLock until the polling thread stores a
    // positive job ID or a cancel ends the wait. Returns that ID, or -1 if the command could not
    // be built or written. mStartJobSent is set only after the full write, so the polling thread
    // stays idle until the printer has the whole command.
    private int sendStartJob(Port9100Socket socket, int startFlags, int hostEnvironment) {
        byte[] commandBuffer;

        try {
            CLSSStartJobParam startJobParam = new CLSSStartJobParam();

            startJobParam.setServiceType(0);
            startJobParam.setHostEnvID(hostEnvironment);
            startJobParam.setJobID(JOB_ID); //request jobId , fixed data
            startJobParam.setBidi("0");

            // Bit 0 of startFlags drives key misdetection and bit 1 drives forced detection. The
            // masked value itself is passed, so bit 1 gives 2, not 1.
            startJobParam.setKeyMisdetection(startFlags & 1);
            startJobParam.setForcepmdetection(startFlags & 2);

            startJobParam.setUuid(mJobToken);

            startJobParam.setJobExecutionMode(mJob.getJobExecutionMode());
            startJobParam.setJobExecutionTiming(mJob.getJobExecutionTiming());
            startJobParam.setBox(mJob.getBoxNum());

            // The settings' job key takes priority over the default key.
            if(mJob.getPrintSettings().getJobKey() != null){
                startJobParam.setJkey1(mJob.getPrintSettings().getJobKey());
            }else{
                startJobParam.setJkey1(IVEC_COMMAND_JOBSTART_JKEY);
            }


            //JobName="CPIS" + date and time
            StringBuffer jobName = new StringBuffer();
            // Default job name is "CPIS" followed by the local time in yyyy/MM/dd HH:mm:ss; a job
            // name in the settings replaces it.
            jobName.append("CPIS");
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            jobName.append(format.format(new Date(System.currentTimeMillis())));
            startJobParam.setJobName(jobName.toString());
            if(mJob.getPrintSettings().getJobName() != null){
                startJobParam.setJobName(mJob.getPrintSettings().getJobName());
            }
            if(mJob.getPrintSettings().getUserName() != null){
                startJobParam.setUserName(mJob.getPrintSettings().getUserName());
            }
            if(mJob.getPrintSettings().getComputerName() != null){
                startJobParam.setComputerName(mJob.getPrintSettings().getComputerName());
            }


            // If building fails, -1 is returned and mStartJobSent stays false, so the polling
            // thread never starts asking for an ID.
            commandBuffer = mCommandGenerator.getStartJob(startJobParam).getBytes(CoreSpec.DEFAULT_CHARSET);

        } catch (CLSS_Exception ce) {
            Mes.e("");
            return -1;
        }

        // Written until all of it is sent, going on from the first byte not yet sent
        int sent = 0;
        while (true) {
            int written = socket.write(commandBuffer, sent, commandBuffer.length - sent);
            if (written < 0) {
                Mes.e("");
                return -1;
            }
            sent += written;
            if (sent == commandBuffer.length) {
                break;
            }
            if (mCanceled) {
                return -1;
            }
            // Waits 100 ms after a partial write before sending the rest.
            Util.sleep(100);
        }
        // From here the polling thread starts sending GetStatus and can find the job ID.
        mStartJobSent = true;
        synchronized (mLock) {
            // Rechecked in a loop because notify also comes from stopPrint, and mJobId is read
            // again after every wake-up.
            while (!mCanceled && !mStatusFatalErrorOccurred && mJobId.get() <= 0) {
                try {
                    mLock.wait();
                } catch (InterruptedException ie) {
                    Mes.e("");
                }
            }
        }

        return mJobId.get();
    }

    // Writes the SendData header announcing dataSize bytes; returns true only if the whole header
    // went out and no cancel was seen between writes.
    private boolean sendPrintData(Port9100Socket socket, int jobId, int dataSize,
            int printMethod) {
        boolean ret = false;
        byte[] commandBuffer;
        try {
            CLSSSendDataParam param = new CLSSSendDataParam();
            param.setDataSize(dataSize);
            param.setJobID(JOB_ID);
            if (printMethod == 2) {
                param.setFormat(2);
            } else {
                param.setFormat(3);
            }

            commandBuffer = mCommandGenerator.getSendData(param).getBytes(CoreSpec.DEFAULT_CHARSET);
            int sent = 0;
            do {
                int written = socket.write(commandBuffer, sent,  commandBuffer.length - sent);
                if (0 <= written) {
                    sent += written;
                } else {
                    Mes.e("");
                    throw new Exception();
                }
                if (mCanceled) {
                    throw new Exception();
                }
            } while (sent < commandBuffer.length);
            ret = true;
        } catch (Exception e) {
            Mes.e(e.toString());
        }

        return ret;
    }

    // Writes EndJob with the fixed request ID until it is fully sent; a build or write failure
    // sets status 7 NETWORK_ERROR and mCanceled. It does not check mCanceled, so it is also used
    // after a cancel.
    private void sendEndJob(Port9100Socket socket, int jobId) {
        try {
            CLSSEndJobParam endJobParam = new CLSSEndJobParam();
            endJobParam.setJobID(JOB_ID);   //request jobId , fixed data
            endJobParam.setServiceType(0);
            byte[] commandBuffer = Util.getBytes(mCommandGenerator.getEndJob(endJobParam));
            if (commandBuffer == null) {
                throw new Exception();
            }
            int sent = 0;
            while (sent < commandBuffer.length) {
                int written = socket.write(commandBuffer, sent, commandBuffer.length - sent);
                if (0 <= written) {
                    sent += written;
                } else {
                    Mes.e("");
                    throw new Exception();
                }
            }
        } catch(Exception exception) {
            setStatus(7, JobError.NETWORK_ERROR);
            mCanceled = true;
        }
    }

    // Builds one of four command types and writes it with a single socket.write; a negative
    // result, or an unknown type, throws CLSS_Exception.
    private void sendCommand(Port9100Socket socket, int commandType, int jobId)
            throws CLSS_Exception {
        byte[] commandBuffer;

        final LfPrintJob job = getJob();

        switch (commandType) {
        case IVEC_COMMAND_MODE_SHIFT:
            CLSSModeShiftParam modeShiftParam = new CLSSModeShiftParam();
            modeShiftParam.setServiceType(0);
            modeShiftParam.setIjMode("1");
            modeShiftParam.setJobID(JOB_ID);   //request jobId , fixed data
            commandBuffer = mCommandGenerator.getModeShift(modeShiftParam).getBytes(CoreSpec.DEFAULT_CHARSET);
            break;
        case IVEC_COMMAND_END_JOB: { // (Will never happen)
            CLSSEndJobParam endJobParam = new CLSSEndJobParam();
            endJobParam.setJobID(JOB_ID);   //request jobId , fixed data
            endJobParam.setServiceType(0);
            commandBuffer = mCommandGenerator.getEndJob(endJobParam).getBytes(CoreSpec.DEFAULT_CHARSET);
            break;
        }
        case IVEC_COMMAND_JOB_CONFIG:
            // The printer's clock is only sent when the job supports the set-time command;
            // otherwise the date-time is null.
            String time = job.supportsSetTimeCommand() ? getTime() : null;

            CLSSSetJobConfigurationParam jobConfigParam = new CLSSSetJobConfigurationParam();
            jobConfigParam.setjobID(JOB_ID);   //request jobId , fixed data
            jobConfigParam.setDateTime(time);
            jobConfigParam.setDeviceSideGuide(0);
            jobConfigParam.setMediaDetec(0);
            jobConfigParam.setMismatchMode(mJob.getPrintSettings().getMismatchMode());

            // Must agree with the copy loop in startPrinting: the device is told the real copy
            // count only when it makes the copies, otherwise 1.
            if (mJob.getCanDeviceCopies()) {
                jobConfigParam.setJobCopies(mJob.getPrintSettings().getCopies());
            } else {
                jobConfigParam.setJobCopies(1);
            }

            commandBuffer =
                    mCommandGenerator.getSetJobConfiguration(jobConfigParam, job.getPrintCapabilityXml())
                            .getBytes(CoreSpec.DEFAULT_CHARSET);
            break;
        case IVEC_COMMAND_SET_CONFIG:
            CLSSSetConfigurationParam configParam = new CLSSSetConfigurationParam();
            configParam.setJobID(JOB_ID);
            configParam.setServiceType(0);
            configParam.setPrintSettings(mJob.getClssPrintSettings());

            commandBuffer =
                    mCommandGenerator.getSetConfiguration(configParam, 2, mJob.getPrintCapabilityXml())
                            .getBytes(CoreSpec.DEFAULT_CHARSET);
            break;
        default:
            throw new CLSS_Exception();
        }

        int written = socket.write(commandBuffer, 0, commandBuffer.length);
        if (0 > written) {
            Mes.e("");
            throw new CLSS_Exception();
        }
    }

    // Writes a page config only when another page follows and the job reports a non-zero next-page
    // capability; on the last page, or with capability 0, nothing is sent.
    private void sendPageConfigCommandIfNecessary(
            Port9100Socket socket, int jobId, boolean hasNextPage) throws CLSS_Exception {
        final LfPrintJob job = getJob();
        int nextPageCommandCapability =
                hasNextPage ? job.getNextPageCommandCapability() : 0;

        byte[] commandBuffer = null;



        if (nextPageCommandCapability != 0) {
            CLSSSetPageConfigurationParam pageConfigParam = new CLSSSetPageConfigurationParam();
            pageConfigParam.setjobID(JOB_ID);   //request jobId , fixed data
            pageConfigParam.setNextPage(nextPageCommandCapability);
            pageConfigParam.setPreraration(0);
            commandBuffer = mCommandGenerator.getSetPageConfiguration(pageConfigParam)
                            .getBytes(CoreSpec.DEFAULT_CHARSET);
        } else {
            return;
        }

        int written = socket.write(commandBuffer, 0, commandBuffer.length);
        if (0 > written) {
            Mes.e("");
            throw new CLSS_Exception();
        }
    }

    // Local time as 14 digits, yyyyMMddHHmmss, with English digits whatever the default locale.
    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return sdf.format(date);
    }

    // Stores a status and error code from either thread. After a user cancel, statuses 1, 3, 5, 6
    // and 7 become 5, any other becomes 4, and the error is always NONE; e.g. a later setStatus(7,
    // NETWORK_ERROR) is stored as 5 with NONE. The callback gets only the new status, and only
    // when the status or the error code changed.
    protected synchronized void setStatus(int status, int errorCode) {
        int oldStatus = getStatus();
        int oldErrorCode = getErrorCode();
        if (mCanceledByUser) {
            switch (status) {
                case 1:
                case 3:
                    status = 5;
                    break;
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
        mStatus = status;
        mErrorCode = errorCode;

        if (null != mCallback && (status != oldStatus || errorCode != oldErrorCode)) {
            mCallback.onStatusUpdate(mStatus);
        }
    }

    // Static, so it is shared by every worker in the process and only one run can be active at a
    // time.
    private static AtomicBoolean sWorking = new AtomicBoolean();

    // Returns -1 without starting if another worker is running or this one has left status 1;
    // otherwise starts PrintingThread and returns 0. sWorking is released on the early return here
    // and otherwise in PrintingThread's finally.
    public int startPrint(@NonNull PrintCallback callback) {
        mPrintFiles = getJob().getPrintFiles();
        if (!sWorking.compareAndSet(false, true)) {
            return -1;
        }
        if (getStatus() != 1) {
            sWorking.set(false);
            return -1;
        }

        mCallback = callback;
        new PrintingThread().start();
        return 0;
    }

    // Wakes sendStartJob's wait. A page wait on mPageLock sees the flag at its next wake-up, within
    // 10 s.
    public int stopPrint() {
        // mCanceledByUser is set before mCanceled, so any status written after the cancel is seen
        // is already rewritten to 4 or 5.
        mCanceledByUser = true;
        mCanceled = true;
        synchronized (mLock) {
            mLock.notify();
        }
        return 0;
    }

    public String getSupportCode() {
        return mCurrentSupportCode;
    }




    // Runs a job end to end: keeps the device awake, opens the socket, starts polling, prints, and
    // on failure makes sure the printer's job is ended. The finally block stops polling before
    // closing the socket, releases the power lock, and sets the final status before clearing
    // sWorking.
    private class PrintingThread extends Thread {
        @Override
        public void run() {
            boolean isCompleted = false;
            Port9100Socket socket = null;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            final LfPrintJob job = getJob();
            try {
                // Matched by the unlock in the finally block, which also runs on the early returns
                // below.
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext()).lock();
                String ipAddress = job.getIpAddress();
                if (null == ipAddress) {
                    setStatus(7, JobError.NETWORK_ERROR);
                    return;
                }

                socket = openPort9100Socket(ipAddress);
                if (null == socket) {
                    setStatus(7, JobError.NETWORK_ERROR);
                    return;
                }

                // Polling starts before StartJob is sent; it only waits until mStartJobSent
                // becomes true.
                startPollingStatus(job.getIpAddress());

                if (startPrinting(socket, job.getTotalPageNum()) == 0)  {
                    isCompleted = true;
                } else {
                    // If StartJob went out but no ID was assigned yet, the polling thread cannot
                    // send CancelJob, so EndJob is sent here. If an ID was assigned and the job is
                    // still active, this waits up to 5 s, checking every 100 ms, until the polling
                    // thread has sent CancelJob or the job stops matching.
                    Timeout cancelTimeout = new Timeout(CANCEL_TIMEOUT_MILLIS);
                    while (mCanceled
                            && mStartJobSent
                            && !mCancelJobSent
                            && (!mJobIdAssigned.get(mJobToken) || mJobIdActive.get(mJobToken))) {
                        if (mStartJobSent && !mJobIdAssigned.get(mJobToken)) {
                            Mes.d("Send EndJob for cancel");
                            // sendEndJob ignores its jobId argument and always uses the fixed
                            // request job ID.
                            sendEndJob(socket, REQUEST_JOB_ID);
                            mCancelJobSent = true;
                            break;
                        } else if ( cancelTimeout.over() ) {
                        	Mes.e("");
                        	break;
                        }
                        Util.sleep(JOB_END_CHECK_CYCLE_MILLIS);
                    }
                }
            } finally {
                // The polling thread is only started once the socket has opened, so this check
                // also avoids stopping a thread that never started.
                if (socket != null) {
                    stopPollingStatus();
                    socket.close();
                }
                PowerControllerSingleton.getInstance(job.getContext().getApplicationContext()).unlock();
                if (mCanceledByUser) {
                    setStatus(5);
                } else {
                    if (isCompleted) {
                        // Copies times pages, e.g. 2 × 3 = 6; any sheets the printer had not
                        // reported yet are reported here, so the caller always reaches the total
                        // before status 3.
                        final int totalSheets = job.getPrintSettings().getCopies() * job.getPrintFiles().size();
                        synchronized (mLock) {
                            while (mNumPrintedSheets < totalSheets) {
                                mCallback.onSheetPrinted(++mNumPrintedSheets);
                            }
                        }
                        setStatus(3);
                    }
                }
                // Cleared last, so a new run cannot start until this one has set its final status.
                sWorking.set(false);
            }
        }
    }




    // Returns null when openSocket gave up because of a cancel.
    private Port9100Socket openPort9100Socket(String ipAddress) {
        Port9100Socket socket = new Port9100Socket();
        if (openSocket(socket, ipAddress) != 0) {
            socket = null;
        }

        return socket;
    }

    private void startPollingStatus(String ipAddress) {
        Mes.d("Start polling status");
        mStatusPollingThread = new StatusPollingThread(ipAddress);
        mStatusPollingThread.start();
    }

    // Returns once the polling thread has ended, so no polled status follows the job's last one.
    private void stopPollingStatus() {
        mStatusPollingThread.cancel();
        try {
            mStatusPollingThread.join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        Mes.d("Stop polling status");
    }


    // Opens a fresh control socket for each request and closes it in the finally block, including
    // on every continue.
    private class StatusPollingThread extends Thread {
        private String mIpAddress;
        private volatile boolean mStopped = false;
        /**
         * Starts at 100 ms; updateStatus raises it to 4000 ms while printing and 1000 ms on
         * statuses 3, 4 and 9, and it drops back to 100 ms while no StartJob is pending.
         */
        private int mPollingCycle = ONE_WAIT_MILLISECONDS;

        private static final int ONE_WAIT_MILLISECONDS = 100;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID = 100;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_PRINTING = 4000;
        private static final int POLLING_CYCLE_MILLISECONDS_ON_ERROR = 1000;

        StatusPollingThread(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public void cancel() {
            mStopped = true;
        }
        // Polls the printer status until the thread is stopped: first for the job ID, then for
        // the job's status, sending CancelJob after a cancel.
        // Each cycle first sleeps for the polling cycle, ending early when the thread
        // is stopped or when no StartJob has been sent.
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                // The cycle is slept in 100 ms steps, e.g. 4000 ms gives 40 steps, so a stop is
                // seen within about 100 ms.
                int count = mPollingCycle / ONE_WAIT_MILLISECONDS;
                while (count-- > 0) {
                    Util.sleep(ONE_WAIT_MILLISECONDS);
                    if (mStopped) {
                        Mes.d("Status polling thread terminated");
                        return;
                    } else if (!mStartJobSent) {
                        break;
                    }
                }
                if (!mStartJobSent) {
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_GETTING_JOB_ID;
                    continue;
                }

                ChmpSocket socket = new ChmpSocket(ChmpSocket.TYPE_CONTROL);
                if (socket.open(mIpAddress) != 0) {
                    Mes.e("");
                    continue;
                }
                try {
                    int jobId = mJobId.get();

                    CLSSGetStatusParam param = new CLSSGetStatusParam();
                    param.setServiceType(0);
                    // Until the printer assigns an ID, the request carries no job ID.
                    if (jobId < 0) {
                        param.setJobID(null);
                    } else {
                        param.setJobID(JOB_ID);
                    }
                    String request = mCommandGenerator.getGetStatus(param);
                    if (request == null) {
                        continue;
                    }
                    byte[] sendData = request.getBytes(CoreSpec.DEFAULT_CHARSET);
                    // Only a complete write counts; otherwise this cycle is skipped.
                    if (socket.write(sendData, 0, sendData.length) != sendData.length) {
                        continue;
                    }

                    byte[] responseData = socket.read();
                    if (responseData == null) {
                        Mes.e("");
                        continue;
                    }

                    String response = new String(responseData, 0, responseData.length, CoreSpec.DEFAULT_CHARSET);

                    String jobToken = mJobToken;
                    // The reply is parsed against the job token, which is how this job is found
                    // among the printer's jobs.
                    CLSSStatusResponsePrint statusResp = new CLSSStatusResponsePrint(response, jobToken, 2);

                    if (statusResp.result == 0) {
                        // Once the ID is known, or the printer reports status 3, 4 or 9, the reply
                        // updates the job status; otherwise it is the reply that carries the new
                        // job ID.
                        if (mJobIdAssigned.get(jobToken)
                                || statusResp.status == 3
                                || statusResp.status == 4
                                || statusResp.status == 9) {
                            // A job that failed here keeps its error; only a user cancel still
                            // follows the printer's status.
                            if (!mCanceled || mCanceledByUser) {
                                updateStatus(statusResp);
                            }
                            if (mCanceled && !mCancelJobSent) {
                                String cancelRequest;
                                try {
                                    CLSSCancelJobParam cancelParam = new CLSSCancelJobParam();
                                    cancelParam.setServiceType(0);
                                    // CancelJob uses the printer-assigned ID padded to eight
                                    // digits, e.g. 1234 gives "00001234", unlike the other
                                    // commands.
                                    cancelParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
                                    cancelRequest = mCommandGenerator.getCancelJob(cancelParam);
                                } catch (CLSS_Exception e) {
                                    Mes.e("");
                                    continue;
                                }
                                Mes.d("Cancel printing [jobId = " + jobId + ", jobToken = " + jobToken + "]");
                                socket.write(cancelRequest.getBytes(CoreSpec.DEFAULT_CHARSET), 0,
                                        cancelRequest.length());
                                mCancelJobSent = true;
                            }
                        } else {
                            try {
                                // A positive ID is stored, both maps are marked for this token,
                                // and mLock is notified to wake sendStartJob; a non-positive or
                                // unreadable value is ignored until the next cycle.
                                jobId = Integer.valueOf(statusResp.jobID);
                                if (0 < jobId) {
                                    Mes.d("jobId = " + jobId + ", jobToken = " + jobToken);
                                    mJobId.set(jobId);
                                    mJobIdActive.put(jobToken, true);
                                    mJobIdAssigned.put(jobToken, true);
                                    synchronized (mLock) {
                                        mLock.notify();
                                    }
                                }
                                continue;
                            } catch (NumberFormatException ignored) {
                                Mes.e("");
                                continue;
                            }
                        }
                    } else {
                        // A reply that does not match the token marks the job inactive, which ends
                        // PrintingThread's cancel wait.
                        mJobIdActive.put(jobToken, false);
                        // With no ID assigned yet, the reply is parsed again without the token to
                        // read the printer's overall state: details 65535 and 6 give status 2,
                        // details 1 to 4 and 7 give 6 CHECK_PRINTER, and any other gives 6 BUSY.
                        if (statusResp.result == 1
                                && !mJobIdAssigned.get(jobToken)) {
                            Mes.d("No job Id matching " + jobToken);
                            statusResp =
                                    new CLSSStatusResponsePrint(
                                            response, 2);
                            if (statusResp.result == 0) {
                                switch (statusResp.statusDetail) {
                                    case 65535:
                                        setStatus(2);
                                        continue;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        setStatus(6, JobError.CHECK_PRINTER);
                                        continue;
                                    case 6:
                                        setStatus(2);
                                        continue;
                                    case 7:
                                        setStatus(6, JobError.CHECK_PRINTER);
                                        continue;
                                    default: {
                                        setStatus(6, JobError.BUSY);
                                        continue;
                                    }
                                }
                            } else {
                                Mes.d("responseInfo.result =");
                                Mes.d(String.valueOf(statusResp.result));

                                setStatus(6, JobError.BUSY);
                                continue;
                            }
                        } else {
                            Mes.e("");
                        }
                    }
                } catch (CLSS_Exception ignored) {
                    Mes.e("");
                } finally {
                    socket.close();
                }
            }
        }
        /**
         * Updates the print status from the response.
         * @param statusResp print status information
         */
        private void updateStatus(CLSSStatusResponsePrint statusResp) {
            // A reply that arrives once the job has ended and polling was stopped changes nothing.
            if (statusResp == null || statusResp.jobID == null || mStopped) {
                return;
            }
            // Stored before the status switch, so getSupportCode follows every accepted reply.
            mCurrentSupportCode = statusResp.support_codeID;
            int jobStatus = statusResp.status;
            switch (jobStatus) {
                // Printer status 6 is handled like a user cancel: both flags are set, so later
                // statuses are also rewritten.
                case 6:
                    mCanceled = true;
                    mCanceledByUser = true;
                    setStatus(4);
                    break;
                case 3:
                case 4:
                case 9:
                    // Polls every second while the printer reports one of these statuses.
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_ERROR;
                    // Details 65535 and 6 return the job to status 2; every other detail sets 6
                    // CHECK_PRINTER.
                    switch (statusResp.statusDetail) {
                        case 65535:
                            setStatus(2);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            setStatus(6, JobError.CHECK_PRINTER);
                            break;
                        case 6:
                            setStatus(2);
                            break;
                        case 7:
                            setStatus(6, JobError.CHECK_PRINTER);
                            break;
                        default:
                            setStatus(6, JobError.CHECK_PRINTER);
                            break;
                    }
                    break;
                // Raises the printed-sheet count up to the printer's complete_impression value;
                // the count never goes down, so a lower value reported later changes nothing.
                default:
                    setStatus(2);
                    mPollingCycle = POLLING_CYCLE_MILLISECONDS_ON_PRINTING;
                    final int printedSheetCount = statusResp.complete_impression;
                    synchronized (mLock) {
                        while (mNumPrintedSheets < printedSheetCount) {
                            mCallback.onSheetPrinted(++mNumPrintedSheets);
                        }
                    }
                    break;
            }
        }
    }


    // Adds a page while printing may be running and wakes startPrinting's page wait; mPrintFiles
    // is only assigned in startPrint, so this must be called after startPrint.
    protected synchronized void addPrintPage(PrintFile file) {
        mPrintFiles.add(file);
        synchronized (mPageLock) {
            mPageLock.notifyAll();
        }
    }
}
