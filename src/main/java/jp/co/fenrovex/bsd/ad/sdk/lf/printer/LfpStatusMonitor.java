package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.job.JobError;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * LFPのステータスを確認するクラス
 */
public class LfpStatusMonitor {

	private static final int TIMEOUT_SOCKET_OPEN = 2000;

	// IP address
	private String mIpAddress;
	// プロトコル
	private int mProtocol;
	// プリントJobID
	private int mJobId = 2;

	/**
	 * status.xmlのレスポンスを保持
	 */
	private CLSSStatusResponsePrint mIvecResponse = null;

	/**
	 * コンストラクタ
	 * @param ipAddress IPアドレス
	 * @param protocol 0 (BJNP) or 2 (CHMP)
	 */
	public LfpStatusMonitor(String ipAddress, int protocol) {
		// The default job ID is 2, which is sent as "00000002" in the status request.
		this(ipAddress, protocol, 2);
	}
	
	/**
	 * Only protocol 0 (BjnpSocket) and 2 (ChmpSocket) are accepted, so createSocket's default
	 * branch can only be reached if this check changes. A negative jobID leaves the job ID out of
	 * the status request.
	 */
	public LfpStatusMonitor(String ipAddress, int protocol, int jobID) {
		if (ipAddress == null) {
			throw new IllegalArgumentException("ipAddress cannot be null");
		}
		if (protocol != ProtocolType.BJNP
			&& protocol != ProtocolType.CHMP) {
			throw new IllegalArgumentException("invalid protocol");
		}

		mIpAddress = ipAddress;
		mProtocol = protocol;
		mJobId = jobID;
	}

	/**
	 * LFPステータスを取得します。
	 * @return ステータス
	 */
	public PrinterStatus getStatus() {
		IjSocket socket = createSocket();

		int result = openSocket(socket, mIpAddress);
		PrinterStatus status = null;
		// Case -1 means open kept failing until the 2000 ms timeout. That is reported as
		// PrinterStatus(4, 1). Any other non-zero result returns null. The socket is closed only
		// after a successful open.
		switch (result) {
		case -1:
			status = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.BUSY);
			break;
		case 0:
			status = getStatus(socket);
			socket.close();
			break;
		default:
			status = null;
			break;
		}

