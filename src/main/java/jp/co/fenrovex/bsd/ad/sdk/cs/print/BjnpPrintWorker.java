/*
 * Prints a job's pages on a printer over a BJNP socket by exchanging CLSS text commands and
 * streaming each page's bytes. startPrint claims a process-wide flag and starts PrintingThread,
 * which opens the socket, may send a separate SetTime job, then runs printLooper. For each sheet,
 * printLooper sends a StartJob, optional job configuration, SetConfiguration, one or two pages
 * through printLooperBase, and an EndJob. In fast mode, pages can still be arriving through
 * addPrintPage on another thread while printLooper waits on mPageLock. Stopping is cooperative:
 * stopPrint and every failure set mCanceled, which each loop polls, and setStatus forwards status
 * changes to the callback.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.job.JobError;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * PrintWorker that prints over a BJNP socket using CLSS commands.
 */
class BjnpPrintWorker extends PrintWorker {

	/**
	 * Taken from the job in startPrint; addPrintPage appends to it and printLooper reads it by
	 * index, so its order is the order pages are addressed in.
	 */
	private List<PrintFile> mPrintFiles;
	private PrintCallback mCallback;
	/**
	 * The one stop signal for the job: set by stopPrint and by any send or protocol failure, and
	 * polled by every loop here so that each returns soon after it is set.
	 */
	private boolean mCanceled = false;
	/**
	 * Set only by stopPrint; it makes setStatus remap statuses with no error, and makes
	 * PrintingThread finish with status 5 instead of 3.
	 */
	private boolean mCanceledByUser = false;

	/**
	 * Counts sheets across all copies; incremented after each EndJob and passed to onSheetPrinted,
	 * so two copies of three sheets report 1 through 6.
	 */
	private int mNumPrintedSheets = 0;

	/**
	 * A PrintFile with this null Uri is rendered by printLooperBase as a blank white bitmap, which
	 * is how the padding page of an odd duplex job gets its data.
	 */
	private final static Uri WHITE_PAGE_PATH = null;

	private static AtomicBoolean sWorking = new AtomicBoolean();

	/**
	 * Support code from the most recent status response that updateStatus parsed; stays null until
	 * one is parsed.
	 */
	private String mCurrentSupportCode = null;

	private CsPrintJob mJob;

	private CLSSMakeCommand mCommandGenerator = new CLSSMakeCommand();

	/**
	 * Monitor shared by addPrintPage, which notifies, and fast-mode printLooper, which waits until
	 * enough pages are present.
	 */
	private final Object mPageLock = new Object();

	private Context mContext;
	
	/**
	 * Results of updateStatus: 1 means the data loop may resume writing, -1 means a paper jam was
	 * reported and the job must stop, 0 (the same value as UPDATE_NO_ERROR) means keep polling.
	 */
	private final static int UPDATE_CONTINUED = 1;
	private final static int UPDATE_READLOOP = 0;
	private final static int UPDATE_FORCE_STOPED = -1;

	/**
	 * statusDetail of the last status whose status was 3 or 4; checkStatus and sendCommand read it
	 * right after calling updateStatus.
	 */
	private int mStatusDetail;
	
