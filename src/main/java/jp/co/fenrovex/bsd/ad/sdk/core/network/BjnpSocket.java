/*
 * Carries print or scan data to a device over BJNP as this code frames it: each message starts
 * with a 16-byte header holding a packet id in bytes 8-9, a session number in bytes 10-11 and a
 * payload length in bytes 12-15, all big-endian. open first gets a session number through a UDP
 * handshake, then connects TCP to the same port and sends a device timeout. write, read, reset and
 * getTimeout then trade request and reply packets on that stream through the shared sendbuf_ and
 * bjnp_read. close shuts the stream and, unless told to wait, ends the session over UDP.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/***********************************************************************
 *
 *      BjnpSocket
 *
 ***********************************************************************/
public class BjnpSocket implements IjSocket {

	// ************************************
	//  public CONST
	// ************************************

	/** PORT番号 */
	public static final int PORT_BJNP_BASE = 8611;
	/**
	 * Port used by open(String) for TYPE_PRINT; both the UDP session handshake and the TCP stream
	 * go to it.
	 */
	public static final int BJNP_PORT_PRINTER = 8611;
	/**
	 * Port for TYPE_SCAN, set by the type constructor and chosen by open(String).
	 */
	public static final int BJNP_PORT_SCANNER = 8612;

	/** TYPE Printer */
	public static final int TYPE_PRINT = 1;

	/** TYPE Scanner */
	public static final int TYPE_SCAN = 2;

	// ************************************
	//  private CONST
	// ************************************

	/** UDPタイムアウト 1秒 */
	private static final int TIMEOUT_NETWORK_UDP = 1000;
	/** プリント時のタイムアウト(TCPタイムアウト) 1秒 */
	private static final int TIMEOUT_NETWORK_TCP_FOR_PRINTER = 1000;
	/** スキャン時のTCPタイムアウト 40秒 */
	private static final int TIMEOUT_NETWORK_TCP_FOR_MULTI = 40000;
	/** BJNP 接続タイムアウト 3秒 */
	private static final int TIMEOUT_CONNECT = 3000;
	/** BJNP プリント タイムアウト */
	private static final int TIMEOUT_BJNP_PRINT = 80;
	/** BJNP スキャン タイムアウト */
	private static final int TIMEOUT_BJNP_SCAN = 30;

	/** ワークバッファーサイズ */
	private static final int WORK_BUFFER = 24768;

	/**
	 * Name field placed in the first 64-byte slot after the 24-byte start header; each character
	 * takes two bytes with a zero high byte.
	 */
	private static final byte[] SESSION_COMPUTER = {0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' '};
	/**
	 * Copied into the second 64-byte slot of the session start packet, at offset 88 (24 + 64).
	 */
	private static final byte[] SESSION_USER = {0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' ', 0x00, 'u', 0x00, 's', 0x00, 'e', 0x00, 'r'};
	/**
	 * Third slot, at offset 152 (24 + 128), used only for TYPE_PRINT sessions; SESSION_SCANNER
	 * takes its place for TYPE_SCAN.
	 */
	private static final byte[] SESSION_DOCUMENT = {0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' ', 0x00, 'd', 0x00, 'o', 0x00, 'c', 0x00, 'u', 0x00, 'm', 0x00, 'e', 0x00, 'n', 0x00, 't'};
	/**
	 * Third-slot value for TYPE_SCAN; its trailing zero pair is copied along with it.
	 */
	private static final byte[] SESSION_SCANNER = {0x00, 'a', 0x00, 'n', 0x00, 'd', 0x00, 'r', 0x00, 'o', 0x00, 'i', 0x00, 'd', 0x00, ' ', 0x00, 's', 0x00, 'c', 0x00, 'a', 0x00, 'n', 0x00, 'n', 0x00, 'e', 0x00, 'r', 0x00, 0x00};

