package stubs.printer;

import com.android.org.kxml2.io.KXmlParser;

import org.snmp4j.PDU;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;

/**
 * Stand-in for one printer (see {@link PrinterStandIn} for the wire formats): its state, its
 * capability and configuration, its CLSS answers, and the servers of its protocols.
 *
 * <p>Jobs are taken by {@link PrintJobs} (its class comment tells how).
 */
public final class EmulatedPrinter {

    public final PrinterStandIn.Kind kind;
    public final String address;
    public final String macAddress;
    public final String deviceId;
    public final String modelName;

    private volatile PrinterStandIn.State mState = PrinterStandIn.State.IDLE;
    private volatile boolean mOn = true;
    private volatile boolean mStopped;
    private int mSessionId;
    private final PrintJobs mJobs;
    /** The job stream of the USB connection (a printer attached by USB through ShadowUsbPrinterConnection). */
    private final PrintJobs.Stream mUsb = new PrintJobs.Stream(true);
    private final List<Closeable> mSockets = new ArrayList<>();
    private DatagramSocket mSnmpSocket;

    EmulatedPrinter(PrinterStandIn.Kind kind, String address, int index, File folder) {
        this.kind = kind;
        this.address = address;
        // The address is built from the index with a fixed 02 first octet, so index 5 gives
        // 02:00:00:00:00:05. A real printer reports the hardware address it was made with.
        this.macAddress = String.format(Locale.ENGLISH, "02:00:00:00:00:%02X", index);
        this.mJobs = new PrintJobs(this, folder);
        switch (kind) {
            case CS_BJNP:
                modelName = "Stand-in CS100";
                deviceId = "MFG:" + maker() + ";CMD:BJRaster3,IVEC,IVECPLI;MDL:" + modelName
                        + ";CLS:PRINTER;DES:" + modelName + ";PDR:5;PSE:SCS100001;";
                break;
            case CS_9100:
                modelName = "Stand-in CS200";
                deviceId = "MFG:" + maker() + ";CMD:BJRaster3,IVEC,CHMP;MDL:" + modelName
                        + ";CLS:PRINTER;DES:" + modelName + ";PDR:6;PSE:SCS200002;";
                break;
            default:
                modelName = "Stand-in LF300";
                deviceId = "MFG:" + maker() + ";CMD:IVEC,CHMP;MDL:" + modelName
                        + ";CLS:PRINTER;DES:" + modelName + ";PDR:7;PSE:SLF300003;";
                break;
        }
    }

    /** The maker name the SDK's searches require in MFG (taken from the plugin's package name). */
    private static String maker() {
        String pkg = canon.sdk.rendering.SDKCustomLog.class.getPackage().getName().split("\\.")[0];
        return Character.toUpperCase(pkg.charAt(0)) + pkg.substring(1);
    }

    // ---------------------------------------------------------------- API for tests

    public void setState(PrinterStandIn.State state) {
        mState = state;
    }

    public PrinterStandIn.State getState() {
        return mState;
    }

    /** False after a PowerOff command, until {@link #powerOn()}: the printer then answers nothing new. */
    public boolean isOn() {
        return mOn;
    }

    public void powerOn() {
        mOn = true;
    }

    /** The page files of the jobs taken so far, in order (a dropped job's pages are gone). */
    public List<File> pages() {
        return mJobs.pages();
    }

    /** The jobs taken so far, in order. */
    public List<PrintJobs.Job> jobs() {
        return mJobs.jobs();
    }

    /** USB bulk OUT: commands and print data. */
    public void usbWrite(byte[] data, int off, int len) throws IOException {
        mJobs.feed(mUsb, data, off, len);
    }

    /** USB bulk IN: the next reply, else the status (a USB printer always answers a read). */
    public byte[] usbRead() {
        byte[] reply = mJobs.read(mUsb);
        return reply != null ? reply : status().getBytes(StandardCharsets.UTF_8);
    }

    /** USB soft reset: the job of the USB connection is dropped. */
    public void usbReset() {
        mJobs.reset(mUsb);
    }

    /** Paper out, cover open or jam: jobs are held. */
    boolean isInError() {
        PrinterStandIn.State state = mState;
        return state == PrinterStandIn.State.PAPER_OUT || state == PrinterStandIn.State.COVER_OPEN
                || state == PrinterStandIn.State.JAM;
    }

    @Override
    public String toString() {
        return kind.id + " " + modelName + " at " + address + " mac " + macAddress + " (" + mState + (mOn ? "" : ", off") + ")";
    }

