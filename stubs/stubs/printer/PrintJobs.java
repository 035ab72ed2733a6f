package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;

/**
 * Stand-in for the job side of a printer (the device cannot be had): how one {@link EmulatedPrinter}
 * takes print jobs, over a BJNP session, port 9100 (wire formats in {@link PrinterStandIn}) or USB
 * (bulk transfers through {@code stubs.shadows.ShadowUsbPrinterConnection}).
 *
 * <p>A connection's bytes are a stream of: 0x00 heartbeats between items; CLSS commands ending in
 * {@code </cmd>}; after a SendData, exactly its {@code dataSize} bytes of print data (one page,
 * written byte for byte to {@code job<id>-page<n>.<jpg|bmp|bin>} in the printer's folder); and the
 * BJL block of the SetTime job ({@code ESC [ K ... BJLSTART ... BJLEND\n}).
 *
 * <p>A job: StartJob gives it an id ("%08d", 101 and up) and keeps its uuid; SetJobConfiguration
 * gives its copies (jobCopies, else 1); each page is printed once it has arrived, unless the printer
 * is in an error state (paper out, cover open, jam): then the job is held, reports the error with its
 * support code, and does not end until the error is gone. EndJob ends the job once every page is
 * printed (a held job stays active). A job is dropped, its pages deleted, on CancelJob, on a BJNP
 * reset, or when its connection closes before EndJob.
 *
 * <p>Replies: over BJNP (and USB) each command's reply is queued for the session's READs; while the
 * session has a job, a READ with nothing queued gets a status report (operation 14), which is how
 * the worker sees progress and errors; EndJob's reply is queued when the job has ended. Port 9100 is
 * never answered (its job is seen in the status replies over CHMP: jobID, uuid, complete_impression;
 * the job's uuid is left out once it has ended, so a poll for it gets "no job for that token").
 */
public final class PrintJobs {

    /** One job as the printer keeps it. */
    public static final class Job {
        public enum State {
            ACTIVE, ENDING, FINISHED, CANCELED
        }

        public final int id;
        public final String uuid;
        private State mState = State.ACTIVE;
        private int mCopies = 1;
        private int mReceived;
        private int mPrinted;
        private final List<File> mPages = new ArrayList<>();
        /** BJNP sessions waiting for the EndJob reply. */
        private final List<Stream> mWaiting = new ArrayList<>();

        Job(int id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }

        String idString() {
            return String.format(Locale.ENGLISH, "%08d", id);
        }

        public synchronized State getState() {
            return mState;
        }

        public synchronized int getCopies() {
            return mCopies;
        }

        /** The pages received, in order (none once the job was dropped). */
        public synchronized List<File> getPages() {
            return new ArrayList<>(mPages);
        }

        /** Impressions printed: pages times copies. */
        public synchronized int getImpressions() {
            return mPrinted * mCopies;
        }

        @Override
        public synchronized String toString() {
            return "job " + idString() + " " + mState + " pages " + mPages.size() + " copies " + mCopies;
        }
    }

    /** One connection's stream. */
    static final class Stream {
        /** Replies go back on this connection (BJNP, CHMP); port 9100 is never answered. */
        final boolean answered;
        final ByteArrayOutputStream item = new ByteArrayOutputStream();
        final Deque<byte[]> outbox = new ArrayDeque<>();
        boolean inBjl;
        long dataRemaining;
        OutputStream page;
        File pageFile;
        byte[] pageHead = new byte[2];
        int pageHeadLength;
        Job job;

        Stream(boolean answered) {
            this.answered = answered;
        }

        synchronized byte[] poll() {
            return outbox.poll();
        }
    }

    private static final byte[] END = "</cmd>".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BJL_END = "BJLEND\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte ESC = 27;

    private final EmulatedPrinter mPrinter;
    private final File mFolder;
    private final List<Job> mJobs = new ArrayList<>();
    private int mCounter;
    /** The job the printer is on, or null. */
    private Job mCurrent;

    PrintJobs(EmulatedPrinter printer, File folder) {
        mPrinter = printer;
        mFolder = folder;
    }

    List<Job> jobs() {
        synchronized (mPrinter) {
            return new ArrayList<>(mJobs);
        }
    }

    List<File> pages() {
        synchronized (mPrinter) {
            List<File> pages = new ArrayList<>();
            for (Job j : mJobs) {
                pages.addAll(j.getPages());
            }
            return pages;
        }
    }

