package stubs.printer;

import org.snmp4j.PDU;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;

/**
 * Stand-in for the printers (devices that cannot be had here): one program that acts as three
 * printers on loopback, each on its own address, all answering discovery sent to one address
 * (the address setting {@code sdk.broadcast.address} of the SDK points there).
 * <ul>
 * <li>{@link Kind#CS_BJNP} (discovery address + 1): a CS printer over BJNP, UDP and TCP 8611.</li>
 * <li>{@link Kind#CS_9100} (+ 2): a CS printer found by SNMP, status over CHMP, printing over port 9100.</li>
 * <li>{@link Kind#LF} (+ 3): an LF printer found by SNMP, status over CHMP, printing over port 9100.</li>
 * </ul>
 *
 * <h2>Wire formats (written down once, here)</h2>
 * <b>BJNP</b> (as the SDK's BjnpSearch/BjnpUdp/BjnpSocket speak it): 16-byte header "BJNP", type
 * (0x01 print; replies 0x81), command, error (0 in every reply here), packet id, session id,
 * payload length (big-endian), then the payload. UDP on the discovery address:8611: NIC info (0x01)
 * gets one reply per BJNP printer (payload 16 bytes: MAC at payload 6..11, IPv4 at 12..15). UDP on
 * a printer's address:8611: device ID (0x30; payload = 2-byte length + ID text), session start
 * (0x10; the reply echoes the packet id and carries a session id), session end (0x11), NIC info.
 * TCP on a printer's address:8611: set timeout (0x14), write (0x21; reply payload = bytes taken,
 * 4 bytes), read (0x20; reply payload = the next queued CLSS reply, or nothing), reset (0x31).
 * <br><b>SNMP</b>: SNMPv1 GET, community "public", UDP 161 ({@link SnmpSearch} holds the OIDs): a
 * GET to the discovery address is answered by each SNMP printer from its own address:161.
 * <br><b>CHMP</b>: TCP to the printer's address, port {@link ChmpWire#PORT}; each message is a
 * 4-byte big-endian length and that many bytes (one CLSS command or reply).
 * <br><b>Port 9100</b>: raw TCP; CLSS commands and print data one after the other (the data of a
 * SendData follows it); nothing is answered on it: the job's id and end show in the GetStatus
 * replies on CHMP (jobID and uuid of the running job).
 * <br><b>CLSS</b>: the one XML dialect of the SDK's {@code CLSSXml} (see its class comment): the
 * stand-in reads commands with it and writes replies in it ({@link EmulatedPrinter} has the
 * capability and configuration of each printer).
 *
 * <h2>Use</h2>
 * In-process: {@code PrinterStandIn s = PrinterStandIn.start("127.0.0.1", pageFolder);} (or
 * {@code startOnFreeAddress(pageFolder)} and {@code s.getDiscoveryAddress()})
 * {@code s.printer(Kind.LF).setState(State.PAPER_OUT); ... s.stop();}. Command line:
 * {@code PrinterStandIn [discoveryAddress [pageFolder]]}, then lines on standard input:
 * {@code state <cs|cs9100|lf> <idle|printing|paper_out|cover_open|jam>}, {@code power <printer> on},
 * {@code list} (printers, their jobs and page files), {@code quit}.
 */
public final class PrinterStandIn {

    /** The printers this program acts as. */
    public enum Kind {
        CS_BJNP("cs"), CS_9100("cs9100"), LF("lf");

        public final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    /** Printer states the stand-in can be set to. */
    public enum State {
        IDLE, PRINTING, PAPER_OUT, COVER_OPEN, JAM
    }

    static final int BJNP_PORT = 8611;

    private final String mDiscoveryAddress;
    private final List<EmulatedPrinter> mPrinters = new ArrayList<>();
    private final List<java.io.Closeable> mSockets = new ArrayList<>();
    private volatile boolean mStopped;

    private PrinterStandIn(String discoveryAddress) {
        mDiscoveryAddress = discoveryAddress;
    }

    /**
     * Starts the three printers on the addresses after {@code discoveryAddress} (a 127.x.y.z with
     * z &lt;= 250) and the discovery responders on it.
     *
     * @param pageFolder where received pages are written (one folder per printer in it)
     */
    public static PrinterStandIn start(String discoveryAddress, File pageFolder) throws IOException {
        byte[] base = InetAddress.getByName(discoveryAddress).getAddress();
        if ((base[0] & 0xff) != 127 || (base[3] & 0xff) > 250) {
            throw new IllegalArgumentException("loopback address up to .250 needed: " + discoveryAddress);
        }
        PrinterStandIn standIn = new PrinterStandIn(discoveryAddress);
        try {
            int i = 1;
            for (Kind kind : Kind.values()) {
                byte[] a = base.clone();
                a[3] = (byte) ((base[3] & 0xff) + i);
                File folder = new File(pageFolder, kind.id);
                Files.createDirectories(folder.toPath());
                EmulatedPrinter p = new EmulatedPrinter(kind, InetAddress.getByAddress(a).getHostAddress(), i, folder);
                standIn.mPrinters.add(p);
                p.start();
                i++;
            }
            standIn.startDiscovery();
        } catch (IOException | RuntimeException e) {
            standIn.stop();
            throw e;
        }
        return standIn;
    }

