/*
 * Runs the printer classes against emulated printers on the local network. A search finds them by
 * MAC address; tests then re-resolve an address, fetch capabilities, read status over BJNP and
 * CHMP, power a printer off, and save, select and delete printers in PrinterManager and
 * IjLfPrinterManager. Socket tests also drive BjnpSocket and ChmpSocket directly, two of them
 * against hand-made UDP and TCP endpoints. Network calls go through offMain to one worker thread
 * with a 30-second limit. Search results, fetched printers and factory registration live in static
 * fields, made once and shared by every test in whatever order JUnit runs them.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.search.FoundPrinters;
import jp.co.fenrovex.bsd.ad.sdk.core.util.IvecToJson;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterManager;
import stubs.printer.EmulatedPrinter;
import stubs.printer.PrinterStandIn;
import stubs.printer.PrinterStandIn.Kind;
import stubs.printer.PrinterStandIn.State;

/**
 * The printers as the program joins them: found by IjSearch, then re-resolved, fetched, asked
 * for status, switched off, kept in PrinterManager — against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IjPrinterTest {

    /**
     * Started once for the class and stopped in stopPrinters; its printers keep their state across
     * tests until setUp resets it.
     */
    private static PrinterStandIn standIn;
    /**
     * A single thread, so offMain calls run one at a time in the order they are submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Printers found by one search, by MAC address. */
    private static final Map<String, IjPrinter> found = new HashMap<>();
    /** Printers after fetchCapabilities, by kind. */
    private static final Map<Kind, IjPrinter> fetched = new HashMap<>();
    /**
     * Keeps the two factories from being registered again before each test.
     */
    private static boolean factoriesAdded;

    @BeforeClass
    public static void startPrinters() throws Exception {
        standIn = PrinterStandIn.startOnFreeAddress(Files.createTempDirectory("pages").toFile());
        // Points the broadcast address the program reads at the emulated printers' discovery
        // address, so searches are sent there; stopPrinters clears it again.
        System.setProperty(Util.PROPERTY_BROADCAST_ADDRESS, standIn.getDiscoveryAddress());
    }

    @AfterClass
    public static void stopPrinters() {
        if (standIn != null) {
            standIn.stop();
        }
        // shutdownNow also interrupts a call still running on the worker.
        worker.shutdownNow();
        System.clearProperty(Util.PROPERTY_BROADCAST_ADDRESS);
    }

    @Before
    public void setUp() throws Exception {
        for (EmulatedPrinter p : standIn.printers()) {
            // Undoes what earlier tests changed: status tests set error states, and powerOff
            // switches a printer off.
            p.setState(State.IDLE);
            p.powerOn();
        }
        if (!factoriesAdded) {
            IjPrinterFactory.addIjPrinterFactory(IjCsPrinterFactory.getInstance());
            IjPrinterFactory.addIjPrinterFactory(IjLfPrinterFactory.getInstance());
            factoriesAdded = true;
        }
        if (found.isEmpty()) {
            // The search runs only before the first test; later tests reuse its IjPrinter objects,
            // including any changes earlier tests made to them.
            found.putAll(FoundPrinters.byMac(RuntimeEnvironment.getApplication()));
        }
    }

    private static IjPrinter found(Kind kind) {
        // Looks the printer up by the MAC address of the emulated printer of that kind; a kind the
        // search missed fails with its name.
        IjPrinter p = found.get(standIn.printer(kind).macAddress);
        assertNotNull(kind + " not found", p);
        return p;
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        // Waits at most 30 seconds; a timeout throws TimeoutException, and an exception or failed
        // assertion inside the call comes back wrapped in ExecutionException.
        return worker.submit(call).get(30, TimeUnit.SECONDS);
    }

    /** fetchCapabilities, then the program's copy through the factories (once per kind). */
    private static IjPrinter fetched(final Kind kind) throws Exception {
        // Fetches each kind only once; later calls return the cached copy, so changes one test
        // makes to it, such as applied default settings, are seen by the others.
        if (!fetched.containsKey(kind)) {
            final IjPrinter p = found(kind);
            assertEquals(0, (int) offMain(new Callable<Integer>() {
                @Override
                public Integer call() {
                    // Any result other than 0 fails the first test that asks for this kind.
                    return p.fetchCapabilities();
                }
            }));
            // The cached printer is the factory's copy, which tests cast to IjCsPrinter or
            // IjLfPrinter, not the object the search returned.
            fetched.put(kind, IjPrinterFactory.createIjPrinter(p));
        }
        return fetched.get(kind);
    }

    @Test
    public void updateIpAddressFindsPrinterByMac() throws Exception {
        for (Kind kind : new Kind[]{Kind.CS_BJNP, Kind.LF}) {
            final IjPrinter p = found(kind);
            final String ip = p.getIpAddress();
            // An address that is not the printer's, so only a lookup by MAC address can bring back
            // the right one.
            p.setIpAddress("127.0.0.253");

            int result = offMain(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return p.updateIpAddress(null);
                }
            });

            assertEquals(kind.toString(), 0, result);
            // The address is back to the one the search found.
            assertEquals(ip, p.getIpAddress());
        }
    }

    @Test
    public void fetchCapabilitiesOfCsPrinter() throws Exception {
        IjPrinter printer = fetched(Kind.CS_BJNP);

        assertTrue(printer instanceof IjCsPrinter);
        IjCsPrinter cs = (IjCsPrinter) printer;
        // Values as the emulated printer reports them: argument 1 gives 4, 5 and 7, and argument 0
        // gives 0, 1 and 2.
        assertEquals(Arrays.asList(4, 5, 7), cs.getAvailablePrintSettings(1));
        assertEquals(Arrays.asList(0, 1, 2), cs.getAvailablePrintSettings(0));
        List<CLSSPaperSizeInfo> sizes = cs.getAvailablePrintSizeDetails();
        assertEquals(3, sizes.size());
        assertEquals(4, sizes.get(0).papersizeID);
        // The four margin values of the first paper size, in the order marginBorder stores them.
        assertArrayEquals(new int[]{300, 340, 700, 340}, sizes.get(0).marginBorder);
        JSONObject json = new JSONObject(IvecToJson.getAvailableSettingsList(cs, 0));
        assertEquals(3, json.getJSONArray("papersize").length());
        // The JSON's paper sizes are the three values listed for argument 1, the third being 7.
        assertEquals(7, json.getJSONArray("papersize").getInt(2));
    }

    @Test
    public void fetchCapabilitiesOfLfPrinter() throws Exception {
        IjPrinter printer = fetched(Kind.LF);

        assertTrue(printer instanceof IjLfPrinter);
        IjLfPrinter lf = (IjLfPrinter) printer;
        // Three input bins; index 2 is the last, with id 39, value 3, borderless margins 300, 0,
        // 0, 0 and custom widths from 10160 to 61000.
        assertEquals(3, lf.getCapInputBinLength());
        assertEquals(39, lf.getCapInputBinId(2));
        assertEquals(3, lf.getCapInputBin(2));
        assertArrayEquals(new int[]{300, 0, 0, 0}, lf.getCapInputBinMarginBorderless(2));
        assertArrayEquals(new long[]{10160, 61000}, lf.getCapPaperSizeCustomWidth(2));
        // The list for argument 6 ends with 39, the id of bin 2.
        assertEquals(Arrays.asList(37, 38, 39), lf.getAvailablePrintSettings(6));
        assertTrue(lf.hasHdd());
        JSONObject json = new JSONObject(IvecToJson.getAvailableSettingsList(lf, 1));
        // The LF JSON lists all three input bins.
        assertEquals(3, json.getJSONArray("inputbin").length());
    }

    private static PrinterStatus status(final IjPrinter p) throws Exception {
        // getStatus queries the device, so it runs on the worker like the other network calls.
        return offMain(new Callable<PrinterStatus>() {
            @Override
            public PrinterStatus call() {
                return p.getStatus();
            }
        });
    }

    @Test
    public void getStatusReportsIdleAndErrorsWithSupportCode() throws Exception {
        IjPrinter p = found(Kind.CS_BJNP);
        EmulatedPrinter device = standIn.printer(Kind.CS_BJNP);

        // setUp has left every emulated printer IDLE, so this first read also shows that the reset
        // worked.
        assertEquals(PrinterStatus.IDLE, status(p).getStatus());

        // The state change shows on the next query; the same IjPrinter object is asked again, with
        // no new search.
        device.setState(State.PAPER_OUT);
        PrinterStatus paperOut = status(p);
        assertEquals(PrinterStatus.SUSPENDED, paperOut.getStatus());
        assertEquals(2, paperOut.getError());
        assertEquals("1000", paperOut.getSupportCode());

        device.setState(State.COVER_OPEN);
        PrinterStatus coverOpen = status(p);
        assertEquals(PrinterStatus.SUSPENDED, coverOpen.getStatus());
        assertEquals(4, coverOpen.getError());
        assertEquals("1200", coverOpen.getSupportCode());
    }

    @Test
    public void getStatusOverChmp() throws Exception {
        // Unlike paper out and an open cover, a jam is reported as ERROR rather than SUSPENDED.
        standIn.printer(Kind.CS_9100).setState(State.JAM);

        PrinterStatus jam = status(found(Kind.CS_9100));

        assertEquals(PrinterStatus.ERROR, jam.getStatus());
        assertEquals(3, jam.getError());
        assertEquals("1300", jam.getSupportCode());
    }

    @Test
    public void lfStatusAndPaperWidthOverChmp() throws Exception {
        // Uses the fetched copy, whose capabilities include input bin index 2, which is read
        // below.
        final IjLfPrinter lf = (IjLfPrinter) fetched(Kind.LF);
        standIn.printer(Kind.LF).setState(State.PAPER_OUT);

        PrinterStatus paperOut = status(lf);

        assertEquals(PrinterStatus.SUSPENDED, paperOut.getStatus());
        assertEquals(2, paperOut.getError());
        assertEquals("1000", paperOut.getSupportCode());
        // The paper width is read from the device, so this call also runs on the worker.
        assertEquals(43200L, (long) offMain(new Callable<Long>() {
            @Override
            public Long call() {
                return lf.getPaperSizeWidth(2);
            }
        }));
    }

    @Test
    public void powerOff() throws Exception {
        final IjPrinter p = found(Kind.CS_BJNP);

        int result = offMain(new Callable<Integer>() {
            @Override
            public Integer call() {
                // shutdown returns 0 here; the emulated printer then stays off until the next
                // setUp powers it on.
                return p.shutdown();
            }
        });

        assertEquals(0, result);
        assertFalse(standIn.printer(Kind.CS_BJNP).isOn());
    }

    @Test
    public void printerManagerKeepsPrintersAndTheirCapabilities() throws Exception {
        PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication());
        IjPrinter cs = fetched(Kind.CS_BJNP);
        IjPrinter lf = fetched(Kind.LF);

        manager.savePrinter(cs);
        manager.savePrinter(lf);
        // The selection is checked by MAC address rather than by object identity.
        manager.setSelectedPrinter(lf);

        assertEquals(2, manager.getNumAllPrinters());
        assertEquals(lf.getMacAddress(), manager.getSelectedPrinter().getMacAddress());
        // Read back, the printers still carry the capabilities fetched earlier: the CS list, sizes
        // and margins, and the LF bin id and HDD flag.
        IjCsPrinter csBack = (IjCsPrinter) manager.getPrinter(cs.getMacAddress());
        assertEquals(Arrays.asList(4, 5, 7), csBack.getAvailablePrintSettings(1));
        assertEquals(3, csBack.getAvailablePrintSizeDetails().size());
        assertArrayEquals(new int[]{300, 340, 700, 340}, csBack.getAvailablePrintSizeDetails().get(0).marginBorder);
        IjLfPrinter lfBack = (IjLfPrinter) manager.getPrinter(lf.getMacAddress());
        assertEquals(39, lfBack.getCapInputBinId(2));
        assertTrue(lfBack.hasHdd());

        // Deleting one printer leaves only the other in the list.
        manager.deletePrinter(cs);
        assertEquals(1, manager.getAllPrinters().size());
        assertEquals(lf.getMacAddress(), manager.getAllPrinters().get(0).getMacAddress());
    }

    @Test
    public void deletingTheSelectedPrinterAfterARestartClearsTheSelection() throws Exception {
        PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication());
        IjPrinter cs = fetched(Kind.CS_BJNP);
        manager.savePrinter(cs);
        manager.setSelectedPrinter(cs);
        // as in a new process: the selection is only in the preferences
        ReflectionHelpers.setStaticField(PrinterManager.class, "sSelectedPrinter", null);

        // With the cached selection gone, deleteing has to find the selection in the preferences
        // and clear it there.
        manager.deletePrinter(cs);

        assertNull(manager.getSelectedPrinter());
    }

    @Test
    public void fetcherUsesTheCommandBuilderItIsGiven() throws Exception {
        final List<Integer> asked = new java.util.ArrayList<>();
        // An anonymous subclass records each service number the fetcher asks the builder for and
        // still returns the real command.
        final PrintAndDeviceCapabilitiesFetcher fetcher = new PrintAndDeviceCapabilitiesFetcher(0, 0,
                new CLSSMakeCommand() {
                    @Override
                    public String getGetCapability(int service) throws CLSS_Exception {
                        asked.add(service);
                        return super.getGetCapability(service);
                    }
                });
        final String ip = found(Kind.CS_BJNP).getIpAddress();

        int result = offMain(new Callable<Integer>() {
            @Override
            public Integer call() {
                // A failed assertEquals inside the worker call surfaces as an ExecutionException
                // from offMain.
                assertEquals(0, fetcher.openSocket(RuntimeEnvironment.getApplication(), ip));
                try {
                    return fetcher.fetchCapability(1);
                } finally {
                    // The socket is closed even when fetchCapability throws.
                    fetcher.closeSocket();
                }
            }
        });

        assertEquals(0, result);
        // Exactly one request, for service 0, was built through the given builder, although
        // fetchCapability was called with 1.
        assertEquals(Arrays.asList(0), asked);
    }

    @Test
    public void chmpSocketWritesTheSliceAskedFor() throws Exception {
        byte[] command = Util.getBytes(new CLSSMakeCommand().getGetCapability(0));
        // Three extra leading bytes, so the write has to start at offset 3 to send exactly the
        // command.
        byte[] padded = new byte[command.length + 3];
        System.arraycopy(command, 0, padded, 3, command.length);
        ChmpSocket socket = new ChmpSocket(ChmpSocket.TYPE_CONTROL);
        assertEquals(0, socket.open(standIn.printer(Kind.LF).address));
        try {
            // The return value is the number of bytes written: the command's length, not the
            // padded array's.
            assertEquals(command.length, socket.write(padded, 3, command.length));

            byte[] reply = socket.read();

            assertNotNull(reply);
            // The reply is parsed as a text response; operationID and serviceType show a
            // well-formed answer to the request for service 0.
            CLSSResponseCommon response = new CLSSResponseCommon(new String(reply, StandardCharsets.UTF_8));
            assertEquals(2, response.operationID);
            assertEquals(0, response.serviceType);
        } finally {
            socket.close();
        }
    }

    /** A BJNP reply to the request in the packet: the same header with the reply type, the error and session 1. */
    private static DatagramPacket bjnpReply(DatagramPacket request, int error) {
        // Arrays.copyOf keeps the first 16 bytes, the header, and pads with zeros if the request
        // was shorter.
        byte[] reply = Arrays.copyOf(request.getData(), 16);
        // Sets the top bit of byte 4 and keeps its other bits, turning the request type into the
        // reply type.
        reply[4] |= (byte) 0x80;
        // The error goes into bytes 6 and 7, high byte first: 0x8502 gives 0x85 and 0x02.
        reply[6] = (byte) (error >> 8);
        reply[7] = (byte) error;
        // Bytes 10 and 11 hold session 1, and the last four header bytes are cleared.
        reply[10] = 0;
        reply[11] = 1;
        Arrays.fill(reply, 12, 16, (byte) 0);
        return new DatagramPacket(reply, reply.length, request.getSocketAddress());
    }

    @Test
    public void bjnpSocketGivesUpWhenTheDeviceStopsAnswering() throws Exception {
        // The device starts sessions over UDP and takes the TCP connection, then answers nothing
        // on it: open's set-timeout request waits for a reply that does not come.
        final ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // UDP shares the TCP listener's port number, so open's session requests and its connection
        // reach the same endpoint. The listener never calls accept, but with a backlog of 1 the
        // connection still completes in the queue, so open connects and gets no answer.
        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", tcp.getLocalPort()));
        final BjnpSocket socket = new BjnpSocket();
        ExecutorService device = Executors.newFixedThreadPool(2);
        try {
            device.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Answers every UDP request with error 0 until udp is closed in the finally
                    // block, which ends the blocked receive with an exception.
                    while (true) {
                        DatagramPacket request = new DatagramPacket(new byte[2048], 2048);
                        udp.receive(request);
                        udp.send(bjnpReply(request, 0));
                    }
                }
            });
            Future<Integer> opened = device.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return socket.open("127.0.0.1", tcp.getLocalPort());
                }
            });

            // open still returns 0 within 30 seconds, although the reply to its set-timeout
            // request never comes.
            assertEquals(0, (int) opened.get(30, TimeUnit.SECONDS));
            socket.close();
        } finally {
            socket.setStopFlg(true);
            // shutdownNow alone does not end a blocked DatagramSocket.receive; closing udp right
            // after does.
            device.shutdownNow();
            udp.close();
            tcp.close();
        }
    }

    @Test
    public void scannerBjnpSocketOpensOnTheScannerPort() throws Exception {
        // An address of this test's own, so the fixed scanner port is free beside other tests.
        String address = standIn.getDiscoveryAddress().replaceAll("\\.1$", ".250");
        // A trailing .1 becomes .250; an address not ending in .1 is used unchanged.
        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, BjnpSocket.BJNP_PORT_SCANNER));
        // receive gives up after 5 seconds with SocketTimeoutException instead of hanging if open
        // sends nothing.
        udp.setSoTimeout(5000);
        final BjnpSocket scanner = new BjnpSocket(BjnpSocket.TYPE_SCAN);
        ExecutorService opener = Executors.newSingleThreadExecutor();
        try {
            final String ip = address;
            Future<Integer> opened = opener.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return scanner.open(ip);
                }
            });
            DatagramPacket request = new DatagramPacket(new byte[2048], 2048);

            udp.receive(request);

            // Only bytes 4 and 5 of the first request's header are checked.
            assertEquals(0x02, request.getData()[4]);
            assertEquals(0x10, request.getData()[5]);
            // busy: the session is not started, so open ends there
            udp.send(bjnpReply(request, 0x8502));
            // The busy error makes open fail with -1 within 10 seconds.
            assertEquals(-1, (int) opened.get(10, TimeUnit.SECONDS));
        } finally {
            opener.shutdownNow();
            // Closing udp frees the fixed scanner port for other tests.
            udp.close();
        }
    }

    @Test
    public void lfPrinterManagerKeepsFunctionSettingsTemporarily() throws Exception {
        // A fresh factory copy, so setting its copies leaves the cached LF printer that other
        // tests use untouched.
        IjLfPrinter lf = (IjLfPrinter) IjPrinterFactory.createIjPrinter(fetched(Kind.LF));
        lf.getImgPrintSettings().setCopies(3);
        IjLfPrinterManager manager = new IjLfPrinterManager(RuntimeEnvironment.getApplication());

        manager.saveFunctionSettingsTemporarily(lf);

        // The printer read back with true carries the copies value of 3 set before the save.
        assertEquals(3, manager.getSelectedPrinter(true).getImgPrintSettings().getCopies());
    }

    @Test
    public void csDefaultsComeFromConfigurationAndOnlyOfferedValuesArePrintable() throws Exception {
        IjCsPrinter cs = (IjCsPrinter) fetched(Kind.CS_BJNP);

        // This changes the settings of the cached CS printer, which later tests in the run share.
        assertEquals(0, cs.applyDefaultImgPrintSettings());
        CsPrintSettings settings = cs.getImgPrintSettings();
        assertEquals(4, settings.getSize());
        assertEquals(2, settings.getBorder());
        assertEquals(65535, settings.getPaperGap());
        assertEquals(1, settings.getCopies());
        assertTrue(cs.isPrintableSettings(settings));

        // Only offered values are printable: size 6 fails where the default 4 passed, and 65535
        // passes.
        settings.setSize(6);
        assertFalse(cs.isPrintableSettings(settings));
        settings.setSize(65535);
        assertTrue(cs.isPrintableSettings(settings));
        // Zero copies make the settings unprintable.
        settings.setCopies(0);
        assertFalse(cs.isPrintableSettings(settings));
    }
}