	/**
	 * Constructor.
	 */
	BjnpPrintWorker(CsPrintJob job) {
		super(job);
		mJob = job;
		mContext = job.getContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected synchronized void addPrintPage(PrintFile file) {
		// Waits up to 30 × 100 ms = 3 s for startPrint to assign mPrintFiles, returning at once if
		// the job is canceled meanwhile.
		for (int i = 0; mPrintFiles == null && i < 30; i++) {
			// mPrintFiles is set when startPrint() is called.
			Util.sleep(100);
			if (mCanceled) {
				return;
			}
		}

		mPrintFiles.add(file);
		// Wakes printLooper in fast mode, which waits on mPageLock until the page it needs has
		// arrived.
		synchronized (mPageLock) {
			mPageLock.notifyAll();
		}
	}

    /**
     * Fixed job ID sent in every StartJob; the printer's StartJob reply supplies the jobId that
     * all later commands of that job use.
     */
    private static final String JOB_ID = String.format(Locale.ENGLISH, "%1$08d", 2);

	/**
	 * Open port, retrying until it succeeds.
	 * 
	 * @return BJNP socket.
	 * @throws Exception
	 *             if the job is canceled, or opening fails while doThrow is
	 *             set.
	 */
	public BjnpSocket open(String selectedDevice, boolean doThrow)
			throws Exception {
		// One socket object is reused for every attempt of the loop below.
		BjnpSocket result = new BjnpSocket();

		if (mCanceled) {
			throw new Exception();
		}

		// Return code -1 is reported as BUSY and any other nonzero code as NETWORK_ERROR, both
		// with status 6. Unless doThrow is set, it then waits 5 × 100 ms, checking for cancel, and
		// retries with no limit, so only success or cancel ends the loop.
		while (true) {
			Mes.d("");
			int re = result.open(selectedDevice);
			if (0 == re) {
				return result;
			} else if (-1 == re) {
				setStatus(6, JobError.BUSY);
				if (doThrow)
					throw new Exception();
			} else {
				setStatus(6, JobError.NETWORK_ERROR);
				if (doThrow)
					throw new Exception();
			}

			for (int i = 0; i < 5; i++) {
				if (mCanceled) {
					throw new Exception();
				}
				Util.sleep(100);
			}
		}
	}

	/**
	 * Runs a whole job holding just a mode shift and a BJL SetTime, for printers whose job
	 * configuration cannot carry the time. Any failure marks the job canceled and returns false.
	 * Reason 1 (already canceled) keeps the status from being overwritten with a network error.
	 */
	private boolean sendSetTime(BjnpSocket socket) {
		boolean result = false;
		int reason = 0;
		try {
			int jobId;
			Mes.i("Enter sendSetTime()");

			if (mCanceled) {
				reason = 1;
				throw new CLSS_Exception();
			}
			jobId = sendStartJob(socket, mJob.getStartJobCommandType(),
					mJob.getHostEnvironment());

			// sendStartJob returns 0 on every failure, so a jobId below 1 means no job was opened.
			if (jobId < 1) {
				Mes.e("");
				throw new CLSS_Exception();
			}

			sendCommand(socket, CMD.MODESHIFT, jobId);

			sendCommand(socket, CMD.SETTIME, jobId);

			sendCommand(socket, CMD.ENDJOB, jobId);

			Mes.i("ok!, sendSetTime()");
			result = true;
		} catch (CLSS_Exception e) {
			if (0 == reason){
				setStatus(7, JobError.NETWORK_ERROR);
			}
			mCanceled = true;
		}

		return result;
	}

	private void printLooper(BjnpSocket socket, int duplex, boolean isFastMode,
			int totalPageNum) {
		// Duplex values 1 and 65535 mean one-sided; any other value sends two pages per sheet
		// inside one StartJob/EndJob pair.
		boolean isDuplex = !(duplex == 1 || duplex == 65535);

		// A duplex job with an odd page count gets an extra white page.
		if (isDuplex && (1 == (totalPageNum % 2))) {
			// In both modes the blank page is the first one sent: fast mode walks forward from
			// index 0 and normal mode walks backward from the end. For example, 5 duplex pages
			// become 6, sent as 3 sheets.
			if (isFastMode)
				mPrintFiles.add(0, new PrintFile(WHITE_PAGE_PATH));
			else
				mPrintFiles.add(new PrintFile(WHITE_PAGE_PATH));
			totalPageNum++;
		}

		try {
			// The whole sheet loop repeats once per copy, so copies = 2 sends every sheet twice
			// and copies = 0 sends nothing.
			int copiesLeft = mJob.getPrintSettings().getCopies();
			final int TIMEOUT_JOB = 10000;

			while (0 < copiesLeft--) {
				if (isFastMode) {
					for (int pageIndex = 0; pageIndex < totalPageNum; pageIndex++) {

						if (mCanceled) {
							return;
						}

						synchronized (mPageLock) {
							// In fast mode, pages may still be arriving through addPrintPage. This
							// waits in 10 s slices, for both pages of a duplex sheet, and re-checks
							// for cancel each time.
							while (mPrintFiles.size() < (isDuplex ? pageIndex + 2 : pageIndex + 1)) {
								if (mCanceled) {
									break;
								}
								try {
									mPageLock.wait(TIMEOUT_JOB);
								} catch (InterruptedException e) {
									Mes.e("");
								}
							}
						}

						if (mCanceled) {
							return;
						}

						// A page can be in the list before its file is fully prepared; isReady is
						// polled with cancel checks before any command for the sheet is sent.
						while (!mPrintFiles.get(pageIndex).isReady()) {
							Mes.d("Waiting for a file to be ready");
							// This file is still being prepared.
							Util.sleep();
							if (mCanceled) {
								return;
							}
						}

						int jobId;
						// Each sheet is its own CLSS job, opened with StartJob, given the time
						// (when supported) and the print settings, then fed its page data.
						jobId = sendStartJob(socket,
								mJob.getStartJobCommandType(),
								mJob.getHostEnvironment());

						if (jobId < 1) {
							throw new CLSS_Exception();
						}

						if (mCanceled) {
							return;
						}

						if (mJob.supportsSetTimeCommand())
							sendCommand(socket, CMD.SETTIME_IVEC, jobId);
						if (mCanceled) {
							return;
						}

						sendCommand(socket, CMD.SETCONFIG, jobId);

						if (mCanceled) {
							return;
						}

						Mes.i("printing page:" + pageIndex);

						printLooperBase(socket, jobId, mPrintFiles.get(pageIndex));

						if (mCanceled) {
							return;
						}

						// The back page follows in the same job after a 1 s pause; pageIndex++
						// skips it in the for loop, so sheets cover pages (0,1), (2,3) and so on.
						if (duplex != 1
								&& duplex != 65535) {
							waitPrint();
							while (!mPrintFiles.get(pageIndex + 1).isReady()) {
								Util.sleep();
								if (mCanceled) {
									return;
								}
							}
							Mes.i("printing page:" + (pageIndex + 1));

							printLooperBase(socket, jobId,
									mPrintFiles.get(pageIndex + 1));
							pageIndex++;
						}

						if (mCanceled) {
							return;
						}

						// sendEndJobLoop returns normally only after the matching EndJob reply;
						// otherwise it sets mCanceled, and the next sheet's first check stops the
						// loop.
						waitPrint();
						sendEndJobLoop(socket, jobId);

						mCallback.onSheetPrinted(++mNumPrintedSheets);
					}
				} else {
					// Normal mode expects every page in the list already and sends them from last
					// to first; with 4 duplex pages the sheets are (3,2) and then (1,0).
					for (int pageIndex = totalPageNum - 1; 0 <= pageIndex; pageIndex--) {
						if (mCanceled) {
							return;
						}

						while (!mPrintFiles.get(pageIndex).isReady()) {
							Mes.d("Waiting for a file to be ready");
							// This file is still being prepared.
							Util.sleep();
							if (mCanceled) {
								return;
							}
						}

						int jobId;
						jobId = sendStartJob(socket,
								mJob.getStartJobCommandType(),
								mJob.getHostEnvironment());
						if (jobId < 1) {
							throw new CLSS_Exception();
						}

						if (mCanceled) {
							return;
						}

						if (mJob.supportsSetTimeCommand())
							sendCommand(socket, CMD.SETTIME_IVEC, jobId);
						if (mCanceled) {
							return;
						}

						sendCommand(socket, CMD.SETCONFIG, jobId);

						if (mCanceled) {
							return;
						}

						Mes.i("printing page:" + pageIndex);

						printLooperBase(socket, jobId, mPrintFiles.get(pageIndex));

						if (mCanceled) {
							return;
						}

						if (duplex != 1
								&& duplex != 65535) {
							waitPrint();
							while (!mPrintFiles.get(pageIndex - 1).isReady()) {
								Util.sleep();
								if (mCanceled) {
									return;
								}
							}
							Mes.i("printing page:" + (pageIndex - 1));

							printLooperBase(socket, jobId,
										mPrintFiles.get(pageIndex - 1));
							pageIndex--;
						}

						if (mCanceled) {
							return;
						}
						
						waitPrint();
						sendEndJobLoop(socket, jobId);

						mCallback.onSheetPrinted(++mNumPrintedSheets);
					}
				}
			}
		} catch (CLSS_Exception e) {
			// Reached when sendCommand fails or a StartJob yields no jobId.
			Mes.e("");
			// An invalid-settings error keeps its own code and is not replaced by error (7, 6).
			if (getErrorCode() != JobError.INVALID_SETTINGS) {
				setStatus(7, JobError.NETWORK_ERROR);
			}
			mCanceled = true;
			return;
		}
	}

	/**
	 * Pauses about 1 s in 100 ms steps, returning early on cancel; used before the second page of
	 * a duplex sheet and before EndJob.
	 */
	private void waitPrint() {
		final int COUNTER = 10;
		for (int i = 0; i < COUNTER; i++) {
			if (mCanceled) {
				return;
			}
			Util.sleep(100);
		}
	}

	/**
	 * After a user cancel, statuses 1, 3, 5, 6 and 7 are reported as 5 and all others as 4, always
	 * with error NONE; for example, a later setStatus(7, NETWORK_ERROR) arrives as (5, NONE). The
	 * callback fires only when the mapped status or error differs from the stored one, and not at
	 * all before startPrint has set mCallback.
	 */
	@Override
	protected synchronized void setStatus(final int status, final int errorCode) {
		final int oldStatus = getStatus();
		final int oldError = getErrorCode();
		int mappedErrorCode;
		int mappedStatus;

		mappedErrorCode = errorCode;

		if (mCanceledByUser) {
			// While canceling, the status is mapped and the error code cleared.
			switch (status) {
			case 1:
			case 3:
			case 5:
			case 6:
			case 7:
				mappedStatus = 5;
				break;
			default:
				mappedStatus = 4;
				break;
			}
			mappedErrorCode = JobError.NONE;
		} else {
			mappedStatus = status;
		}

		super.setStatus(mappedStatus, mappedErrorCode);
		if (mCallback != null && (mappedStatus != oldStatus || mappedErrorCode != oldError)) {
			mCallback.onStatusUpdate(mappedStatus);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 0 when printing started, -1 otherwise
	 */
	@Override
	public int startPrint(PrintCallback callback) {
		// The flag is static, so only one print job runs per process. PrintingThread clears it as
		// its last step, or this method when it refuses to start.
		if (!sWorking.compareAndSet(false, true)) {
			return -1;
		}

		// Assigning the list here is what ends addPrintPage's wait, and it happens before the
		// thread starts.
		mPrintFiles = mJob.getPrintFiles();

		// Printing starts only when the base status is 1; otherwise the flag taken above is given
		// back, so a later call can try again.
		if (getStatus() == 1) {
			mCallback = callback;
			new PrintingThread().start();
		} else {
			sWorking.set(false);
			return -1;
		}

		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 0
	 */
	@Override
	public int stopPrint() {
		// Returns at once: the printing thread sees the flags at its next poll, and the socket's
		// stop flag lets a blocked socket operation give up. updateStatus also calls this when the
		// printer reports status 6.
		mCanceled = true;
		mCanceledByUser = true;
		if (null != m_socket) {
			m_socket.setStopFlg(true);
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSupportCode() {
		return mCurrentSupportCode;
	}

	/**
	 * Thread that opens the socket and runs the print job.
	 */
	private class PrintingThread extends Thread {

		@Override
		public void run() {
			BjnpSocket socket = null;
			boolean finished = false;
			// The power controller is locked for the whole job; since every exception is caught
			// below, unlock is always reached.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Mes.i("PrintingThread() - Start");

			PowerControllerSingleton powerController = PowerControllerSingleton
					.getInstance(mContext.getApplicationContext());
			powerController.lock();

			try {

				// With doThrow false this blocks until connected or canceled.
				socket = open(mJob.getIpAddress(), false);

				// Published so that stopPrint can set the socket's stop flag.
				m_socket = socket;

				/*
				 * Do set time if the printer's PDL does not support the SetTime
				 * PDL.
				 */
				if ((!mJob.supportsSetTimeCommand())
						&& (!sendSetTime(socket))) {
					Mes.e("");
					throw new Exception();
				}

				if (mCanceled) {
					throw new Exception();
				}

				// Status 2 is reported only once the socket is open and any SetTime job has
				// finished.
				setStatus(2);

				printLooper(socket, mJob.getPrintSettings().getDuplex(),
						mJob.getIsFastMode(), mJob.getTotalPageNum());

				// A job counts as finished only if it ended with no network error and no cancel of
				// any kind. A failure with another error, such as INVALID_SETTINGS or a paper jam,
				// leaves finished false and keeps its own status.
				if (getErrorCode() != JobError.NETWORK_ERROR) {
					if (!mCanceled && !mCanceledByUser) {
						finished = true;
					} else if (mCanceledByUser) {
						setStatus(5);
					}
				}

			} catch (Exception e) {

				// A canceled job ends quietly here; any other exception becomes error (7, 6).
				if (mCanceled) {
					Mes.i("Force cancel");
				} else {
					setStatus(7, JobError.NETWORK_ERROR);
					Mes.w("PrintingThread - run() error");
				}
			} finally {
				if (null != socket) {
					// A canceled job is reset before closing, with a 500 ms pause when reset
					// reports success.
					if (mCanceled) {
						Mes.i("Reset!");
						if (socket.reset()) {
							Util.sleep(500);
						}
					}
					Mes.i("Close!");
					socket.close();
				}
			}
			powerController.unlock();

			Mes.i("PrintingThread() - End");

			// Released before the final status, so that a job started when finished is reported
			// is not refused.
			sWorking.set(false);

			// This runs after the socket is closed, so that 5 is the last status a canceled job
			// reports and 3 comes once the printer is free.
			if (mCanceledByUser) {
				setStatus(5);
			} else if (finished) {
				setStatus(3);
			}
		}
	}

	private final static int READ_TIMEOUT4ERROR = 2000;
	private final static int READ_TIMEOUT = 4000;
	private final static int TIMEOUT_WAITABIT = 1000;

	private BjnpSocket m_socket;

	/**
	 * Sends one page: it first finds the page's exact byte count, because SendData must announce
	 * the size before any data, then streams the bytes in 4 KB chunks. Any failure to open the
	 * page, or to send it, stops the whole job.
	 */
	private void printLooperBase(BjnpSocket socket, int jobId,
			PrintFile printFile) {

		int dataSize = 0;
		InputStream fin = null;
		CipherInputStream cipherin = null;

		try {
			if (printFile.getUri() == null) {

				// The blank padding page is a 100 × 100 ARGB_8888 bitmap filled with opaque white,
				// sent as raw pixels (height × row bytes, 40,000 bytes when rows carry no
				// padding).
				Bitmap bitmap = Bitmap.createBitmap(100, 100,
						Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.argb(255, 255, 255, 255));
				ByteBuffer byteBuffer = ByteBuffer
						.allocate(bitmap.getHeight() * bitmap.getRowBytes());
				bitmap.copyPixelsToBuffer(byteBuffer);
				fin = new ByteArrayInputStream(byteBuffer.array());

				// For a ByteArrayInputStream, available() is the full remaining length, so no
				// counting pass is needed here.
				dataSize = fin.available();

			} else {
				fin = mContext.getContentResolver().openInputStream(
						printFile.getUri());
				if (null == fin) {
					Mes.e("");
					throw new Exception("");
				}

				if (printFile.isEncrypted()) {
					cipherin = printFile.getCipherProvider()
							.getCipherInputStream(fin, printFile);
					if (null == cipherin) {
						Mes.e("");
						throw new Exception("");
					}

					// calculate file size
					int size = 0;
					while (true) {
						int b = cipherin.read();
						if (0 > b) {
							break;
						}
						size++;
					}
					cipherin.close();
					fin.close();

					fin = mContext.getContentResolver().openInputStream(
							printFile.getUri());
					if (null == fin) {
						Mes.e("");
						throw new Exception("");
					}
					cipherin = printFile.getCipherProvider()
							.getCipherInputStream(fin, printFile);
					if (null == cipherin) {
						Mes.e("");
						throw new Exception("");
					}

					dataSize = size;

				} else {
					// available() may give less than the whole stream, so the size is counted
					// and the stream opened again, as for an encrypted file.
					dataSize = Util.countBytes(fin);
					fin.close();

					fin = mContext.getContentResolver().openInputStream(
							printFile.getUri());
					if (null == fin) {
						Mes.e("");
						throw new Exception("");
					}
				}
			}

		} catch (Exception e) {
			Mes.e(e.toString());
			if (null != cipherin) {
				try {
					cipherin.close();
				} catch (Exception e2) {
				}
			}
			if (null != fin) {
				try {
					fin.close();
				} catch (Exception e2) {
				}
			}

			// If a page cannot be opened, this waits up to 5 s (checking cancel every 100 ms) and
			// ends the whole job as error (7, 6) unless it was canceled.
			int delay = 5000;
			for (int i = 0; delay > i; i += 100) {
				if (mCanceled) {
					break;
				}
				Util.sleep(100);
			}
			if (!mCanceled) {
				setStatus(7, JobError.NETWORK_ERROR);
			}
			mCanceled = true;
			return;
		}

		// success is set only when the source reaches its end; canceled marks a page abandoned by
		// cancel, so that it is not also reported as a network error.
		boolean success = false;
		boolean canceled = false;

		try {

			if (!sendSendData(socket, jobId, dataSize)) {
				Mes.e("");
				throw new Exception();
			}

			int MAX_SIZE = 1024 * 4;
			byte cliCommBuffer[];

			cliCommBuffer = new byte[MAX_SIZE];

			int sent;
			int read;

			// write_timeout limits how long data is written before the printer status is polled;
			// when wait_bit_timeout reports over, a Util.sleep() pause comes before reading each
			// chunk.
			Timeout write_timeout = new Timeout(READ_TIMEOUT);
			Timeout wait_bit_timeout = new Timeout(TIMEOUT_WAITABIT);

			sendloop:
			while (true) {
				if (mCanceled) {
					canceled = true;
					break;
				}

				if (wait_bit_timeout.over()) {
					Mes.i("Wait a bit!");
					Util.sleep();
				}

				if (null == cipherin) {
					read = fin.read(cliCommBuffer);
				} else {
					read = cipherin.read(cliCommBuffer);
				}

				// read returns -1 at end of stream; a return of 0 is also taken as the end.
				if (1 > read) {
					success = true;
					break;
				}

				sent = 0;
				// socket.write may send only part of the chunk, so this repeats until all read
				// bytes are sent; a negative return fails the page.
				do {// write the whole chunk
					int written = socket.write(cliCommBuffer, sent, read - sent);
					if (0 > written) {
						Mes.e("");
						throw new Exception();
					}

					sent += written;

					// After 4 s of writing, the printer's status is polled until updateStatus
					// allows writing again, which restarts the 4 s timer. If the job is canceled
					// first, the page is abandoned. Once a force stop has been reported, later
					// responses are only read, not parsed.
					if (write_timeout.over()) {
						// Poll the printer status until it allows writing again.
						boolean error_reported = false;
						boolean resumed = false;
						while (!mCanceled) {
							byte[] rec = socket.read();
							if (null == rec) {
								Mes.e("");
								Util.sleep(TIMEOUT_WAITABIT);
							} else {
								if (!error_reported) {
									String responseText = new String(rec, 0,
											rec.length, "UTF-8");
									CLSSResponseCommon response = new CLSSResponseCommon(
											responseText);

									int ret = updateStatus(jobId, response,
											responseText);
									if (UPDATE_FORCE_STOPED == ret) {
										error_reported = true;
									}
									if (UPDATE_CONTINUED == ret) {
										write_timeout
												.SetTimeout(READ_TIMEOUT);
										resumed = true;
										break;
									}
								}
								Util.sleep(500);
							}
						}
						if (!resumed) {
							canceled = true;
							break sendloop;
						}
					}

				} while (sent < read);
			}// end while

		} catch (Exception e) {
		} finally {
			try {
				// fin is never null here, because the first block returns whenever a stream cannot
				// be opened.
				fin.close();
				if (null == cipherin) {
				} else {
					cipherin.close();
				}

			} catch (IOException e) {
			}
		}

		// A failed write, a protocol error or an exception leaves success false. This is reported
		// as error (7, 6) unless the page was abandoned by cancel, and the job stops either way.
		if (!success) {
			if (!canceled) {
				setStatus(7, JobError.NETWORK_ERROR);
			}
			mCanceled = true;
		}
	}

	private static final int UPDATE_NO_ERROR = 0;

	/**
	 * Applies a status response to the job status. With jobId 0, as sendStartJob passes, only
	 * responses whose jobID parses as 0 are used; a negative jobId accepts any job. A jobID that
	 * does not parse is not rejected. Missing, unparseable and response-2 replies change nothing
	 * and return 0.
	 */
	private int updateStatus(int jobId, CLSSResponseCommon resp, String body) {
		int result = UPDATE_NO_ERROR;

		if (resp == null) {
			return result;
		}

		if (null == resp.jobID) {
			return result;
		}

		try {
			int responseJobId = Integer.valueOf(resp.jobID);
			if (responseJobId != jobId && 0 <= jobId) {
				return result;
			}
		} catch (Exception e2) {
			Mes.d("");
		}

		CLSSStatusResponsePrint status = null;

		try {
			status = new CLSSStatusResponsePrint(body, 1);
		} catch (CLSS_Exception e1) {
			Mes.e("");
		}

		if (null == status) {
			return result;
		}

		// The support code is stored even for responses that the response check below ignores.
		mCurrentSupportCode = status.support_codeID;

		int s = status.status;

		if (resp.response == 2) {
			return result;
		}

		// Printer status 6 is handled as a cancel; returning 1 ends the data loop's poll, which
		// then sees mCanceled and abandons the page.
		if (s == 6) {
			stopPrint();
			return UPDATE_CONTINUED;
		}

		// Any status other than 3, 4 or 6 means printing can proceed: status 2 is reported and
		// writing resumes.
		if (s != 3 && s != 4) {
			setStatus(2);
			return UPDATE_CONTINUED;
		}

		mStatusDetail = status.statusDetail;
		// For status 3 or 4 the detail chooses the error. Only detail 2 (paper jam) returns -1, so
		// for the other details the data loop keeps polling until the printer reports another
		// status.
		switch (mStatusDetail) {
		case 6:
			setStatus(6, JobError.BUSY);
			break;
		case 65535:
			setStatus(2);
			break;
		case 1:
			setStatus(6, JobError.CHECK_PRINTER);
			break;
		case 2:
			setStatus(7, JobError.PAPER_JAM);
			result = UPDATE_FORCE_STOPED;
			break;
		case 3:
			setStatus(6, JobError.COVER_OPEN);
			break;
		case 4:
			setStatus(6, JobError.NO_PAPER);
			break;
		default:
			setStatus(6, JobError.CHECK_PRINTER);
			break;
		}

		return result;

	}

	/**
	 * Sends StartJob until a reply with operation 8 yields the jobId, then reads one status
	 * through checkStatus. A failed write is retried after 500 ms with no limit, and status
	 * replies (operation 14) arriving first are applied. It returns 0 on cancel, force stop or any
	 * exception.
	 */
	private int sendStartJob(BjnpSocket socket, int startFlags, int hostEnvironment) {
		byte[] cmd = null;
		int jobId;
		jobId = 0;

		try {
			String cmd_string;
			CLSSStartJobParam param = new CLSSStartJobParam();

			param.setServiceType(0);
			param.setHostEnvID(hostEnvironment);
			param.setJobID(JOB_ID);
			param.setBidi("1");

			// Bit 0 of startFlags enables key misdetection and bit 1 enables forced detection.
			param.setKeyMisdetection(startFlags & 1);
			param.setForcepmdetection(startFlags & 2);
			cmd_string = mCommandGenerator.getStartJob(param);

			cmd = Util.getBytes(cmd_string);

			if (cmd == null) {

				Mes.e("");
				return jobId;
			}

			int sent = 0;
			while (true) {
				if (mCanceled) {
					throw new Exception();
				}

				// Once the command is fully written, each pass only waits 500 ms and reads the
				// next reply.
				if (sent < cmd.length) {
					int written = socket.write(cmd, sent, cmd.length - sent);
					if (0 > written) {
						Mes.e("Send Command Error");
						Util.sleep(500);
						continue;
					}
					sent += written;
				}

				Util.sleep(500);
				byte rec[] = socket.read();

				if (null == rec) {
					Mes.e("");
					Util.sleep(500);
					continue;
				}

				String strmsg = new String(rec, 0, rec.length, "UTF-8");

				CLSSResponseCommon apirsp = new CLSSResponseCommon(strmsg);
				if (apirsp.operationID == 8) {
					// A jobID that is not a number throws here, and the method returns 0.
					jobId = Integer.valueOf(apirsp.jobID);
					Mes.i("ok, StartJob : jobid = " + jobId);

					checkStatus(socket, jobId);
					break;
				} else if (apirsp.operationID == 14) {
					if (UPDATE_FORCE_STOPED == updateStatus(0, apirsp, strmsg)) {
						throw new Exception();
					}
				}
			}

		} catch (Exception e) {
			Mes.e("");
			// A cancel or force stop seen in the status check after the reply fails the job too.
			jobId = 0;
		}

		return jobId;
	}

	/**
	 * Sends the SendData header that announces the page's size and format (2 when the job's print
	 * method is 2, otherwise 3). Replies are read only while the header is partly written, and a
	 * paper-jam status aborts the header. Once the last byte is written it returns true without
	 * waiting for a reply; cancel or any exception returns false.
	 */
	private boolean sendSendData(BjnpSocket socket, int jobId, int dataSize) {
		try {
			CLSSSendDataParam para = new CLSSSendDataParam();

			para.setDataSize(dataSize);

			para.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

			if (mJob.getPrintMethod() == 2) {
				para.setFormat(2);
			} else {
				para.setFormat(3);
			}
			byte[] cmd = Util.getBytes(mCommandGenerator.getSendData(para));

			if (cmd == null) {
				throw new Exception();
			}

			int sent = 0;
			while (true) {

				if (mCanceled) {
					throw new Exception();
				}

				int written = socket.write(cmd, sent, cmd.length - sent);
				if (0 > written) {
					Mes.e("");
					Util.sleep(500);
					continue;
				}
				sent += written;

				if (sent < cmd.length) {
					Util.sleep(500);
					byte rec[] = socket.read();

					if (null == rec) {
						Mes.e("");
						Util.sleep(500);
						continue;
					}

					String strmsg = new String(rec, 0, rec.length, "UTF-8");

					CLSSResponseCommon apirsp = new CLSSResponseCommon(strmsg);
					if (apirsp.operationID == 14) {
						if (UPDATE_FORCE_STOPED == updateStatus(jobId, apirsp,
								strmsg)) {
							Mes.e("Force Stoped");
							throw new Exception();
						}
					}
				} else
					break;
			}
		} catch (Exception e) {

			Mes.e(e.toString());
			return false;
		}

		return true;

	}

	/**
	 * Returns normally only after the matching EndJob reply. In every other case it sets
	 * mCanceled, which ends the job. An exception is also reported as error (7, 6).
	 */
	private void sendEndJobLoop(BjnpSocket socket, int jobId) {
		boolean foundend = true;

		final int RESPONSE_FINISHED = 1;
		try {
			CLSSEndJobParam para;
			int sent;
			byte rec[];
			boolean error_reported = false;

			// One status is read, waiting up to 2 s, before EndJob is sent; a cancel or force stop
			// seen there throws and is reported as error (7, 6).
			checkStatus(socket, jobId);
			if (mCanceled) {
				return;
			}

			para = new CLSSEndJobParam();

			para.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

			para.setServiceType(0);
			byte[] cmd = Util.getBytes(mCommandGenerator.getEndJob(para));

			if (cmd == null) {
				throw new Exception();
			}

			sent = 0;
			while (!mCanceled) {

				int written = 0;

				written = socket.write(cmd, sent, cmd.length - sent);

				if (0 > written) {
					Util.sleep(1000);
					continue;
				}
				sent += written;

				// Replies read while the command is partly written are discarded.
				if (sent < cmd.length) {
					Util.sleep(500);

					rec = socket.read();
					if (null == rec) {
						Util.sleep(500);
					}
				} else {

					break;
				}
			}

			// Waits for operation 10 with this jobId and response 1, applying status replies
			// meanwhile. If a force stop was reported first, the matching reply leads to stopPrint
			// instead of a return, and the loop then ends because mCanceled is set.
			while (!mCanceled) {

				rec = socket.read();
				if (null == rec) {
					Mes.e("");
					Util.sleep(500);
					continue;
				}

				String strmsg = new String(rec, 0, rec.length, "UTF-8");

				CLSSResponseCommon apirsp = new CLSSResponseCommon(strmsg);
				if (apirsp.operationID == 10) {

					Mes.d("Get End Job Response");
					try {
						if (Integer.valueOf(apirsp.jobID) == jobId
								&& apirsp.response == RESPONSE_FINISHED) {
							Mes.i("ok, EndJob : jobid = " + jobId);
							if (!error_reported) {
								return;
							}
							stopPrint();
						}

					} catch (Exception e) {

					}

				} else if (apirsp.operationID == 14) {
					Mes.d("");

					if (UPDATE_FORCE_STOPED == updateStatus(jobId, apirsp,
							strmsg)) {
						Mes.d("GetStatus Response");
						error_reported = true;
					}
				}

				Util.sleep(500);
			}
		} catch (Exception e) {
			foundend = false;
		}

		if (!foundend) {
			Mes.e("error sendEndJob()");
			setStatus(7, JobError.NETWORK_ERROR);
		}

		mCanceled = true;
	}

	/*
	 * Command types for sendCommand
	 */
	private enum CMD {
		/**
		 * One value for each command that sendCommand can build.
		 */
		MODESHIFT, ENDJOB, SETTIME, SETCONFIG, SETTIME_IVEC
		// setJobConfiguration
	}

	/**
	 * Waits up to 2 s for one status reply (operation 14) and discards any other reply. It returns
	 * true when the status arrives and the last detail is not 1, and false on timeout or detail 1.
	 * It throws on cancel or on a force stop.
	 */
	private boolean checkStatus(BjnpSocket socket, int jobId) throws Exception {

		Timeout err_event = new Timeout(READ_TIMEOUT4ERROR);

		while (true) {

			if (mCanceled) {
				throw new Exception();
			}

			if (err_event.over()) {
				return false;
			}

			byte[] rec = socket.read();

			if (null == rec) {
				Util.sleep();
				continue;
			}

			String strmsg = new String(rec, 0, rec.length, "UTF-8");

			CLSSResponseCommon apirsp = new CLSSResponseCommon(strmsg);

			if (apirsp.operationID == 14) {
				if (UPDATE_FORCE_STOPED == updateStatus(jobId, apirsp, strmsg)) {
					throw new Exception();
				}

				if (mStatusDetail == 1) {
					return false;
				}

				return true;
			}

		}
	}

	/**
	 * Builds and sends one command, then reads replies until the one expected for it: operation 22
	 * for MODESHIFT, 10 with response 1 and this jobId for ENDJOB, 6 for SETCONFIG, and 24 with
	 * response 1 for SETTIME_IVEC. SETTIME takes any reply once fully written. A failed write is
	 * retried after 500 ms, and unrelated replies are skipped.
	 */
	private void sendCommand(BjnpSocket socket, CMD cmd, int jobId)
			throws CLSS_Exception {
		byte[] strbyte = null;

		boolean foundit = false;
		int sent;
		String cmdstr = null;
		CLSSResponseCommon apirsp;

		if (cmd == CMD.MODESHIFT) {

			CLSSModeShiftParam para = new CLSSModeShiftParam();
			para.setServiceType(0);
			para.setIjMode("1");
			para.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
			cmdstr = mCommandGenerator.getModeShift(para);

		} else if (cmd == CMD.ENDJOB) {

			CLSSEndJobParam para;

			para = new CLSSEndJobParam();
			para.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));
			para.setServiceType(0);
			cmdstr = mCommandGenerator.getEndJob(para);
		} else if (cmd == CMD.SETTIME) {

			Mes.d("SetTime");
			// SETTIME is the only command sent as raw BJL bytes rather than as CLSS text.
			strbyte = makeSetTime();

		} else if (cmd == CMD.SETCONFIG) {

			CLSSSetConfigurationParam para = new CLSSSetConfigurationParam();
			para.setJobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

			para.setPrintSettings(mJob.getClssPrintSettings());

			para.setServiceType(0);
			cmdstr = mCommandGenerator.getSetConfiguration(para, 1, mJob.getPrintCapabilityXml());

		} else if (cmd == CMD.SETTIME_IVEC) {

			CLSSSetJobConfigurationParam para = new CLSSSetJobConfigurationParam();

			para.setjobID(String.format(Locale.ENGLISH, "%1$08d", jobId));

			para.setDateTime(getTime());

			para.setDeviceSideGuide(0);

			para.setMediaDetec(0);

			cmdstr = mCommandGenerator.getSetJobConfiguration(para, mJob.getPrintCapabilityXml());
		} else {
			throw new CLSS_Exception();
		}

		if (null != cmdstr) {
			Mes.d(cmdstr);
			strbyte = Util.getBytes(cmdstr);
		}

		if (strbyte == null) {
			Mes.e("");
			throw new CLSS_Exception();
		}

		sent = 0;
		while (true) {
			if (mCanceled) {
				throw new CLSS_Exception();
			}

			if (sent < strbyte.length) {
				int written;
				written = socket.write(strbyte, sent, strbyte.length - sent);
				if (0 > written) {
					Util.sleep(500);
					continue;
				}
				sent += written;
			}

			Util.sleep(500);

			byte[] rec = socket.read();
			if (rec == null) {
				Util.sleep(500);
				continue;
			}

			String strmsg = null;
			try {
				strmsg = new String(rec, 0, rec.length,
						CoreSpec.DEFAULT_CHARSET);

			} catch (Exception e) {

			}

			apirsp = new CLSSResponseCommon(strmsg);
			if (cmd == CMD.MODESHIFT) {

				if (apirsp.operationID == 22) {
					foundit = true;
				} else {
					continue;
				}
			} else if (cmd == CMD.ENDJOB) {
				if (apirsp.operationID == 10) {
					if (apirsp.response == 1) {

						try {
							if (Integer.valueOf(apirsp.jobID) == jobId) {
								foundit = true;
							}
						} catch (Exception e) {

						}
					}
				} else {
					continue;
				}
			} else if (cmd == CMD.SETTIME) {
				if (sent < strbyte.length) {
					continue;
				}
				foundit = true;
			} else if (cmd == CMD.SETCONFIG) {
				if (apirsp.operationID == 6) {
					if (apirsp.response == 1) {
						try {
							if (Integer.valueOf(apirsp.jobID) == jobId) {
								foundit = true;
							}
						} catch (Exception nfe) {

						}
					} else {
						if (2 != apirsp.responseDetail) {

							Mes.e("");
						}
					}
				} else {
					continue;
				}
			} else if (cmd == CMD.SETTIME_IVEC) {
				if (apirsp.operationID == 24 && apirsp.response == 1) {
					foundit = true;
				} else {
					continue;
				}
			}

			// After the expected reply, one status is read; a cancel, timeout-free force stop or
			// other error there fails the command.
			try {
				checkStatus(socket, jobId);
			} catch (Exception e) {
				throw new CLSS_Exception();
			}

			if (cmd == CMD.SETCONFIG) {
				// A SetConfiguration rejected with detail 2 while the printer detail is 1 or 7 is
				// marked INVALID_SETTINGS, a code that printLooper's catch does not overwrite.
				if (apirsp.responseDetail == 2) {
					if (mStatusDetail == 1
							|| mStatusDetail == 7) {
						setStatus(7, JobError.INVALID_SETTINGS);
						throw new CLSS_Exception();
					}
				}
			}

			if (foundit) {
				return;
			}

			// Reached when the expected reply came but was not a success, such as an EndJob reply
			// with another jobId or a SetConfiguration with response other than 1.
			throw new CLSS_Exception();
		}

	}

	private byte[] makeSetTime() {
		// The body is two newline-ended lines, with the time as produced by getTime.
		return makeBjlCommand("ControlMode=Common\nSetTime=" + getTime() + "\n");
	}

	/**
	 * Current local time as 14 digits, year through seconds, with no separators.
	 */
	private String getTime() {
		Date date = new Date();

		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
				.format(date);
	}

	/**
	 * Wraps the command text between a fixed header and footer, giving a buffer of header length +
	 * text length + footer length. It returns null if the text cannot be converted to bytes, which
	 * sendCommand turns into a CLSS_Exception.
	 */
	private byte[] makeBjlCommand(String command) {
		byte headerCmd[] = { 27, '[', 'K', (byte) 2, (byte) 0, (byte) 0,
				(byte) 31, 'B', 'J', 'L', 'S', 'T', 'A', 'R', 'T', (byte) 10 };
		byte footerCmd[] = { 'B', 'J', 'L', 'E', 'N', 'D', (byte) 10 };
		byte[] buf = null;

		byte[] cliCommBuffer = null;
		try {

			buf = Util.getBytes(command);
			if (buf == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			return null;
		}

		cliCommBuffer = new byte[buf.length + headerCmd.length
				+ footerCmd.length];
		System.arraycopy(headerCmd, 0, cliCommBuffer, 0,
				headerCmd.length);
		System.arraycopy(buf, 0, cliCommBuffer, headerCmd.length, buf.length);
		System.arraycopy(footerCmd, 0, cliCommBuffer, headerCmd.length
				+ buf.length, footerCmd.length);

		return cliCommBuffer;
	}
}
