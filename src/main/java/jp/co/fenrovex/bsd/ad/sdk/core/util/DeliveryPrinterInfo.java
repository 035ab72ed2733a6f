/*
 * Holds one printer's details for handing between packages, with two entry paths. setEncodeParms
 * copies the fields from an IjPrinter together with the current time, and then excecuteEncode
 * calls a native routine. setDencodeParms stores encoded bytes and an IV in mData/mParms, and then
 * excecuteDecode calls the native decoder. The native methods take no arguments, so this object's
 * fields are all the Java side gives them. The set overloads keep each numeric field and its
 * decimal text in mStr* in step, and encode/dencode run a JCE cipher that writes its result into
 * mData.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;

/**
 * Encode and decode of prunter information
 */
@SuppressWarnings("unused")
public class DeliveryPrinterInfo {
	/**
	 * retVal is appended to this text when the library is missing, and it is still -1 then,
	 * because the native call threw before assigning it.
	 */
	private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

	// Members
	public long mTimeStamp = 0l;
	/**
	 * -1 for ints and null for strings mean not set, and these match the values the string-based
	 * set assigns when given null.
	 */
	public String mMacAddress = null;
	public String mDeviceId = null;
	public int mIsSettingByApmode = -1;
	public int mConnectionType = -1;
	public String mNickname = null;
	public int mProtocolSearching = -1;
	public int mProtocolGettingstatus = -1;
	public int mProtocolPrinting = -1;
	public int mProtocolScanning = -1;
	public String mXmlCapPrint = null;
	public String mXmlConfPrint = null;
	public String mXmlCapDevice = null;
	public String mXmlConfDevice = null;
	public int mScanType = -1;

	// Parameter
	private String mStrTimeStamp = null;
	/**
	 * Decimal text of the numeric fields: set(long, ...) derives it with String.valueOf, and
	 * set(String, ...) stores it first and then parses the number from it.
	 */
	private String mStrIsSettingByApmode = null;
	private String mStrConnectionType = null;
	private String mStrProtocolSearching = null;
	private String mStrProtocolGettingstatus = null;
	private String mStrProtocolPrinting = null;
	private String mStrProtocolScanning = null;
	private String mStrScanType = null;

	// cpis
	public String mCpisPackageName = null;
	/**
	 * Both setters fill these fields, and mUuid gets a new random value on every setter call.
	 */
	public String mCharacteristicId = null;
	public String mUuid = null;

	// Encode/Decode
	public byte[] mData;
	/**
	 * On decode these hold the encoded input and the IV. encode replaces them with the ciphertext
	 * and parms, and each length mirrors its array, or is 0 after a reset.
	 */
	public byte[] mParms;
	public int mDataLength;
	public int mParmsLength;

	/**
	 * compare DeliveryPrinterInfo contents
	 * @param compareInfo
	 */
	public boolean equals(DeliveryPrinterInfo compareInfo) {
		// Compares the printer fields, including the timestamp. The cpis fields, UUID and encoded
		// buffers are not compared. Strings go through compareString, so null and "" count as
		// equal.
		if (compareInfo == null) return false;

		// timeStamp
		if (this.mTimeStamp != compareInfo.mTimeStamp) return false;

		// macAddress
		if (! compareString(this.mMacAddress, compareInfo.mMacAddress)) return false;

		// deviceId
		if (! compareString(this.mDeviceId, compareInfo.mDeviceId)) return false;

		// isSettingByApmode
		if (this.mIsSettingByApmode != compareInfo.mIsSettingByApmode) return false;

		// connectionType
		if (this.mConnectionType != compareInfo.mConnectionType) return false;

		// nickname
		if (! compareString(this.mNickname, compareInfo.mNickname)) return false;

		// protocolSearching
		if (this.mProtocolSearching != compareInfo.mProtocolSearching) return false;

		// protocolGettingstatus
		if (this.mProtocolGettingstatus != compareInfo.mProtocolGettingstatus) return false;

		// protocolPrinting
		if (this.mProtocolPrinting != compareInfo.mProtocolPrinting) return false;

		// protocolScanning
		if (this.mProtocolScanning != compareInfo.mProtocolScanning) return false;

		// xmlCapPrint
		if (! compareString(this.mXmlCapPrint, compareInfo.mXmlCapPrint)) return false;

		// xmlConfPrint
		if (! compareString(this.mXmlConfPrint, compareInfo.mXmlConfPrint)) return false;

		// xmlCapDevice
		if (! compareString(this.mXmlCapDevice, compareInfo.mXmlCapDevice)) return false;

		// xmlConfDevice
		if (! compareString(this.mXmlConfDevice, compareInfo.mXmlConfDevice)) return false;

		// scanType
		if (this.mScanType != compareInfo.mScanType) return false;

		// Reached only when every compared field matches, so two objects that differ only in mUuid
		// or mData count as equal.
		return true;
	}