    /** Takes bytes of a connection; replies are queued on the stream when it is answered. */
    void feed(Stream s, byte[] data, int off, int len) throws IOException {
        synchronized (mPrinter) {
            int i = off;
            int end = off + len;
            while (i < end) {
                if (s.dataRemaining > 0) {
                    int n = (int) Math.min(s.dataRemaining, end - i);
                    writePage(s, data, i, n);
                    i += n;
                    continue;
                }
                if (s.item.size() == 0 && !s.inBjl) {
                    if (data[i] == ESC) {
                        s.inBjl = true;
                    } else if (data[i] != '<') {
                        i++; // heartbeat or filler between items
                        continue;
                    }
                }
                s.item.write(data[i++]);
                if (s.inBjl) {
                    if (endsWith(s.item, BJL_END)) {
                        s.item.reset();
                        s.inBjl = false;
                        // the SetTime block takes any reply
                        queue(s, mPrinter.status());
                    }
                } else if (endsWith(s.item, END)) {
                    String xml = new String(s.item.toByteArray(), StandardCharsets.UTF_8);
                    s.item.reset();
                    queue(s, mPrinter.answer(s, xml));
                }
            }
            advance();
        }
    }

    /** A READ (BJNP, USB): the next queued reply, a status report while the session has a job, or null. */
    byte[] read(Stream s) {
        synchronized (mPrinter) {
            advance();
            byte[] next = s.poll();
            if (next == null && s.job != null
                    && (s.job.getState() == Job.State.ACTIVE || s.job.getState() == Job.State.ENDING)) {
                next = mPrinter.status().getBytes(StandardCharsets.UTF_8);
            }
            return next;
        }
    }

    /** A reset (BJNP, USB): the session's job is dropped. */
    void reset(Stream s) {
        synchronized (mPrinter) {
            synchronized (s) {
                s.outbox.clear();
            }
            if (s.job != null && s.job.getState() != Job.State.FINISHED) {
                drop(s.job);
            }
            s.job = null;
        }
    }

    /** The connection is gone: a job it had not ended is dropped. */
    void closed(Stream s) {
        synchronized (mPrinter) {
            closePage(s);
            if (s.job != null && s.job.getState() == Job.State.ACTIVE) {
                drop(s.job);
            }
        }
    }

    /** The reply to a job command, or null when it has none. */
    String command(Stream s, int op, CLSSXml.Node request) throws IOException {
        switch (op) {
            case 7: {
                CLSSXml.Node uuid = request.child("uuid");
                Job job = new Job(100 + ++mCounter, uuid == null ? null : uuid.text.trim());
                mJobs.add(job);
                mCurrent = job;
                s.job = job;
                return EmulatedPrinter.response(8, 0, 0, 0, job.idString(), "");
            }
            case 23: {
                CLSSXml.Node copies = request.child("jobCopies");
                if (s.job != null && copies != null) {
                    synchronized (s.job) {
                        s.job.mCopies = Math.max(1, Integer.parseInt(copies.text.trim()));
                    }
                }
                return reply(s, op);
            }
            case 17: {
                CLSSXml.Node size = request.child("dataSize");
                s.dataRemaining = size == null ? 0 : Long.parseLong(size.text.trim());
                if (s.dataRemaining > 0) {
                    startPage(s);
                }
                return null;
            }
            case 9:
                if (s.job == null || s.job.getState() != Job.State.ACTIVE) {
                    return reply(s, op);
                }
                synchronized (s.job) {
                    s.job.mState = Job.State.ENDING;
                    if (s.answered) {
                        s.job.mWaiting.add(s);
                    }
                }
                // the reply goes out when the job has ended (advance)
                return null;
            case 11:
                Job canceled = byId(request.child("jobID"));
                if (canceled != null) {
                    drop(canceled);
                }
                return EmulatedPrinter.response(12, 0, 0, 0, canceled == null ? null : canceled.idString(), "");
            case 21:
                if (request.intAttr("ijoperationID", 0) == 5) {
                    return EmulatedPrinter.response(22, 0, 6, 0, jobId(s), "");
                }
                return reply(s, op);
            case 5:
                return reply(s, op);
            default:
                return EmulatedPrinter.response(op + 1, 0, 0, 2, jobId(s), "");
        }
    }

    /** The job values of a status reply: the job the printer is on. */
    String statusValues() {
        Job job = mCurrent;
        if (job == null) {
            return EmulatedPrinter.v("complete_impression", 0);
        }
        return EmulatedPrinter.v("jobID", job.idString())
                + (job.uuid != null ? EmulatedPrinter.v("uuid", job.uuid) : "")
                + EmulatedPrinter.v("complete_impression", job.getImpressions());
    }