    /**
     * Starts on a discovery address 127.0.X.1 not in use (X random), for tests that run beside
     * others on the same machine.
     */
    public static PrinterStandIn startOnFreeAddress(File pageFolder) throws IOException {
        java.util.Random random = new java.util.Random();
        for (int attempt = 0; ; attempt++) {
            try {
                return start("127.0." + (10 + random.nextInt(240)) + ".1", pageFolder);
            } catch (java.net.BindException e) {
                if (attempt >= 20) {
                    throw e;
                }
            }
        }
    }

    public String getDiscoveryAddress() {
        return mDiscoveryAddress;
    }

    public EmulatedPrinter printer(Kind kind) {
        for (EmulatedPrinter p : mPrinters) {
            if (p.kind == kind) {
                return p;
            }
        }
        throw new IllegalArgumentException(kind.toString());
    }

    public List<EmulatedPrinter> printers() {
        return new ArrayList<>(mPrinters);
    }

    /** Closes every socket of the stand-in. */
    public void stop() {
        mStopped = true;
        for (EmulatedPrinter p : mPrinters) {
            p.stop();
        }
        synchronized (mSockets) {
            for (java.io.Closeable c : mSockets) {
                EmulatedPrinter.closeQuietly(c);
            }
            mSockets.clear();
        }
    }

    private void startDiscovery() throws SocketException {
        final DatagramSocket bjnp = new DatagramSocket(new InetSocketAddress(mDiscoveryAddress, BJNP_PORT));
        final DatagramSocket snmp = new DatagramSocket(new InetSocketAddress(mDiscoveryAddress, SnmpSearch.PORT));
        synchronized (mSockets) {
            mSockets.add(bjnp);
            mSockets.add(snmp);
        }
        EmulatedPrinter.daemon("bjnp-discovery", new Runnable() {
            @Override
            public void run() {
                serveBjnpDiscovery(bjnp);
            }
        });
        EmulatedPrinter.daemon("snmp-discovery", new Runnable() {
            @Override
            public void run() {
                serveSnmpDiscovery(snmp);
            }
        });
    }

    private void serveBjnpDiscovery(DatagramSocket sock) {
        byte[] buf = new byte[2048];
        while (!mStopped) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(packet);
                byte[] header = Bjnp.header(packet.getData(), packet.getLength());
                if (header == null || header[4] != 0x01 || header[5] != Bjnp.CMD_NIC_INFO) {
                    continue;
                }
                for (EmulatedPrinter p : mPrinters) {
                    if (p.usesBjnp() && p.isOn()) {
                        byte[] reply = p.nicInfoReply(header);
                        sock.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (mStopped) {
                    return;
                }
            }
        }
    }

    private void serveSnmpDiscovery(DatagramSocket sock) {
        byte[] buf = new byte[4096];
        while (!mStopped) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(packet);
                PDU request = SnmpSearch.decodeMessage(packet.getData(), packet.getLength());
                if (request == null || request.getType() != PDU.GET) {
                    continue;
                }
                for (EmulatedPrinter p : mPrinters) {
                    if (!p.usesBjnp() && p.isOn()) {
                        p.answerSnmp(request, packet.getSocketAddress());
                    }
                }
            } catch (IOException e) {
                if (mStopped) {
                    return;
                }
            }
        }
    }

    /** The answer to an SNMP GET: the variables asked for that the printer has. */
    static PDU snmpResponse(PDU request, String macAddress, String deviceId) {
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        for (VariableBinding vb : request.getVariableBindings()) {
            if (vb.getOid().equals(SnmpSearch.OID_MAC_ADDRESS)) {
                response.add(new VariableBinding(vb.getOid(), new OctetString(EmulatedPrinter.macBytes(macAddress))));
            } else if (vb.getOid().equals(SnmpSearch.OID_DEVICE_ID)) {
                response.add(new VariableBinding(vb.getOid(), new OctetString(deviceId.getBytes(StandardCharsets.US_ASCII))));
            } else {
                response.add(new VariableBinding(vb.getOid(), org.snmp4j.smi.Null.noSuchObject));
            }
        }
        return response;
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        File folder = new File(args.length > 1 ? args[1] : "target/printed-pages");
        PrinterStandIn standIn = start(address, folder);
        System.out.println("printer stand-in: discovery on " + address + ", pages in " + folder.getAbsolutePath());
        for (EmulatedPrinter p : standIn.mPrinters) {
            System.out.println("  " + p);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("quit")) {
                    break;
                } else if (w[0].equals("list")) {
                    for (EmulatedPrinter p : standIn.mPrinters) {
                        System.out.println("  " + p);
                        for (PrintJobs.Job job : p.jobs()) {
                            System.out.println("    " + job + " " + job.getPages());
                        }
                    }
                } else if (w[0].equals("state") && w.length == 3) {
                    standIn.byId(w[1]).setState(State.valueOf(w[2].toUpperCase()));
                    System.out.println("ok");
                } else if (w[0].equals("power") && w.length == 3 && w[2].equals("on")) {
                    standIn.byId(w[1]).powerOn();
                    System.out.println("ok");
                } else if (!w[0].isEmpty()) {
                    System.out.println("? state <cs|cs9100|lf> <idle|printing|paper_out|cover_open|jam> | power <printer> on | list | quit");
                }
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        standIn.stop();
    }

    private EmulatedPrinter byId(String id) {
        for (EmulatedPrinter p : mPrinters) {
            if (p.kind.id.equals(id)) {
                return p;
            }
        }
        throw new IllegalArgumentException("no printer " + id);
    }
}