	/**
	 * compare String
	 * @param str1
	 * @param str2
	 * @return result
	 */
	private boolean compareString(String str1, String str2) {
		// Treats null and "" as the same value: (null, null), (null, "") and ("", null) all give
		// true, while (null, "a") gives false.
		if (str1 == null) {
			// Because str1 is null here, str1 != str2 means str2 is not null, and the only such
			// value that passes is "".
			if (str1 != str2 && ! "".equals(str2)) return false;
		}
		else {
			// A non-null str1 matches an equal string, or matches null when str1 is "".
			if (! str1.equals(str2) && ! (("".equals(str1)) && str2 == null)) return false;
		}

		return true;
	}

	/**
	 * encode Printer Info
	 * @param pi IjPrinter instance
	 * @param scanType scan type
	 * @param pkgName package name
	 * @param cId charactorId
	 */
	public DeliveryPrinterInfo setEncodeParms(IjPrinter pi, int scanType, String pkgName, String cId) {
		// All three inputs are required, and a missing one throws IllegalArgumentException with no
		// message.
		if (pkgName == null || cId == null || pi == null) {
			throw new IllegalArgumentException();
		}

		this.mCpisPackageName = pkgName;
		this.mCharacteristicId = cId;
		// A fresh UUID on each call gives encoding the same printer twice different mUuid values,
		// and equals ignores this field.
		mUuid = UUID.randomUUID().toString();

		set(System.currentTimeMillis(), pi.getMacAddress(), pi.getDeviceId(), pi.getSettingByApMode(),
			pi.getConnectionType(), pi.getNickname(), pi.getProtocolSearching(), pi.getProtocolGettingStatus(),
			pi.getProtocolPrinting(), pi.getProtocolScanning(), pi.getXmlCapPrint(), pi.getXmlConfigPrint(),
			pi.getXmlCapDevice(), pi.getXmlConfigDevice(), scanType);

		// Returns this so the call can be chained straight into excecuteEncode.
		return this;
	}

	/**
	 * decode Printer Info
	 * @param encodedInfo encoded info
	 * @param iv iv
	 * @param pkgName package name
	 * @param cId charactorId
	 */
	public DeliveryPrinterInfo setDencodeParms(byte[] encodedInfo, byte[] iv, String pkgName, String cId) throws IllegalArgumentException{
		// The bytes and the IV are checked here because set(byte[], byte[]) reads their lengths
		// without checking them.
		if (pkgName == null || cId == null || encodedInfo == null || iv == null) {
			throw new IllegalArgumentException();
		}

		this.mCpisPackageName = pkgName;
		this.mCharacteristicId = cId;
		mUuid = UUID.randomUUID().toString();

		set(encodedInfo, iv);

		// Returns this for chaining into excecuteDecode.
		return this;
	}