    boolean usesBjnp() {
        return kind == PrinterStandIn.Kind.CS_BJNP;
    }

    // ---------------------------------------------------------------- servers

    void start() throws IOException {
        if (usesBjnp()) {
            final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, PrinterStandIn.BJNP_PORT));
            add(udp);
            daemon(kind.id + "-bjnp-udp", new Runnable() {
                @Override
                public void run() {
                    serveBjnpUdp(udp);
                }
            });
            final ServerSocket tcp = server(PrinterStandIn.BJNP_PORT);
            accept(tcp, new Handler() {
                @Override
                public void handle(Socket s) throws IOException {
                    serveBjnpTcp(s);
                }
            });
        } else {
            mSnmpSocket = new DatagramSocket(new InetSocketAddress(address, SnmpSearch.PORT));
            add(mSnmpSocket);
            daemon(kind.id + "-snmp", new Runnable() {
                @Override
                public void run() {
                    serveSnmp();
                }
            });
            accept(server(ChmpWire.PORT), new Handler() {
                @Override
                public void handle(Socket s) throws IOException {
                    serveChmp(s);
                }
            });
            accept(server(9100), new Handler() {
                @Override
                public void handle(Socket s) throws IOException {
                    servePort9100(s);
                }
            });
        }
    }

    void stop() {
        mStopped = true;
        synchronized (mSockets) {
            for (Closeable c : mSockets) {
                closeQuietly(c);
            }
            mSockets.clear();
        }
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private ServerSocket server(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(address, port));
        add(ss);
        return ss;
    }

    private void accept(final ServerSocket ss, final Handler handler) {
        daemon(kind.id + "-accept-" + ss.getLocalPort(), new Runnable() {
            @Override
            public void run() {
                while (!mStopped) {
                    final Socket s;
                    try {
                        s = ss.accept();
                    } catch (IOException e) {
                        return;
                    }
                    if (!mOn) {
                        closeQuietly(s);
                        continue;
                    }
                    add(s);
                    daemon(kind.id + "-conn-" + ss.getLocalPort(), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                s.setTcpNoDelay(true);
                                handler.handle(s);
                            } catch (IOException ignore) {
                                // connection ended
                            } finally {
                                closeQuietly(s);
                            }
                        }
                    });
                }
            }
        });
    }

    private void add(Closeable c) {
        synchronized (mSockets) {
            mSockets.add(c);
        }
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, "stand-in " + name);
        t.setDaemon(true);
        t.start();
    }

    static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignore) {
            // closing anyway
        }
    }

    static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    // ---------------------------------------------------------------- BJNP

    byte[] nicInfoReply(byte[] request) throws IOException {
        byte[] payload = new byte[16];
        System.arraycopy(macBytes(macAddress), 0, payload, 6, 6);
        System.arraycopy(java.net.InetAddress.getByName(address).getAddress(), 0, payload, 12, 4);
        return Bjnp.reply(request, payload);
    }

    private void serveBjnpUdp(DatagramSocket sock) {
        byte[] buf = new byte[2048];
        while (!mStopped) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(packet);
                byte[] h = Bjnp.header(packet.getData(), packet.getLength());
                if (h == null || !mOn) {
                    continue;
                }
                byte[] reply;
                switch (h[5]) {
                    case Bjnp.CMD_NIC_INFO:
                        reply = nicInfoReply(h);
                        break;
                    case Bjnp.CMD_DEVICE_ID: {
                        byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
                        byte[] payload = new byte[id.length + 2];
                        payload[0] = (byte) (payload.length >> 8);
                        payload[1] = (byte) payload.length;
                        System.arraycopy(id, 0, payload, 2, id.length);
                        reply = Bjnp.reply(h, payload);
                        break;
                    }
                    case Bjnp.CMD_SESSION_START:
                        reply = Bjnp.reply(h, nextSession(), null);
                        break;
                    default:
                        reply = Bjnp.reply(h, null);
                        break;
                }
                sock.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (mStopped) {
                    return;
                }
            }
        }
    }

    private synchronized int nextSession() {
        mSessionId = (mSessionId % 0xfffe) + 1;
        return mSessionId;
    }

    private void serveBjnpTcp(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        PrintJobs.Stream session = new PrintJobs.Stream(true);
        try {
            serveBjnpTcp(in, out, session);
        } finally {
            mJobs.closed(session);
        }
    }

    private void serveBjnpTcp(DataInputStream in, OutputStream out, PrintJobs.Stream session) throws IOException {
        byte[] h = new byte[Bjnp.HEADER];
        while (!mStopped) {
            in.readFully(h);
            if (Bjnp.header(h, h.length) == null) {
                return;
            }
            byte[] payload = new byte[Bjnp.payloadLength(h)];
            in.readFully(payload);
            byte[] reply;
            switch (h[5]) {
                case Bjnp.CMD_WRITE:
                    mJobs.feed(session, payload, 0, payload.length);
                    reply = Bjnp.reply(h, new byte[]{(byte) (payload.length >> 24), (byte) (payload.length >> 16),
                            (byte) (payload.length >> 8), (byte) payload.length});
                    break;
                case Bjnp.CMD_READ:
                    reply = Bjnp.reply(h, mJobs.read(session));
                    break;
                case Bjnp.CMD_RESET:
                    mJobs.reset(session);
                    reply = Bjnp.reply(h, null);
                    break;
                default:
                    reply = Bjnp.reply(h, null);
                    break;
            }
            out.write(reply);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- SNMP, CHMP, port 9100

    private void serveSnmp() {
        byte[] buf = new byte[4096];
        while (!mStopped) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mSnmpSocket.receive(packet);
                PDU request = SnmpSearch.decodeMessage(packet.getData(), packet.getLength());
                if (request != null && request.getType() == PDU.GET && mOn) {
                    answerSnmp(request, packet.getSocketAddress());
                }
            } catch (IOException e) {
                if (mStopped) {
                    return;
                }
            }
        }
    }

    /** Answers an SNMP GET from this printer's own address. */
    void answerSnmp(PDU request, SocketAddress to) throws IOException {
        byte[] data = SnmpSearch.encodeMessage(PrinterStandIn.snmpResponse(request, macAddress, deviceId));
        mSnmpSocket.send(new DatagramPacket(data, data.length, to));
    }

    private void serveChmp(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        PrintJobs.Stream session = new PrintJobs.Stream(true);
        while (!mStopped) {
            byte[] message = ChmpWire.readMessage(in);
            if (message == null) {
                return;
            }
            mJobs.feed(session, message, 0, message.length);
            byte[] reply;
            while ((reply = session.poll()) != null) {
                ChmpWire.writeMessage(out, reply, reply.length);
            }
        }
    }

    /** Commands and data in; nothing goes back (the job is seen in the status replies over CHMP). */
    private void servePort9100(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        PrintJobs.Stream session = new PrintJobs.Stream(false);
        byte[] buf = new byte[8192];
        int n;
        try {
            while (!mStopped && (n = in.read(buf)) >= 0) {
                mJobs.feed(session, buf, 0, n);
            }
        } finally {
            mJobs.closed(session);
        }
    }

    // ---------------------------------------------------------------- CLSS

    /** The reply to one CLSS command, or null when it has none (SendData). */
    String answer(PrintJobs.Stream session, String xml) throws IOException {
        CLSSXml.Node request;
        try {
            request = CLSSXml.body(CLSSXml.parse(xml, new KXmlParser()), "request");
        } catch (CLSS_Exception e) {
            return response(0, 0, 0, 2, null, "");
        }
        int op = request.intAttr("operationID", -1);
        int service = request.intAttr("serviceType", 0);
        switch (op) {
            case 1:
                if (service == 0) {
                    return response(2, 0, 0, 0, null, capabilityPrint());
                } else if (service == 1) {
                    return response(2, 1, 0, 0, null, capabilityDevice());
                } else if (service == 10) {
                    return response(2, 10, 0, 0, null, "<ikkyu>0</ikkyu><ikkyuSky>0</ikkyuSky>");
                }
                return response(2, service, 0, 2, null, "");
            case 3:
                if (service == 0) {
                    return response(4, 0, 0, 0, null, configurationPrint());
                } else if (service == 1) {
                    return response(4, 1, 0, 0, null,
                            "<pli_agreement>1</pli_agreement><webservice_agreement>0</webservice_agreement>"
                                    + "<questionnaire_state>0</questionnaire_state>");
                }
                return response(4, service, 0, 2, null, "");
            case 13:
                return status();
            case 15:
                // PowerOff here only clears a flag. Sockets stay bound, and connections already
                // open, such as this CHMP or a BJNP TCP session, are still served. Only new TCP
                // connections are closed at accept, and UDP requests go unanswered. A printer that
                // really powers off drops every connection.
                mOn = false;
                return response(16, 0, 0, 0, null, "");
            default:
                return mJobs.command(session, op, request);
        }
    }

    static String response(int op, int service, int ijop, int detail, String jobId, String values) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><cmd><response operationID=\"" + op + "\" serviceType=\"" + service
                + "\" response=\"" + (detail == 0 ? 1 : 2) + "\" responseDetail=\"" + detail + "\""
                + (ijop != 0 ? " ijoperationID=\"" + ijop + "\"" : "")
                + (jobId != null ? " jobID=\"" + jobId + "\"" : "") + ">" + values + "</response></cmd>";
    }

    // ---------------------------------------------------------------- what the printer answers

    static String v(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String items(String name, long... values) {
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        for (long x : values) {
            sb.append("<item>").append(x).append("</item>");
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String strings(String name, String... values) {
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        for (String x : values) {
            sb.append("<item>").append(x).append("</item>");
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String size(int id, int width, int length, long... bins) {
        return "<item>" + v("papersizeID", id)
                + v("borderprintWidth", width - 680) + v("borderprintLength", length - 1000)
                + v("borderlessprintWidth", width) + v("borderlessprintLength", length)
                + v("duplexprintWidth", width - 680) + v("duplexprintLength", length - 1200)
                + items("marginBorder", 300, 340, 700, 340) + items("marginBorderless", 0, 0, 0, 0)
                + items("marginDuplex", 500, 340, 700, 340) + items("availableinputbin", bins) + "</item>";
    }

    private static String bin(int id, int number, int borderless) {
        return "<item>" + v("inputbinid", id) + v("inputbin", number)
                + items("margin_border", 500, 500, 500, 500) + items("margin_borderless", borderless, 0, 0, 0)
                + items("papersize_custom_width", 10160, 61000)
                + items("papersize_custom_height_recommended", 20320, 1800000) + "</item>";
    }

    /** Print capability: a CS section (type 1) for the CS printers, an LF section (type 2) for the LF printer. */
    String capabilityPrint() {
        if (kind == PrinterStandIn.Kind.LF) {
            return "<section type=\"2\">"
                    + items("availableSizeSettings", 4, 23, 61438) + items("availableMediaSettings", 27, 28)
                    + items("availableColorSettings", 1, 2) + items("availableBorderSettings", 1, 2)
                    + items("availableQualitySettings", 1, 2) + items("availableInputBinSettings", 37, 38, 39)
                    + items("availablePrintPurposeSettings", 1, 2) + items("availablePrintColorModeIntentSettings", 2, 5)
                    + items("availablePaperOrientSettings", 1, 2) + items("availableRollfitSettings", 1, 2)
                    + items("availablePaperSaveSettings", 1, 2) + items("availableGrayscaleThroughModeSettings", 1, 2)
                    + items("availableRotateSettings", 1, 2) + items("availableFitPageSettings", 1, 2)
                    + items("availableRenderingResolutionSettings", 1, 2)
                    + v("host_environment", 1) + items("host_application", 1) + v("support_datetime", 1)
                    + v("nextpage", 1) + v("device_side_guide", 0) + v("dvd_print_preparation", 0)
                    + v("media_detection", 0) + v("isDiscLabelPrint", 0)
                    + "<sizeinfo>" + size(4, 21000, 29700, 1, 2, 3) + size(23, 42000, 59400, 2, 3)
                    + size(61438, 61000, 0, 2, 3) + "</sizeinfo>"
                    + "<mediainfo><item>" + v("mediatypeID", 27) + "</item><item>" + v("mediatypeID", 28) + "</item></mediainfo>"
                    + "<inputbininfo>" + bin(37, 1, 0) + bin(38, 2, 300) + bin(39, 3, 300) + "</inputbininfo>"
                    + "<setJobCapabilityInfo>" + items("jobcopies", 99) + "</setJobCapabilityInfo>"
                    + "<mediamap><item>" + v("mediatypeID", 27) + items("papersizeID", 4, 23, 61438) + "</item></mediamap>"
                    + "</section>";
        }
        return "<section type=\"1\">"
                + items("availableSizeSettings", 4, 5, 7) + items("availableMediaSettings", 0, 1, 2)
                + items("availableColorSettings", 1, 2) + items("availableBorderSettings", 1, 2)
                + items("availableDuplexSettings", 1, 2) + items("availableQualitySettings", 1, 2, 3)
                + items("availableInputBinSettings", 1, 2) + items("availablePrintColorModeIntentSettings", 2, 5)
                + items("marginWideRecommendPapertype", 1)
                + v("host_environment", 1) + items("host_application", 1, 2) + v("support_datetime", 1)
                + v("nextpage", 1) + v("device_side_guide", 0) + v("dvd_print_preparation", 0)
                + v("media_detection", 1) + v("isDiscLabelPrint", 0)
                + "<sizeinfo>" + size(4, 21000, 29700, 1, 2) + size(5, 21590, 27940, 1, 2) + size(7, 10160, 15240, 1)
                + "</sizeinfo>"
                + "<mediainfo><item>" + v("mediatypeID", 0) + "</item><item>" + v("mediatypeID", 1)
                + "</item><item>" + v("mediatypeID", 2) + "</item></mediainfo>"
                + "<inputbininfo>" + bin(1, 1, 300) + bin(2, 2, 300) + "</inputbininfo>"
                + "<setJobCapabilityInfo>" + items("jobcopies", 99) + "</setJobCapabilityInfo>"
                + "<mediamap><item>" + v("mediatypeID", 0) + items("papersizeID", 4, 5) + "</item><item>"
                + v("mediatypeID", 1) + items("papersizeID", 4, 7) + "</item></mediamap>"
                + "</section>";
    }

    String capabilityDevice() {
        String serial = deviceId.replaceAll(".*PSE:([^;]*);.*", "$1");
        return v("pdrID", deviceId.replaceAll(".*PDR:([^;]*);.*", "$1")) + v("hriID", "1")
                + v("product_serialnumber", serial)
                + v("flg_bininfo_settable", 1) + v("flg_web_manual", 1) + v("flg_remote_certificationguide", 0)
                + v("flg_remote_ui", 1) + v("flg_network_settings", 1) + v("flg_wireless_connect_button", 0)
                + v("flg_showable_webview", 1) + v("flg_password_skip_wifi", 0) + v("password_skip_wifi_type", 0)
                + v("flg_communication_bar", 0) + v("flg_blemode_autolaunch_directmode", 0)
                + v("flg_hdd", kind == PrinterStandIn.Kind.LF ? 1 : 0)
                + strings("remoteui_link", "http://" + address + "/") + strings("remoteui_link_typea", "http://" + address + "/a")
                + strings("remoteui_link_typeb", "http://" + address + "/b")
                + v("pli_agreementID", "1") + items("services", kind == PrinterStandIn.Kind.CS_BJNP ? new long[]{10} : new long[0]);
    }

    String configurationPrint() {
        if (kind == PrinterStandIn.Kind.LF) {
            return "<section type=\"2\">" + v("papersize", 4) + v("mediatype", 27) + v("borderlessprint", 1)
                    + v("colormode", 1) + v("inputbin", 39) + "</section>";
        }
        return "<section type=\"1\">" + v("papersize", 4) + v("mediatype", 0) + v("borderlessprint", 2)
                + v("colormode", 1) + v("duplexprint", 1) + v("printquality", 2) + v("inputbin", 1) + "</section>";
    }

    /** Status reply (operation 14) from the printer's state. */
    synchronized String status() {
        mJobs.advance();
        int status;
        int detail = 0;
        String supportCode = "";
        switch (mState) {
            case PRINTING:
                status = 2;
                break;
            case IDLE:
                status = mJobs.isPrinting() ? 2 : 1;
                break;
            case PAPER_OUT:
                status = 4;
                detail = 4;
                supportCode = "1000";
                break;
            case COVER_OPEN:
                status = 4;
                detail = 3;
                supportCode = "1200";
                break;
            case JAM:
                status = 4;
                detail = 2;
                supportCode = "1300";
                break;
            default:
                status = 1;
                break;
        }
        // The ink model, level and status items, as well as the bin widths, are fixed values that
        // never change however much is printed. A real printer reports the levels it measures.
        return response(14, 0, 0, 0, mJobs.currentJobId(), v("status", status) + v("statusDetail", detail)
                + v("support_codeID", supportCode) + mJobs.statusValues()
                + items("bininfo_number", 1, 2, 3) + items("bininfo_current_papersize_width", 61000, 43200, 43200)
                + v("listNum", 0)
                + strings("inkinfo_model", "BK", "C") + strings("inkinfo_color", "black", "cyan")
                + items("inkinfo_inkstatus", 0, 0) + items("inkinfo_level", 80, 60) + items("inkinfo_order", 1, 2));
    }
}