    /** The id of the job the printer is on, for the status reply's head, or null. */
    String currentJobId() {
        return mCurrent == null ? null : mCurrent.idString();
    }

    /** Whether the printer is busy with a job. */
    boolean isPrinting() {
        return mCurrent != null;
    }

    /**
     * Prints what has arrived unless the printer is in error, and ends jobs whose EndJob came and
     * whose pages are all printed.
     */
    void advance() {
        synchronized (mPrinter) {
            if (mPrinter.isInError()) {
                return;
            }
            for (Job job : mJobs) {
                synchronized (job) {
                    job.mPrinted = job.mReceived;
                    if (job.mState == Job.State.ENDING) {
                        job.mState = Job.State.FINISHED;
                        if (mCurrent == job) {
                            mCurrent = null;
                        }
                        for (Stream s : job.mWaiting) {
                            queue(s, EmulatedPrinter.response(10, 0, 0, 0, job.idString(), ""));
                            // a status report too, for the worker's status check after the reply
                            queue(s, mPrinter.status());
                        }
                        job.mWaiting.clear();
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    private String reply(Stream s, int op) {
        return EmulatedPrinter.response(op + 1, 0, 0, 0, jobId(s), "");
    }

    private static String jobId(Stream s) {
        return s.job == null ? null : s.job.idString();
    }

    private Job byId(CLSSXml.Node id) {
        if (id == null) {
            return null;
        }
        try {
            int n = Integer.parseInt(id.text.trim());
            for (Job j : mJobs) {
                if (j.id == n) {
                    return j;
                }
            }
        } catch (NumberFormatException e) {
            // no such job
        }
        return null;
    }

    private static void queue(Stream s, String reply) {
        if (reply != null && s.answered) {
            synchronized (s) {
                s.outbox.add(reply.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void drop(Job job) {
        synchronized (job) {
            job.mState = Job.State.CANCELED;
            for (File f : job.mPages) {
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
            job.mPages.clear();
        }
        if (mCurrent == job) {
            mCurrent = null;
        }
    }

    private void startPage(Stream s) throws IOException {
        Job job = s.job;
        String name = "job" + (job == null ? "none" : job.idString()) + "-page"
                + (job == null ? 0 : job.getPages().size() + 1);
        s.pageFile = new File(mFolder, name + ".part");
        s.page = new FileOutputStream(s.pageFile);
        s.pageHeadLength = 0;
    }

    private void writePage(Stream s, byte[] data, int off, int n) throws IOException {
        s.page.write(data, off, n);
        for (int k = 0; k < n && s.pageHeadLength < s.pageHead.length; k++) {
            s.pageHead[s.pageHeadLength++] = data[off + k];
        }
        s.dataRemaining -= n;
        if (s.dataRemaining == 0) {
            closePage(s);
        }
    }

    /** Ends the page being received; a complete page joins its job under its final name. */
    private void closePage(Stream s) {
        if (s.page == null) {
            return;
        }
        EmulatedPrinter.closeQuietly(s.page);
        s.page = null;
        String name = s.pageFile.getName();
        if (s.dataRemaining > 0 || s.job == null || s.job.getState() == Job.State.CANCELED) {
            s.pageFile.delete();
            return;
        }
        File done = new File(mFolder, name.substring(0, name.length() - ".part".length()) + extension(s));
        if (!s.pageFile.renameTo(done)) {
            done = s.pageFile;
        }
        synchronized (s.job) {
            s.job.mPages.add(done);
            s.job.mReceived++;
        }
    }

    private static String extension(Stream s) {
        if (s.pageHeadLength == 2 && (s.pageHead[0] & 0xff) == 0xff && (s.pageHead[1] & 0xff) == 0xd8) {
            return ".jpg";
        }
        if (s.pageHeadLength == 2 && s.pageHead[0] == 'B' && s.pageHead[1] == 'M') {
            return ".bmp";
        }
        return ".bin";
    }

    private static boolean endsWith(ByteArrayOutputStream b, byte[] suffix) {
        if (b.size() < suffix.length) {
            return false;
        }
        byte[] a = b.toByteArray();
        for (int k = 0; k < suffix.length; k++) {
            if (a[a.length - suffix.length + k] != suffix[k]) {
                return false;
            }
        }
        return true;
    }
}