	/**
	 * Session start header, 24 bytes: bytes 14-15 (0x0188 = 392) give the payload length, which is
	 * the 408-byte datagram minus its 16-byte header. Bytes 16-23 stay zero unless a refused
	 * attempt left retrycount and timestamp to echo.
	 */
	private static final byte[] PACKET_SESSION_START_BASE = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, (byte) 0x88, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * 16-byte session end request with no payload; session_end fills in the id and session and
	 * sets bytes 4-5 per type.
	 */
	private static final byte[] PACKET_SESSION_END_BASE = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x01, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Write request header; bytes 12-15 receive the chunk length and the chunk itself follows at
	 * offset 16 in sendbuf_.
	 */
	private static final byte[] PACKET_WRITE_BASE = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x01, 0x21, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Expected start of a write reply for TYPE_PRINT: the type byte is the request's 0x01 with the
	 * top bit set (0x81), and the command byte is unchanged.
	 */
	private static final byte[] PACKET_WRITE_PRINT_CHECK = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x81, 0x21, 0x00, 0x00};
	/**
	 * Same prefix for TYPE_SCAN write replies, with 0x82 in place of the request's 0x02.
	 */
	private static final byte[] PACKET_WRITE_MULTI_CHECK = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x82, 0x21, 0x00, 0x00};
	/**
	 * Read request, sent header-only; the device answers with the data as the reply's payload.
	 */
	private static final byte[] PACKET_READ_BASE = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x01, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * bjnp_read looks for these four bytes to locate the start of a reply header.
	 */
	private static final byte[] PACKET_BJNP_HEADER = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P'};
	/**
	 * Reply prefix that read() requires from TYPE_PRINT devices.
	 */
	private static final byte[] PACKET_READ_PRINT_CHECK = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x81, 0x20, 0x00, 0x00};
	/**
	 * Reply prefix that read() requires from TYPE_SCAN devices.
	 */
	private static final byte[] PACKET_READ_MULTI_CHECK = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x82, 0x20, 0x00, 0x00};
	/**
	 * Reset request; reset() sends it with this fixed type byte 0x01, whatever the socket's type.
	 */
	private static final byte[] PACKET_RESET = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x01, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte[] PACKET_RESET_CHECK = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x81, 0x31, 0x00, 0x00};
	/**
	 * Set-timeout request for TYPE_SCAN: bytes 12-15 announce a 4-byte payload, and bytes 16-19
	 * are overwritten with the value passed to setTimeout.
	 */
	private static final byte[] PACKET_SET_TIMEOUT_MULTI = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x02, 0x14, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x1e};
	/**
	 * Same request for TYPE_PRINT, also 20 bytes long, which setTimeout relies on when it sends
	 * PACKET_SET_TIMEOUT_MULTI.length bytes for either type.
	 */
	private static final byte[] PACKET_SET_TIMEOUT_PRINT = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x01, 0x14, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x1e};
	private static final byte[] PACKET_SET_TIMEOUT_CHECK_MULTI = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x82, 0x14, 0x00, 0x00};
	private static final byte[] PACKET_SET_TIMEOUT_CHECK_PRINT = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x81, 0x14, 0x00, 0x00};
	/**
	 * Get-timeout request, defined only for TYPE_SCAN; the reply carries the value in bytes 16-19.
	 */
	private static final byte[] PACKET_GET_TIMEOUT_MULTI = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', 0x02, 0x13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte[] PACKET_GET_TIMEOUT_CHECK_MULTI = {(byte) 'B', (byte) 'J', (byte) 'N', (byte) 'P', (byte) 0x82, 0x13, 0x00, 0x00};

	/**
	 * Last packet id issued; get_packet_id increments before returning, so the first id sent is 2.
	 */
	private int private_packet_id_ = 1;
	/**
	 * UDP reply buffer reused by session_start and session_end; both read the status, echoed id
	 * and session from fixed offsets in it.
	 */
	private byte udp_recvbuf_[];
	/**
	 * Single outgoing buffer shared by every request builder; each method overwrites the header it
	 * needs, so only one request can be built at a time.
	 */
	private byte sendbuf_[];
	/**
	 * TCP stream to the device; while it is non-null, open refuses to run again until close clears
	 * it.
	 */
	private Socket socket_ = null;
	private DataInputStream s_dis_ = null;
	private DataOutputStream s_dos_ = null;
	/**
	 * Session number from the UDP handshake; 0 means no session, since session_start returns 0 on
	 * every failure.
	 */
	private int session_ = 0;
	private String ip_addr_ = null;
	private int ip_port_ = 0;
	/**
	 * Checked by bjnp_read on each pass; while true, a pending reply read gives up and returns
	 * null.
	 */
	private boolean m_stopFlg = false;
	/**
	 * Count of refused session start attempts in a row; when non-zero, it and timestamp go into
	 * bytes 16-23 of the next start packet, and a granted session clears both.
	 */
	private long retrycount = 0;
	/**
	 * Four-byte value copied from bytes 16-19 of the last refusing reply.
	 */
	private long timestamp = 0;
	/**
	 * TYPE_PRINT or TYPE_SCAN; fixed at construction and selects type bytes, reply checks, port
	 * and TCP read timeout.
	 */
	private final int type;


	// ************************************
	//  Constructor
	// ************************************

	public BjnpSocket(){
		// type is final, so it is assigned here; init_bjnpsock leaves ip_port_ at the printer
		// port.
		this.type = TYPE_PRINT;
		init_bjnpsock();
	}


	public BjnpSocket(int type){
		// init_bjnpsock must run first, since it resets ip_port_ to PORT_BJNP_BASE and would undo
		// the scanner port set below.
		init_bjnpsock();
		if(type == TYPE_SCAN){
			this.type = TYPE_SCAN;
			ip_port_ = BJNP_PORT_SCANNER;
		}
		else{
			// Any value other than TYPE_SCAN, including 0, gives a printer socket.
			this.type = TYPE_PRINT;
		}
	}


	// ************************************
	//  private Method
	// ************************************

	void init_bjnpsock(){
		// Both buffers are 24768 bytes, enough for a 16-byte header plus the 4096-byte write chunk
		// limit, and for the 408-byte session start datagram.
		udp_recvbuf_ = new byte[WORK_BUFFER];
		sendbuf_ = new byte[WORK_BUFFER];

		socket_ = null;
		s_dis_ = null;
		s_dos_ = null;
		session_ = 0;
		ip_addr_ = null;
		ip_port_ = PORT_BJNP_BASE;
	}


	/**
	 * Returns ids in 1..65535 so they fit header bytes 8-9; e.g. after 65535 the increment gives
	 * 65536, which wraps back to 1.
	 */
	private int get_packet_id(){
		private_packet_id_++;
		if(1 > private_packet_id_ || 65535 < private_packet_id_){
			private_packet_id_ = 1;
		}
		return private_packet_id_;
	}


	/**
	 * Returns the session number from the device's reply, or 0 on a send failure, no reply, an id
	 * mismatch or a non-zero status, so 0 is never a usable session.
	 */
	private int session_start(String ipaddr,int port){
		DatagramSocket s_dgs_ = null;
		int result = 0;
		int session = 0;
		boolean isok = true;
		System.arraycopy(PACKET_SESSION_START_BASE, 0, sendbuf_, 0, PACKET_SESSION_START_BASE.length);
		int packetid = get_packet_id();
		// Packet id big-endian in bytes 8-9: id 300 (0x012C) gives 0x01 then 0x2C.
		sendbuf_[8] = (byte) ((packetid & 0xff00) >>> 8);
		sendbuf_[9] = (byte) (packetid & 0xff);

		if(type == TYPE_SCAN){
			sendbuf_[4] = 0x02;
			sendbuf_[5] = 0x10;
			System.arraycopy(SESSION_COMPUTER, 0, sendbuf_, PACKET_SESSION_START_BASE.length, SESSION_COMPUTER.length);
			System.arraycopy(SESSION_USER, 0, sendbuf_, PACKET_SESSION_START_BASE.length + 64, SESSION_USER.length);
			System.arraycopy(SESSION_SCANNER, 0, sendbuf_, PACKET_SESSION_START_BASE.length + 64 + 64, SESSION_SCANNER.length);
		} else {
			sendbuf_[4] = 0x01;
			sendbuf_[5] = 0x10;
			System.arraycopy(SESSION_COMPUTER, 0, sendbuf_, PACKET_SESSION_START_BASE.length, SESSION_COMPUTER.length);
			System.arraycopy(SESSION_USER, 0, sendbuf_, PACKET_SESSION_START_BASE.length + 64, SESSION_USER.length);
			System.arraycopy(SESSION_DOCUMENT, 0, sendbuf_, PACKET_SESSION_START_BASE.length + 64 + 64, SESSION_DOCUMENT.length);
		}

		// After a refusal, the retry count and the device's timestamp are echoed back most
		// significant byte first; e.g. retrycount 1 becomes 00 00 00 01 in bytes 16-19.
		if (retrycount > 0) {
			sendbuf_[16] = (byte) ((retrycount & 0xFF000000L)>>>24);
			sendbuf_[17] = (byte) ((retrycount & 0xFF0000L)>>>16);
			sendbuf_[18] = (byte) ((retrycount & 0xFF00L)>>>8);
			sendbuf_[19] = (byte) (retrycount & 0xFFL);
			sendbuf_[20] = (byte) ((timestamp & 0xFF000000L)>>>24);
			sendbuf_[21] = (byte) ((timestamp & 0xFF0000L)>>>16);
			sendbuf_[22] = (byte) ((timestamp & 0xFF00L)>>>8);
			sendbuf_[23] = (byte) (timestamp & 0xFFL);
		}
		try{
			s_dgs_ = new DatagramSocket();
			s_dgs_.setSoTimeout(TIMEOUT_NETWORK_UDP);
			// The datagram is always 408 bytes of sendbuf_, matching the 392-byte payload length
			// set in the header.
			s_dgs_.send(new DatagramPacket(sendbuf_, 408, InetAddress.getByName(ipaddr), port));
		}
		catch (IOException e){
			Mes.e(e.toString());
			result = 0;
			if(s_dgs_ != null){
				s_dgs_.close();
			}
			return result;
		}
		Util.sleep();
		DatagramPacket d_p = new DatagramPacket(udp_recvbuf_, udp_recvbuf_.length);
		// Up to 10 receive attempts, each bounded by the 1-second socket timeout with a
		// Util.sleep() between tries; isok ends false only if all ten fail.
		for(int i=0;i < 10;i++){
			try{
				s_dgs_.receive(d_p);
				isok = true;
				break;
			}
			catch (IOException e){
				Mes.e(e.toString());
				isok = false;
			}
			Util.sleep();
		}
		s_dgs_.close();
		if(false == isok){
			Mes.e("");
			return 0;
		}
		// Bytes 6-7 of the reply hold a status; zero means the session was granted.
		int cmd = Util.b2u(udp_recvbuf_[6]) * 256 + Util.b2u(udp_recvbuf_[7]);
		// A reply whose bytes 8-9 do not echo this request's id is rejected and leaves retrycount
		// untouched.
		if ((Util.b2u(udp_recvbuf_[8]) * 256 + Util.b2u(udp_recvbuf_[9])) != packetid){
			Mes.e("");
			result = 0;
			return result;
		}
		if (cmd == 0){
			// Session number from bytes 10-11; e.g. 0x00, 0x05 gives 5.
			session = Util.b2u(udp_recvbuf_[10]) * 256 + Util.b2u(udp_recvbuf_[11]);
			result = session;
			retrycount = 0;
			timestamp = 0;
			return result;
		} else{
			// A refusal counts one more retry and stores bytes 16-19 of the reply for the next
			// start packet; statuses 0x8501, 0x8502 and any other non-zero value all return 0.
			retrycount = retrycount + 1;
			timestamp = Util.b2u(udp_recvbuf_[16]) * 0x1000000L + Util.b2u(udp_recvbuf_[17]) * 0x10000L + Util.b2u(udp_recvbuf_[18]) * 0x100L + Util.b2u(udp_recvbuf_[19]);
			if(0x8502 == cmd){
				Mes.e("");
				result = 0;
			}
			else if(0x8501 == cmd){
				Mes.e("");
				result = 0;
			}
			else{
				Mes.e("" + cmd);
				result = 0;
			}
			return result;
		}

	}


	/**
	 * Returns false only when sending fails or no reply arrives in ten tries; a mismatched id or
	 * an error status is at most logged and still returns true.
	 */
	private boolean session_end(String ipaddr,int port,int session){
		DatagramSocket s_dgs_ = null;
		boolean result = true;
		boolean isok = true;
		System.arraycopy(PACKET_SESSION_END_BASE, 0, sendbuf_, 0, PACKET_SESSION_END_BASE.length);
		int packetid = get_packet_id();
		sendbuf_[8] = (byte) ((packetid & 0xff00) >>> 8);
		sendbuf_[9] = (byte) (packetid & 0xff);
		// The session being ended goes in bytes 10-11, the same place every TCP request carries
		// it.
		sendbuf_[10] = (byte) ((session & 0xff00) >>> 8);
		sendbuf_[11] = (byte) (session & 0xff);

		if(type == TYPE_SCAN){
			sendbuf_[4] = 0x02;
			sendbuf_[5] = 0x11;
		} else {
			sendbuf_[4] = 0x01;
			sendbuf_[5] = 0x11;
		}
		try{
			s_dgs_ = new DatagramSocket();
			s_dgs_.setSoTimeout(TIMEOUT_NETWORK_UDP);
			s_dgs_.send(new DatagramPacket(sendbuf_, PACKET_SESSION_END_BASE.length, InetAddress.getByName(ipaddr), port));
		}
		catch (IOException e){
			result = false;
			if(s_dgs_ != null){
				s_dgs_.close();
			}
			return result;
		}
		Util.sleep();
		DatagramPacket d_p = new DatagramPacket(udp_recvbuf_, udp_recvbuf_.length);
		for(int i=0;i < 10;i++){
			try{
				s_dgs_.receive(d_p);
				isok = true;
				break;
			}
			catch (IOException e){
				Mes.e(e.toString());
				isok = false;
			}
			Util.sleep();
		}
		s_dgs_.close();
		if(false == isok){
			Mes.e("");
			return false;
		}
		int cmd = Util.b2u(udp_recvbuf_[6]) * 256 + Util.b2u(udp_recvbuf_[7]);
		// The status is inspected only when the reply echoes this request's id.
		if ((Util.b2u(udp_recvbuf_[8]) * 256 + Util.b2u(udp_recvbuf_[9])) == packetid){
			if (cmd == 0){
				Util.b2u(udp_recvbuf_[10]);
				Util.b2u(udp_recvbuf_[11]);
			}
			else if(0x8502 == cmd){
				Mes.e("");
			}
			else if(0x8501 == cmd){
				Mes.e("");
			}
			else{
				Mes.e("" + cmd);
			}
		}
		return result;

	}


	/**
	 * Setting true makes bjnp_read, and so write, read, reset and the timeout calls, fail once it
	 * next checks the flag; it stays set until cleared with false.
	 */
	public void setStopFlg(boolean stop){
		m_stopFlg = stop;
	}


	/**
	 * Chunks of up to 2048 bytes are appended until at least 16 are held, the header is located,
	 * and reading continues until the header plus the payload length from bytes 12-15 is buffered.
	 * Socket timeouts are retried after 500 ms; end of stream, other IO errors, a missing header,
	 * the stop flag or the Timeout expiring yield null.
	 */
	private byte[] bjnp_read(DataInputStream dis) {
		Timeout tmr = new Timeout();
		byte[] tmps = new byte[2048];
		byte[] mrbuf = null, ret = null;
		int itmp = 0, total = 0, data_len = 0;

		while(m_stopFlg == false && false == tmr.over()) {
			try {
				itmp = dis.read(tmps);
			}
			catch(SocketTimeoutException ste) {
				Mes.w("socket timeout : " + ste);
				Util.sleep(500);
				continue;
			}
			catch(IOException ioe) {
				Mes.e("read error. : " + ioe);
				return null;
			}
			total += itmp;
			Mes.i("itmp=" + itmp + " total=" + total);

			// A -1 from read means the device closed the stream.
			if (itmp < 0) {
				return null;
			}

			// mrbuf grows across passes, so a header split over several reads is still found.
			mrbuf = Util.bufcat(mrbuf, tmps, itmp);
			if (mrbuf == null) {
				return null;
			}

			if(mrbuf.length >= 16) {
				byte[] buf16 = Util.extract(PACKET_BJNP_HEADER, mrbuf, PACKET_BJNP_HEADER.length);
				if (buf16 == null) {
					Mes.e("invalid BJNP header, total : " + total);
					return null;
				}

				// Payload length, big-endian; e.g. bytes 00 00 00 14 give 20, so reading continues
				// until ret holds at least 36 bytes.
				data_len = Util.b2u(buf16[12]) * 256 * 256 * 256 + Util.b2u(buf16[13]) * 256 * 256 + Util.b2u(buf16[14]) * 256 + Util.b2u(buf16[15]);

				ret = buf16;
				// ヘッダーに示されたデータ長に達するまで読み込む
				while (ret.length < data_len + 16) {
					// The stop flag and timer are checked before every extra read, so a device
					// that stops sending cannot hold this loop past the Timeout.
					if(m_stopFlg || tmr.over())
						return null;
					try {
						itmp = dis.read(tmps);
					}
					catch(SocketTimeoutException ste) {
						Mes.w("socket timeout : " + ste);
						Util.sleep(500);
						continue;
					}
					catch(IOException ioe) {
						Mes.e("read error. : " + ioe);
						return null;
					}

					ret = Util.bufcat(ret, tmps, itmp);
					if (ret == null) {
						return null;
					}
				}
				// ret may hold more than data_len + 16 bytes when the last chunk runs past the
				// packet; read() uses the header length to copy out only the data.
				return ret;
			}
			else {
				Mes.i("short read data, continue... total : " + total);
				// Fewer than 16 bytes so far: wait and read more on the next pass.
				Util.sleep(500);
			}
		}
		return null;
	}


	// ************************************
	//  Public Method
	// ************************************

	//=========================================================
	/** bjnp socket open.<br>
	 *
	 * @param ip_addr	        : ip address String ex. "192.168.1.20"
	 * @return					: return status (0 is successful, other failed)
	 */
	//=========================================================
	@Override
	public int open(String ip_addr){
		// Delegates with the port matching this socket's type.
		return open(ip_addr, (type == TYPE_SCAN) ? BJNP_PORT_SCANNER : BJNP_PORT_PRINTER);
	}


	/**
	 * Returns 0 on success, -2 on a null address or when already open, -1 when the UDP session is
	 * refused or unanswered, and -3 when the TCP connect or setup fails.
	 */
	public int open(String ip_addr,int port) {
		int result = 0;
		int session = 0;
		boolean isok = true;

		if ((ip_addr == null) || (socket_ != null) || (s_dis_ != null) || (s_dos_ != null)){
			Mes.e("");
			return -2;
		}

		// Stored before the handshake so that close can end the session with the same address and
		// port.
		ip_addr_ = ip_addr;
		ip_port_ = port;

		// The session must exist before the TCP connect; every later request carries session_ in
		// bytes 10-11.
		session = session_start(ip_addr_, ip_port_);
		session_ = session;
		if (session_ == 0){
			ip_addr_ = null;
			ip_port_ = 0;
			result = -1;
			return result;
		}
		Util.sleep();

		try {
			socket_ = new Socket();
			final InetSocketAddress address = new InetSocketAddress(ip_addr_, ip_port_);
			// Connect waits up to 3 seconds; read timeouts are then 1 second for printing and 40
			// seconds for scanning, which bjnp_read turns into retries.
			socket_.connect(address, TIMEOUT_CONNECT);
			if(type == TYPE_PRINT){
				socket_.setSoTimeout(TIMEOUT_NETWORK_TCP_FOR_PRINTER);
			} else {
				socket_.setSoTimeout(TIMEOUT_NETWORK_TCP_FOR_MULTI);
			}
			socket_.setTcpNoDelay(true);
			s_dis_ = new DataInputStream(socket_.getInputStream());
			s_dos_ = new DataOutputStream(socket_.getOutputStream());

			Util.sleep();
			if(type == TYPE_PRINT){
				// Sends the device timeout, 80 for print and 30 for scan; the boolean result is
				// not checked, so open still returns 0 if this exchange fails.
				setTimeout(TIMEOUT_BJNP_PRINT);
			} else {
				setTimeout(TIMEOUT_BJNP_SCAN);
			}
		}
		catch (IOException e) {
			Mes.e(e.toString());
			isok = false;
		}
		if (isok == false){
			// close releases the half-built socket and ends the UDP session already granted.
			close();
			result = -3;
		}

		return result;
	}


	//=========================================================
	/** bjnp socket close.<br>
	 * <br>
	 *
	 */
	//=========================================================
	@Override
	public void close(){
		close(false);
	}


	/**
	 * With addtimeout true, waits 40 seconds before closing the stream and skips session_end; with
	 * false, the session is ended over UDP. Either way every connection field is cleared so open
	 * can run again.
	 */
	public void close(boolean addtimeout){

		try {
			if(socket_ != null) {
				if(addtimeout){
					Util.sleep(TIMEOUT_NETWORK_TCP_FOR_MULTI);
				}
				socket_.close();
			}
		}
		catch (IOException e) {

		}
		// Needs a session and a stored address; when open failed at the handshake, nothing is
		// sent.
		if((session_ != 0) && (ip_addr_ != null) && (ip_port_ != 0) && (false == addtimeout)) {
			if(!session_end(ip_addr_, ip_port_, session_)){
				Mes.e("");
			}
		}
		// Fields are cleared even if session_end fails.
		socket_ = null;
		s_dis_ = null;
		s_dos_ = null;
		session_ = 0;
		ip_addr_ = null;
		ip_port_ = 0;
	}


	//=========================================================
	/**
	 * [API] 印字/Scanコネクションに向けて独自プロトコルWriteコマンドを使ってデータを送信する.<br>
	 * <br>
	 * @param data          : プリントデータ
	 * @param off           : 送信データの開始位置
	 * @param size          : 送信データサイズ(最大4096)
	 * @return              : 送信したサイズ -1はデータ入力異常または通信エラー
	 */
	//=========================================================
	@Override
	public int write(byte[] data, int off, int size) {
		// Sends at most 4096 bytes from data starting at off; bytes past the first 4096 are left
		// for another call, and the return value tells how many the device acknowledged.
		int send_datalen = 0;
		int totalsize = 0;
		int offset = 0;
		Timeout tmr = new Timeout();
		
		// Calls before open, or with null data or a size below 1, return -1.
		if ((socket_ == null) || (s_dis_ == null) || (s_dos_ == null) || (session_ == 0) || (data == null) || (size < 1)){
			return -1;
		}
		if (size > 4096) {
			totalsize = 4096;
		}
		else {
			totalsize = size;
		}

		send_datalen = 0;
		try {
			// Each pass resends everything not yet acknowledged; e.g. size 4096 with 1000 bytes
			// acknowledged sends a 3096-byte chunk from off + 1000.
			while(false == tmr.over()){
				System.arraycopy(PACKET_WRITE_BASE, 0, sendbuf_, 0, PACKET_WRITE_BASE.length);
				if(type == TYPE_SCAN){
					sendbuf_[4] = 0x02;
					sendbuf_[5] = 0x21;
				} else{
					sendbuf_[4] = 0x01;
					sendbuf_[5] = 0x21;
				}
				// offset is reused: packet id here, then the chunk length, then the acknowledged
				// count.
				offset = get_packet_id();
				sendbuf_[8] = (byte) ((offset & 0xff00) >>> 8);
				sendbuf_[9] = (byte) (offset & 0xff);
				sendbuf_[10] = (byte) ((session_ & 0xff00) >>> 8);
				sendbuf_[11] = (byte) (session_ & 0xff);
				// Remaining length in bytes 12-15, the field bjnp_read uses on the device's side
				// of the exchange to size the payload.
				offset = totalsize - send_datalen;
				sendbuf_[12] = (byte) ((offset & 0xff000000) >>> 24);
				sendbuf_[13] = (byte) ((offset & 0xff0000) >>> 16);
				sendbuf_[14] = (byte) ((offset & 0xff00) >>> 8);
				sendbuf_[15] = (byte) (offset & 0xff);
				System.arraycopy(data, send_datalen + off, sendbuf_, 16, offset);
				int timeoutCnt = 0;
				// A send that hits the socket timeout is retried, up to four attempts.
				while(timeoutCnt < 4){
					try{
						s_dos_.write(sendbuf_, 0, 16 + offset);
						s_dos_.flush();
						break;
					}
					catch(SocketTimeoutException e){
						// Short Timeoutは理解し、その回数をカウント
						if(timeoutCnt >= 4){
							throw e;
						}
						timeoutCnt++;
					}
				}
				// レスポンスでプリンタ側が受け取ったサイズを確認
				byte[] retbuf = bjnp_read(s_dis_);
				if (retbuf == null){
					throw new IOException();
				}
				if(type == TYPE_SCAN){
					// The reply header must match the write reply prefix for this type.
					retbuf = Util.extract(PACKET_WRITE_MULTI_CHECK, retbuf, PACKET_WRITE_MULTI_CHECK.length);
					if (retbuf == null){
						throw new IOException();
					}
				}
				else{
					retbuf = Util.extract(PACKET_WRITE_PRINT_CHECK, retbuf, PACKET_WRITE_PRINT_CHECK.length);
					if (retbuf == null){
						throw new IOException();
					}
				}
				// The acknowledged count sits in bytes 16-19, so replies shorter than 20 bytes are
				// rejected.
				if (retbuf.length < 20){
					throw new IOException();
				}
				// Big-endian count; e.g. 00 00 03 E8 means 1000 bytes accepted.
				offset = Util.b2u(retbuf[16]) * 16777216 + Util.b2u(retbuf[17]) * 65536 + Util.b2u(retbuf[18]) * 256 + Util.b2u(retbuf[19]);
				send_datalen = send_datalen + offset;
				// Returns once the total acknowledged reaches totalsize; otherwise waits 200 ms
				// and sends the rest.
				if(send_datalen >= totalsize){
					return send_datalen;
				}
				else{
					Util.sleep(200);
				}
			}
		}
		catch(SocketTimeoutException e){
			// タイムアウト時はそれまでに送信したサイズを返す
		}
		catch (IOException e) {
			// Any other IO failure, including a missing or malformed reply, discards the partial
			// count and returns -1.
			send_datalen = -1;
		}
		// Also reached when the Timeout expires, returning the bytes acknowledged so far.
		return send_datalen;
	}


	//=========================================================
	/**
	 * [API] 読み込みコネクションを使って独自プロトコルのReadコマンドでデータを要求する<br>
	 * <br>
	 *
	 * @return					: 受信したデータ 失敗時はnull
	 */
	//=========================================================
	@Override
	public byte[] read(){
		// Returns only the reply's payload, or null before open or on any timeout, IO error or
		// malformed reply.
		boolean isread = false;
		byte[] retbuf = null;
		int readlen = 0;

		if ((socket_ == null) || (s_dis_ == null) || (s_dos_ == null) || (session_ == 0)){
			return null;
		}

		isread = false;
		try {
			// Header-only read request: id in bytes 8-9, session in 10-11, length bytes left zero.
			System.arraycopy(PACKET_READ_BASE, 0, sendbuf_, 0, PACKET_READ_BASE.length);
			int packetid = get_packet_id();
			sendbuf_[8] = (byte) ((packetid & 0xff00) >>> 8);
			sendbuf_[9] = (byte) (packetid & 0xff);
			sendbuf_[10] = (byte) ((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte) (session_ & 0xff);

			if(type == TYPE_SCAN){
				sendbuf_[4] = 0x02;
				sendbuf_[5] = 0x20;
			} else{
				sendbuf_[4] = 0x01;
				sendbuf_[5] = 0x20;
			}
			int timeoutCnt = 0;
			while(timeoutCnt < 4){
				try{
					s_dos_.write(sendbuf_, 0, PACKET_READ_BASE.length);
					s_dos_.flush();
					break;
				}
				catch(SocketTimeoutException e){
					// Short Timeoutは理解し、その回数をカウント
					if(timeoutCnt >= 4){
						throw e;
					}
					Mes.e("write short timeout occered..." + e);
					timeoutCnt++;
				}
			}
			Util.sleep(10);
			retbuf = bjnp_read(s_dis_);
			if (retbuf == null){
				Mes.e("");
				throw new IOException();
			}

			// A full header is required before the prefix check.
			if(retbuf.length < 16){
				Mes.e("");
				throw new IOException();
			}
			if(type == TYPE_SCAN){
				retbuf = Util.extract(PACKET_READ_MULTI_CHECK, retbuf, PACKET_READ_MULTI_CHECK.length);
				if (retbuf == null){
					Mes.e("");
					throw new IOException();
				}
			}
			else{
				retbuf = Util.extract(PACKET_READ_PRINT_CHECK, retbuf, PACKET_READ_PRINT_CHECK.length);
				if (retbuf == null){
					Mes.e("");
					throw new IOException();
				}
			}

			if(retbuf.length < 16){
				Mes.e("");
				throw new IOException();
			}
			// Payload length from bytes 12-15; it must be at least 1 and no more than was received
			// after the header, e.g. a 100-byte reply allows at most 84.
			readlen = Util.b2u(retbuf[12]) * 16777216 + Util.b2u(retbuf[13]) * 65536 + Util.b2u(retbuf[14]) * 256 + Util.b2u(retbuf[15]);
			if(0 >= readlen || readlen > retbuf.length - 16){
				Mes.e("");
				throw new IOException();
			}

			byte[] data = new byte[readlen];
			// Only the payload is returned; the header and any extra bytes are dropped.
			System.arraycopy(retbuf, 16, data, 0, readlen);
			retbuf = data;
			isread = true;
		}
		catch(SocketTimeoutException e){
			Mes.w("read(), timeout socket..." + e);
			isread = false;
		}
		catch (IOException e) {
			Mes.e("read(), IOException" + e);
			isread = false;
		}
		// Timeouts and IO errors both come out as null.
		if(isread == false) {
			retbuf = null;
		}
		return retbuf;
	}


	//=========================================================
	/**
	 * [API] 独自プロトコルのResetコマンドを使ってプリンタをリセットする<br>
	 * <br>
	 *
	 * @return				: リセットに成功したかどうか
	 */
	//=========================================================
	public boolean reset(){
		// Returns true only when a reply with the reset prefix arrives; false before open or on
		// any IO failure.
		boolean result = false;

		if ((socket_ == null) || (s_dis_ == null) || (s_dos_ == null) || (session_ == 0)){
			return false;
		}
		// One id is drawn and discarded before the id actually sent, so ids advance by two per
		// reset.
		get_packet_id();
		try {
			System.arraycopy(PACKET_RESET, 0, sendbuf_, 0, PACKET_RESET.length);
			int packetid = get_packet_id();
			sendbuf_[8] = (byte) ((packetid & 0xff00) >>> 8);
			sendbuf_[9] = (byte) (packetid & 0xff);
			sendbuf_[10] = (byte) ((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte) (session_ & 0xff);

			// No timeout retry here, unlike write and read; a socket timeout is an IOException and
			// makes reset return false.
			s_dos_.write(sendbuf_, 0, PACKET_RESET.length);
			s_dos_.flush();
			Util.sleep(10);
			byte[] retbuf = bjnp_read(s_dis_);
			if (retbuf == null){
				throw new IOException();
			}
			retbuf = Util.extract(PACKET_RESET_CHECK, retbuf, PACKET_RESET_CHECK.length);
			if (retbuf == null){
				throw new IOException();
			}

			result = true;
		}
		catch (IOException e) {
		}
		return result;
	}


	//=========================================================
	/**
	 * [API] 独自プロトコルのSet Timeoutコマンドを使ってプリンタ側のデバイスタイムアウトを設定する<br>
	 */
	//=========================================================
	private boolean setTimeout(int timeout){
		// Returns true when the device answers with the set-timeout reply for this type; false
		// before a session exists or on any IO failure.
		boolean result = false;

		if ((socket_ == null) || (s_dis_ == null) || (s_dos_ == null) || (session_ == 0)){
			return false;
		}

		try {
			if(type == TYPE_SCAN){
				System.arraycopy(PACKET_SET_TIMEOUT_MULTI, 0, sendbuf_, 0, PACKET_SET_TIMEOUT_MULTI.length);
			}
			else{
				System.arraycopy(PACKET_SET_TIMEOUT_PRINT, 0, sendbuf_, 0, PACKET_SET_TIMEOUT_PRINT.length);
			}
			int packetid = get_packet_id();
			sendbuf_[8] = (byte) ((packetid & 0xff00) >>> 8);
			sendbuf_[9] = (byte) (packetid & 0xff);
			sendbuf_[10] = (byte) ((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte) (session_ & 0xff);
			// Timeout value big-endian in bytes 16-19; e.g. 80 gives 00 00 00 50 and 30 gives 00
			// 00 00 1E.
			sendbuf_[16] = (byte) ((timeout & 0xff000000) >>> 24);
			sendbuf_[17] = (byte) ((timeout & 0xff0000) >>> 16);
			sendbuf_[18] = (byte) ((timeout & 0xff00) >>> 8);
			sendbuf_[19] = (byte) (timeout & 0xff);

			// Both templates are 20 bytes, so this length fits either type.
			s_dos_.write(sendbuf_, 0, PACKET_SET_TIMEOUT_MULTI.length);
			s_dos_.flush();
			Util.sleep(10);
			byte[] retbuf = bjnp_read(s_dis_);
			if (retbuf == null){
				throw new IOException();
			}
			// The reply prefix follows the same type split as the request template.
			byte[] check = (type == TYPE_SCAN) ? PACKET_SET_TIMEOUT_CHECK_MULTI : PACKET_SET_TIMEOUT_CHECK_PRINT;
			retbuf = Util.extract(check, retbuf, check.length);
			if (retbuf == null){
				throw new IOException();
			}
			result = true;
		}
		catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * [API] 独自プロトコルのGET Timeoutコマンドを使ってプリンタ側のデバイスタイムアウトを取得する<br>
	 * 本コマンドはmulti版のみ実装して良い<br>
	 * 
	 * 成功=>0以上の値 失敗=>-1
	 */
	//=========================================================
	private int getTimeout(){
		// Returns -1 for print sockets, before open, or on failure; otherwise the four-byte value
		// from bytes 16-19 of the reply.
		int result = -1;

		if ((socket_ == null) || (s_dis_ == null) || (s_dos_ == null) || (session_ == 0)){
			return -1;
		}
		if(type != TYPE_SCAN){
			return -1;
		}

		try {
			System.arraycopy(PACKET_GET_TIMEOUT_MULTI, 0, sendbuf_, 0, PACKET_GET_TIMEOUT_MULTI.length);
			int packetid = get_packet_id();
			sendbuf_[8] = (byte) ((packetid & 0xff00) >>> 8);
			sendbuf_[9] = (byte) (packetid & 0xff);
			sendbuf_[10] = (byte) ((session_ & 0xff00) >>> 8);
			sendbuf_[11] = (byte) (session_ & 0xff);

			s_dos_.write(sendbuf_, 0, PACKET_GET_TIMEOUT_MULTI.length);
			s_dos_.flush();
			Util.sleep(10);
			byte[] retbuf = bjnp_read(s_dis_);
			if (retbuf == null){
				throw new IOException();
			}
			retbuf = Util.extract(PACKET_GET_TIMEOUT_CHECK_MULTI, retbuf, PACKET_GET_TIMEOUT_CHECK_MULTI.length);
			if (retbuf == null){
				throw new IOException();
			}
			// The value occupies bytes 16-19, so a shorter reply is rejected.
			if (retbuf.length < 20){
				throw new IOException();
			}
			// Big-endian value; e.g. 00 00 00 1E gives 30.
			result =  Util.b2u(retbuf[16]) * 16777216 + Util.b2u(retbuf[17]) * 65536 + Util.b2u(retbuf[18]) * 256 + Util.b2u(retbuf[19]);
		}
		catch (IOException e) {
		}
		return result;
	}

}