		return status;
	}
	
	/**
	 * get print status response
	 * @return status.xmlのレスポンス
	 */
	public CLSSStatusResponsePrint getStatusPrintResponse() {
		return mIvecResponse;
	}

	/**
	 * LFPの電源をOFFにします。
	 * @return 結果
	 */
	public int shutdown() {
		IjSocket socket = createSocket();

		// Stays -1 when the socket cannot be opened.
		int ret = -1;
		// ソケットオープン
		int result = openSocket(socket, mIpAddress);
		if (result == 0) {
			// PowerOffコマンド送信
			ret = shutdown(socket);
			socket.close();
		}

		return ret;
	}

	/**
	 * プロトコルに応じたソケットを生成します。
	 * @return ソケットを生成します。
	 */
	private IjSocket createSocket() {
		IjSocket socket = null;
		// プロトコルに応じたソケットを作成
		switch (mProtocol) {
		case ProtocolType.BJNP:
			socket = new BjnpSocket();
			break;
		case ProtocolType.CHMP:
			socket = new ChmpSocket(ChmpSocket.TYPE_CONTROL);
			break;
		default:
			// 有り得ない
			throw new IllegalStateException();
		}
		
		return socket;
	}

	/**
	 * ソケットをオープンします。リトライ処理があります。
	 * @param socket ソケット
	 * @param ipAddress IPアドレス
	 * @return ソケットのオープン結果
	 */
	private int openSocket(IjSocket socket, String ipAddress) {
		int result = 0;
		Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);

		// タイムアウトするまでソケットオープンをリトライする
		while ((result = socket.open(ipAddress)) == -1) {
			if (timeout.isOver()) {
				// タイムアウト
				break;
			}			
		}

		return result;
	}

	/**
	 * ステータスを取得します。
	 * @param socket ソケット
	 * @return ステータス
	 */
	private PrinterStatus getStatus(IjSocket socket) {
		/* ステータスコマンドの各種設定 */
		CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();

		// GetStatusコマンドの生成
		String getStatusCmd = null;
		try {
			CLSSGetStatusParam param = new CLSSGetStatusParam();
			param.setServiceType(0);
			// The ID is padded to eight digits, so 2 becomes "00000002". Locale.ENGLISH keeps the
			// digits ASCII whatever the device locale.
			param.setJobID(mJobId < 0 
					? null : String.format(Locale.ENGLISH, "%1$08d", mJobId));
			
			getStatusCmd = clssMakeCommand.getGetStatus(param);
		} catch (CLSS_Exception e) {
			return null;
		}

		// GetStatusコマンドの送信
		byte[] getStatusSendData = getStatusCmd.getBytes(CoreSpec.DEFAULT_CHARSET);
		int sendBytes = socket.write(getStatusSendData, 0, getStatusSendData.length);
		// A partial write counts as failure and is not retried.
		if (sendBytes != getStatusSendData.length) {
			return null;
		}

		// GetStatusレスポンスの受信
		byte[] getStatusReceiveData = socket.read();
		if (getStatusReceiveData == null) {
			Mes.e("");
			return null;
		}

		// GetStatusレスポンスの解析
		String getStatusResponseXml = new String(getStatusReceiveData, 0,
				getStatusReceiveData.length, CoreSpec.DEFAULT_CHARSET);
		Mes.v("getStatusResponseXml = " + getStatusResponseXml);

		CLSSStatusResponsePrint response = null;
		try {
			response = new CLSSStatusResponsePrint(getStatusResponseXml,
					2);
		} catch (CLSS_Exception e) {
			return null;
		}
		
		// This field is set only after a successful parse. A failed call keeps the earlier
		// response, or null before the first success.
		mIvecResponse = response;

		// PrinterStatusに変換
		return convertStatus();
	}

	/**
	 * LfLibレベルのstatusをLibページメイン起動レベルのstatusに変換します。
	 * @return 変換後のステータス
	 */
	private PrinterStatus convertStatus() {
		int status;
		PrinterStatus convertedStatus = null;
		int detail;
		String errorCode = "";
		status = mIvecResponse.status;
		detail = mIvecResponse.statusDetail;
		errorCode = mIvecResponse.support_codeID;
		
		Mes.d("status = " + status + ", detail = " + detail);
		// Statuses 1, 2, 5 and 6 map directly. Any other status is decided by detail alone.
		switch (status) {
		case 1:
			convertedStatus = new PrinterStatus(PrinterStatus.IDLE);
			break;
		case 2:
			convertedStatus = new PrinterStatus(PrinterStatus.PROCESSING);
			break;
		case 5:
			convertedStatus = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.BUSY, errorCode);
			break;
		case 6:
			convertedStatus = new PrinterStatus(PrinterStatus.CANCELING);
			break;
		default:
			// --------------------------------------------------------------------------------
			// 各エラー設定
			// --------------------------------------------------------------------------------
			// 状態詳細に応じて変換(0xFFFFは状態詳細が無効な値)
			switch (detail) {
			case 6:
				convertedStatus = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.BUSY,
						errorCode);
				break;
			case 7:
				convertedStatus = new PrinterStatus(PrinterStatus.ERROR, JobError.INVALID_SETTINGS,
						errorCode);
				break;
			case 4:
				convertedStatus = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.NO_PAPER,
						errorCode);
				break;
			case 3:
				convertedStatus = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.COVER_OPEN,
						errorCode);
				break;
			case 1:
				convertedStatus = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.CHECK_PRINTER,
						errorCode);
				break;
			case 2:
				convertedStatus = new PrinterStatus(PrinterStatus.ERROR, JobError.PAPER_JAM,
						errorCode);
				break;
			// 0xFFFF means no valid detail, and it maps like status 2.
			case 0xFFFF:
				convertedStatus = new PrinterStatus(PrinterStatus.PROCESSING);
				break;
			// An unknown detail gets the same result as detail 1.
			default:
				// Other Error
				convertedStatus = new PrinterStatus(PrinterStatus.SUSPENDED, JobError.CHECK_PRINTER,
						errorCode);
				break;
			}
			break;
		}

		return convertedStatus;
	}

	/**
	 * shutdownを実行します。
	 * @param socket ソケット
	 * @return 結果
	 */
	private int shutdown(IjSocket socket) {
		CLSSMakeCommand clssMakeCommand = new CLSSMakeCommand();

		// PowerOffコマンドの生成
		String powerOffCmd = null;
		try {
			powerOffCmd = clssMakeCommand.getPowerOff();
		} catch (CLSS_Exception e) {
			return -1;
		}

		// PowerOffコマンドの送信
		byte[] powerOffSendData = powerOffCmd.getBytes(CoreSpec.DEFAULT_CHARSET);
		int sendBytes = socket.write(powerOffSendData, 0, powerOffSendData.length);
		if (sendBytes != powerOffSendData.length) {
			return -1;
		}

		// PowerOffレスポンスの受信
		byte[] powerOffReceiveData = socket.read();
		if (powerOffReceiveData == null) {
			Mes.e("");
			return -1;
		}

		// PowerOffレスポンスの解析
		String powerOffResponseXml = new String(powerOffReceiveData, 0,
				powerOffReceiveData.length, CoreSpec.DEFAULT_CHARSET);
		Mes.v("powerOffResponseXml = " + powerOffResponseXml);

		CLSSResponseCommon powerOffResponse = null;
		try {
			powerOffResponse = new CLSSResponseCommon(powerOffResponseXml);
		} catch (CLSS_Exception e) {
			return -1;
		}

		int response = powerOffResponse.response;

		// Only response 1 counts as success (0). Everything else gives -1.
		return (response == 1) ? 0 : -1;
	}
}
