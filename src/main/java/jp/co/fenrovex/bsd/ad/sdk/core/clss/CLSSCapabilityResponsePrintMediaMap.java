/*
 * Holds a print media map XML and parses one entry at a time through native code when get is
 * called; the constructor only stores the XML.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintMediaMapInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSCapabilityResponsePrintMediaMap extends CLSSPrintMediaMapInfo{
	//jni
	public native int WrapperCLSSParseCapabilityResponsePrintMediaMap(String xml, int index);

	public String xml = null;
	private  String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

	public CLSSCapabilityResponsePrintMediaMap(String xml) throws CLSS_Exception {
		this.xml = xml;
	}

	public CLSSPrintMediaMapInfo get(int index) throws CLSS_Exception{
		int result = -3;

		try{
			super.init();
			result = WrapperCLSSParseCapabilityResponsePrintMediaMap(xml, index);

			if( result < 0 ){
				Mes.e("");
			}
			// Returns this same object even after a negative result, so whatever an earlier get
			// returned is shared with every later call.
			return this;
		}catch(UnsatisfiedLinkError e){
			throw new CLSS_Exception(str_error);
		}
		catch(Exception e){
			throw new CLSS_Exception(e.toString(), result);
		}
	}
}