	/**
	 * set
	 */
	private void set(long timeStamp, String macAddress, String deviceId, int isSettingByApmode, int connectionType,
			String nickname, int protocolSearching, int protocolGettingstatus, int protocolPrinting,
			int protocolScanning, String xmlCapPrint, String xmlConfPrint, String xmlCapDevice, String xmlConfDevice,
			int scanType) {
		mTimeStamp = timeStamp;
		mMacAddress = macAddress;
		mDeviceId = deviceId;
		mIsSettingByApmode = isSettingByApmode;
		mConnectionType = connectionType;
		mNickname = nickname;
		mProtocolSearching = protocolSearching;
		mProtocolGettingstatus = protocolGettingstatus;
		mProtocolPrinting = protocolPrinting;
		mProtocolScanning = protocolScanning;
		mXmlCapPrint = xmlCapPrint;
		mXmlConfPrint = xmlConfPrint;
		mXmlCapDevice = xmlCapDevice;
		mXmlConfDevice = xmlConfDevice;
		mScanType = scanType;
		// Each string copy is the decimal form of the value just stored, so an unset connection
		// type of -1 becomes "-1" and a scan type of 2 becomes "2".
		mStrTimeStamp = String.valueOf(mTimeStamp);
		mStrIsSettingByApmode = String.valueOf(mIsSettingByApmode);
		mStrConnectionType = String.valueOf(mConnectionType);
		mStrProtocolSearching = String.valueOf(mProtocolSearching);
		mStrProtocolGettingstatus = String.valueOf(mProtocolGettingstatus);
		mStrProtocolPrinting = String.valueOf(mProtocolPrinting);
		mStrProtocolScanning = String.valueOf(mProtocolScanning);
		mStrScanType = String.valueOf(mScanType);
	}

	/**
	 * set
	 */
	private void set(String timeStamp, String macAddress, String deviceId, String isSettingByApmode, String connectionType,
			String nickname, String protocolSearching, String protocolGettingstatus, String protocolPrinting,
			String protocolScanning, String xmlCapPrint, String xmlConfPrint, String xmlCapDevice, String xmlConfDevice,
			String scanType) {

		mStrTimeStamp = newString(timeStamp);
		// A null string gives 0 here and -1 for the int fields below. Text such as "3" parses to
		// 3, while text that is not numeric makes valueOf throw NumberFormatException, which this
		// method does not catch.
		mTimeStamp = mStrTimeStamp == null ? 0l : Long.valueOf(mStrTimeStamp);
		mMacAddress = newString(macAddress);
		// Unlike the other strings, deviceId is stored as passed instead of through newString.
		mDeviceId = deviceId;
		mStrIsSettingByApmode = newString(isSettingByApmode);
		mIsSettingByApmode = mStrIsSettingByApmode == null ? -1 : Integer.valueOf(mStrIsSettingByApmode);
		mStrConnectionType = newString(connectionType);
		mConnectionType = mStrConnectionType == null ? -1 : Integer.valueOf(mStrConnectionType);
		mNickname = newString(nickname);
		mStrProtocolSearching = newString(protocolSearching);
		mProtocolSearching = mStrProtocolSearching == null ? -1 : Integer.valueOf(mStrProtocolSearching);
		mStrProtocolGettingstatus = newString(protocolGettingstatus);
		mProtocolGettingstatus = mStrProtocolGettingstatus == null ? -1 : Integer.valueOf(mStrProtocolGettingstatus);
		mStrProtocolPrinting = newString(protocolPrinting);
		mProtocolPrinting = mStrProtocolPrinting == null ? -1 : Integer.valueOf(mStrProtocolPrinting);
		mStrProtocolScanning = newString(protocolScanning);
		mProtocolScanning = mStrProtocolScanning == null ? -1 : Integer.valueOf(mStrProtocolScanning);
		mXmlCapPrint = newString(xmlCapPrint);
		mXmlConfPrint = newString(xmlConfPrint);
		mXmlCapDevice = newString(xmlCapDevice);
		mXmlConfDevice = newString(xmlConfDevice);
		mStrScanType = newString(scanType);
		mScanType = mStrScanType == null ? -1 : Integer.valueOf(mStrScanType);
	}

