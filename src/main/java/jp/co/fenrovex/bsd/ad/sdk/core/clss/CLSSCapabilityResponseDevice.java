/*
 * Wraps native parsing of a device capability XML string. The constructor keeps the XML, calls the
 * inherited init() and passes the XML to native code. hasService later runs native code again on
 * that same stored XML, together with a flag.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCapabilityDeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSCapabilityResponseDevice extends CLSSCapabilityDeviceInfo{
	public String xml = null;
	private  String str_error  = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
	
	public native int WrapperCLSSParseCapabilityResponseDevice(String xml);
	public native int WrapperCLSSParseCapabilityResponseDeviceHasService(String xml, int securityFlag);
	
	public CLSSCapabilityResponseDevice(String xml) throws CLSS_Exception{
		// Stays -3 if the native call throws, so the wrapped exception then carries -3.
		int result = -3;
		this.xml = xml;

		try{
			super.init();
			result = WrapperCLSSParseCapabilityResponseDevice(xml);

			// A negative native result is only logged, and the object is still built.
			if( result < 0 ){
				Mes.e("");
			}
		}catch(UnsatisfiedLinkError e){
			throw new CLSS_Exception(str_error);
		}
		catch(Exception e){
			super.init();
			throw new CLSS_Exception(e.toString(), result);
		}
	}

	public int hasService(int flag) throws CLSS_Exception
	{
		try
		{
			return WrapperCLSSParseCapabilityResponseDeviceHasService(this.xml, flag);
		}
		catch(UnsatisfiedLinkError e){
			throw new CLSS_Exception(str_error);
		}
	}
	
	public CLSSCapabilityResponseDevice() {
		
		super.init();
	}
	
}
