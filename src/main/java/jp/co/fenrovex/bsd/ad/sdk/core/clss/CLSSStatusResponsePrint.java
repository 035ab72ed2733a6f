/*
 * Parses a printer status XML through native code and turns the parallel arrays of the inherited
 * status record into object lists. Either constructor stores the XML and runs one native parse,
 * keeping its code in result. The two factory methods then copy the detail entries and the ink
 * entries into new objects.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusDetailList;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusDetailListInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusPrintInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSStatusResponsePrint extends CLSSStatusPrintInfo{
	public int result;
	public String xml;		
	private  String str_error  = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
	
	public native int WrapperCLSSParseStatusResponsePrint( String xml , String sTatusType1 , int sTatusType2);
	
	public CLSSStatusResponsePrint(String capability, int sectionID) throws CLSS_Exception
	{
		// Without a status type, null is passed to the native parser.
		statusResponseInfo( capability, null , sectionID );
	}
	
	public CLSSStatusResponsePrint(String capability, String statusType, int sectionID) throws CLSS_Exception
	{
		statusResponseInfo( capability, statusType, sectionID );
	}

	private void statusResponseInfo(String capability, String statusType, int sectionID) throws CLSS_Exception{
		
		this.xml = capability;
		
		try{
			super.init();

			result  = WrapperCLSSParseStatusResponsePrint(this.xml, statusType, sectionID);
		
			if( result < 0 ){
				Mes.e("");		
			}
		}catch(UnsatisfiedLinkError e){
			throw new CLSS_Exception(str_error);
		}
		catch(Exception e){
			super.init();
			throw new CLSS_Exception(e.toString());
		}
	}
	
	public CLSSStatusDetailList CLSSStatusDetailListFactry()
	{
		 CLSSStatusDetailList out = new CLSSStatusDetailList();
		 out.listNum = listNum;
		 // With listNum 0 no array is built, so this method never assigns statusDatailListInfo.
		 if(listNum != 0)
		 {
			 CLSSStatusDetailListInfo[] infos = new CLSSStatusDetailListInfo[listNum];
			 // Each index i reads the four inherited arrays, which must hold at least listNum
			 // entries; for example, listNum 2 reads entries 0 and 1.
			 for( int i = 0; i < listNum; i++ )
			 {
			    infos[i] = new CLSSStatusDetailListInfo();
			    infos[i].itemId = this.itemId[i];
			    infos[i].severity = this.severity[i];
			    infos[i].summary = this.summary[i];
			    infos[i].errorCode = this.errorCode[i];
			 }
			 out.statusDatailListInfo = infos;
		}
		
		return out;
	}
	
	// CLSSInkInfoFactry
	public CLSSInkInfo[] CLSSInkInfoFactry()
	{
		if(inkinfo_model == null)
			{
				return null;
			}
		
		// The ink count comes from inkinfo_model alone; the other four arrays are read at the same
		// indexes.
		int inkCount = inkinfo_model.length;
		CLSSInkInfo[] out = new CLSSInkInfo[inkCount];
		for( int i = 0; i < inkCount; i++ )
		{
			out[i] = new CLSSInkInfo();
			out[i].model = inkinfo_model[i];
			out[i].color = inkinfo_color[i];
			out[i].inkstatus = inkinfo_inkstatus[i];
			out[i].level = inkinfo_level[i];
			out[i].order = inkinfo_order[i];
		}
		return out;
	}
}
