/*
 * Passes a print-settings struct and an output layout struct to a native layout calculation, which
 * fills the output, and keeps the native status in the static result field that all callers share.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;

/**
 * class for CNLF CNLFCalcLayoutInformation.
 */
public class CNLFCalcLayoutInformation {

	/**
	 * exception message
	 */
	private static String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

	/**
	 * return value
	 */
	public static int result;

	/**
	 *  @native WrapperCNLFCalcLayoutInformation
	 */
	@SuppressWarnings("unused")
	private static native int WrapperCNLFCalcLayoutInformation(
			CNLFPrintsettings input, CNLFLayoutInformation output);

	/**
	 * calculate layout information
	 */
	public static void cnlfGetLayoutInformation(CNLFPrintsettings input, CNLFLayoutInformation output) throws CLSS_Exception{
		try {
			// A negative status is only logged with an empty message, and the method still returns
			// normally, so callers must read result to detect failure.
			if ((result = WrapperCNLFCalcLayoutInformation(input, output)) < 0) {
				Mes.e("");
				return;
			}
		} catch (UnsatisfiedLinkError ue) {
				// A missing native library surfaces as CLSS_Exception with a fixed message, and
				// any other exception is wrapped using its text.
				throw new CLSS_Exception(str_error);
		} catch (Exception e) {
				throw new CLSS_Exception(e.toString());
		}
	}
}