	/**
	 * create instance of String
	 * @return copy of the string
	 */
	private String newString(String str) {
		// A null input stays null, and any other input yields a distinct String object with the
		// same characters.
		if (str == null) {
			return null;
		}

		String nStr = null;
		try {
			// If construction throws, the empty catch leaves nStr null, so the caller then sees
			// null.
			nStr = new String(str);
		} catch (Exception e) {
		}

		return nStr;
	}
	/**
	 * set
	 * @param encodedInfo encoded info
	 * @param param iv
	 */
	private void set(byte[] encodedInfo, byte[] param) {
		// Stores the arrays as given, not copied, so later changes by the caller show through
		// mData and mParms.
		mData = encodedInfo;
		mDataLength = encodedInfo.length;
		mParms = param;
		mParmsLength = param.length;
	}

	/**
	 * encode printer information
	 * @return DeliveryPrinterInfo
	 */
	public DeliveryPrinterInfo excecuteEncode() throws CLSS_Exception{
        // -1 is the value reported if the native library is missing, since no assignment happens
        // in that case.
        int retVal = -1;
        try {
        	// A negative result is thrown as a plain Exception and absorbed by the generic catch
        	// below. The method therefore returns this whether the native call succeeded or not,
        	// and only a missing library reaches the caller.
        	if ((retVal = WrapperEncodePrinterInfo()) < 0) {
        		throw new Exception();
        	}
        } catch (UnsatisfiedLinkError ue) {
                throw new CLSS_Exception(str_error + retVal);
        } catch (Exception e) {
        }

        return this;
	}

	/**
	 * decode printer information
	 * @return DeliveryPrinterInfo
	 */
	public DeliveryPrinterInfo excecuteDecode() throws CLSS_Exception{
        // The same flow as excecuteEncode, for the decode routine.
        int retVal = -1;
        try {
            // Failure is absorbed the same way here, so callers cannot tell a failed decode from a
            // successful one by the return value.
            if ((retVal = WrapperDencodePrinterInfo()) < 0) {
                throw new Exception();
            }
        } catch (UnsatisfiedLinkError ue) {
	        throw new CLSS_Exception(str_error + retVal);
        } catch (Exception e) {
        }
        return this;
	}

	/**
	 * encode printer information
	 */
	private void encode(byte[] data, byte[] key, byte[] iv, byte[] parms, String algorithm, String algorithmStr) {
		// Outputs are cleared first, so a null input or a cipher exception leaves mData and mParms
		// null and both lengths at 0.
		mData = null;
		mDataLength = 0;
		mParms = null;
		mParmsLength = 0;

		if (data == null || key == null || iv == null) return;

		try {
			// algorithm names the key type for SecretKeySpec, while algorithmStr is the full
			// transformation string given to Cipher.getInstance.
			IvParameterSpec algoParmSpec = new IvParameterSpec(iv);
			SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
			Cipher ci = Cipher.getInstance(algorithmStr);
			ci.init(Cipher.ENCRYPT_MODE, secretKey, algoParmSpec);

			// doFinal processes the whole input in one step, and the output length depends on the
			// padding that algorithmStr selects.
			mData = ci.doFinal(data);
			mDataLength = mData.length;
			mParms = parms;
			mParmsLength = parms.length;

		} catch (Exception e) {
		}
	}

	/**
	 * decode printer information
	 */
	private void dencode(byte[] data, byte[] key, byte[] iv, String algorithm, String algorithmStr) {
		// Only mData is reset, so mParms keeps the IV stored by setDencodeParms.
		mData = null;
		mDataLength = 0;

		if (data == null || key == null || iv == null) return;

		try {
			IvParameterSpec algoParmSpec = new IvParameterSpec(iv);
			SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
			Cipher ci = Cipher.getInstance(algorithmStr);
			ci.init(Cipher.DECRYPT_MODE, secretKey, algoParmSpec);

			// On a bad key, IV or padding, doFinal throws into the empty catch, so mData stays
			// null and mDataLength stays 0.
			mData = ci.doFinal(data);
			mDataLength = mData.length;

		} catch (Exception e) {
		}
	}

	/**
	 * @native encode printer information
	 * return : negative on failure
	 */
	@SuppressWarnings("unused")
	public native int WrapperEncodePrinterInfo();

	/**
	 * @native dencode printer information
	 * return : negative on failure
	 */
	@SuppressWarnings("unused")
	public native int WrapperDencodePrinterInfo();

}
