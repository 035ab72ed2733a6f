/*
 * Bridges JavaScript calls from a Cordova web view to a printer SDK: execute dispatches on the
 * action string, reads one JSON object from args, and answers through the CallbackContext, usually
 * with success() even when the JSON result says "false". Discovery (startSearch, sendSearchResult)
 * or getRegisteredPrinterList fills the static printerList, and every later action finds its
 * printer there by device hash through getPrinter, so one of those must run first. Settings
 * actions store values on a printer's image or document settings objects, and the job actions copy
 * those values into a new job held in mJob or mLfJob. executePrint then streams status updates on
 * a callback kept open, and it acts on the printer remembered in mPrinterId, which addPrinter,
 * setDefaultPrinter, getCapability and getIpAddress set. Network work is wrapped in
 * bindWifiNetwork and unbindWifiNetwork, which setWifiNetwork counts by usage name so that the
 * Wi-Fi binding ends only when the last user leaves.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import canon.sdk.imageprocessing.IBWrapper;

import welraria.Printer;
import welraria.SearchPrinter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.SdkCore;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFGetPrintAreaFixedSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.IvecToJson;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkConfigurator;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFMargin;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova routes every exec call for this plugin into execute. Instance fields hold the current
 * jobs, callbacks, language and Wi-Fi bookkeeping. The printer list, search engine, discovery
 * flag, SVG page data and Ext2 job handler are static, so every instance in the process shares
 * them.
 */
public class CordovaPrinter extends CordovaPlugin {
    /**
     * Log tag passed to SDKCustomLog.d and Log.i; changing it only changes how the log lines are
     * filtered.
     */
    static final String TAG = "CordovaPrinter";

	// method name
	static final String METHOD_INIT_SDK					= "initSDK";
	/**
	 * Action names accepted by execute. The dispatch compares the action against string literals
	 * with the same text, not against these constants, so editing a value here does not change
	 * which action name the JavaScript side must send.
	 */
	static final String METHOD_TERM_SDK					= "termSDK";
	static final String METHOD_CLEAN_UP_GARBAGE			= "cleanUpGarbage";
	static final String METHOD_START_DISCOVERY			= "startDiscovery";
	static final String METHOD_STOP_DISCOVERY			= "stopDiscovery";
	static final String METHOD_ADD_PRINTER				= "addPrinter";
	static final String METHOD_REMOVE_PRINTER			= "removePrinter";
	static final String METHOD_GET_REGISTERED_PRINTER_NUM           = "getRegisteredPrinterNumber";
	static final String METHOD_GET_REGIST_PRINTER_LIST  = "getRegisteredPrinterList";
	static final String METHOD_SET_PRINTER_NAME			= "setPrinterName";
	static final String METHOD_GET_PRINTER_NAME			= "getPrinterName";
	static final String METHOD_GET_MAC_ADDR				= "getMacAddress";
	static final String METHOD_GET_IP_ADDR				= "getIpAddress";
	static final String METHOD_GET_DEFAULT_PRINTER		= "getDefaultPrinter";
	static final String METHOD_SET_DEFAULT_PRINTER		= "setDefaultPrinter";
	static final String METHOD_SET_LANG					= "setLanguage";
	static final String METHOD_GET_INTERNAL_INFO		= "getInternalInfo";
	static final String METHOD_GET_VERSION				= "getVersion";

	static final String METHOD_CREATE_DOC_JOB			= "createDocJob";
	static final String METHOD_CREATE_IMG_JOB			= "createImgJob";
	static final String METHOD_CREATE_DOC_JOB_EXT1		= "createDocJobExt1";
	static final String METHOD_CREATE_IMG_JOB_EXT1		= "createImgJobExt1";
	static final String METHOD_GET_PRINTABLE_AREA_FOR_ROLL_FIT   = "getPrintableAreaForRollFit";
    static final String METHOD_GET_PRINTABLE_AREA_FOR_ROLL_FIT_2 = "getPrintableAreaForRollFit2";
	static final String METHOD_EXEC_PREVIEW				= "executePreview";
	static final String METHOD_EXEC_PRINT				= "executePrint";
	static final String METHOD_EXEC_PRINT_EXT1			= "executePrintExt1";
    static final String METHOD_EXEC_PRINT_EXT2			= "executePrintExt2";
	static final String METHOD_CANCEL_PRINT				= "cancelPrint";
    static final String METHOD_CANCEL_PRINT_EXT2		= "cancelPrintExt2";
	static final String METHOD_GET_PRINTER_STATUS		= "getPrinterStatus";
	static final String METHOD_CHECK_IMG_SETTINGS       = "checkImgSettings";
	static final String METHOD_SET_CUR_IMG_SETTINGS     = "setCurrentImgSettings";
	static final String METHOD_SET_CUR_IMG_SETTINGS_DEF = "setCurrentImgSettings2Default";
	static final String METHOD_GET_CUR_IMG_SETTINGS     = "getCurrentImgSettings";
	static final String METHOD_CHECK_DOC_SETTINGS       = "checkDocSettings";
	static final String METHOD_SET_CUR_DOC_SETTINGS     = "setCurrentDocSettings";
	static final String METHOD_SET_CUR_DOC_SETTINGS_DEF = "setCurrentDocSettings2Default";
	static final String METHOD_GET_CUR_DOC_SETTINGS     = "getCurrentDocSettings";
	static final String METHOD_GET_CONFLICT             = "getConflictList";
	static final String METHOD_DESTROY_JOB				= "destroyJob";
    static final String METHOD_GET_CAPABILITY           = "getCapability";
	static final String METHOD_GET_ROLL_WIDTH_LIST      = "getRollWidthList";
    static final String METHOD_GET_AVAILABLE_SETTINGS_LIST = "getAvailableSettingsList";

	// device type
	static final int DEVICE_TYPE_LARGE_FORMAT			= 1;

	/**
	 * Resolutions used by the layout calculations. Fixed-size print areas are always computed at
	 * DEFAULT_DPI (600). The layout itself runs at 600 dpi only when the stored
	 * renderingResolution is 2, and at DPI_300 for every other value, including the
	 * SETTING_NOT_SUPPORT placeholder.
	 */
	static final int DPI_300							= 300;

	// default dpi
	static final int DEFAULT_DPI						= 600;

	static final int SETTING_VALUE_NO_CUSTOM					= 0;
	static final String SDK_VERSION						= "2.8.0";


	/*--------------------------------------------*/
    /* JSON data type for print related        */
    /*--------------------------------------------*/
    static final String JSON_KEY_COMPUTER_NAME			= "computerName";
    /**
     * The JSON_KEY_ constants name the fields of the objects exchanged with the JavaScript side.
     * execute reads and writes the same names as string literals, so renaming a key here without
     * renaming every literal that carries it makes the two disagree.
     */
    static final String JSON_KEY_USER_NAME				= "userName";
    static final String JSON_KEY_APPLICATION_ID			= "applicationId";
    static final String JSON_KEY_INTERNAL_INFO			= "internalInfo";

	static final String JSON_KEY_IS_FINISHED			= "isFinished";
	static final String JSON_KEY_IS_COMLETE				= "isComplete";
    static final String JSON_KEY_TOTAL_PAGE				= "totalPage";
	static final String JSON_KEY_PRINTING_PAGE			= "printingPage";

	static final String JSON_KEY_PREVIEW_IMAGE			= "previewImage";
	static final String JSON_KEY_BUSY					= "busy";
	static final String JSON_KEY_PRINTER_NAME			= "printerName";
	static final String JSON_KEY_PRINTER_MODEL_NAME		= "printerModelName";
	static final String JSON_KEY_MAC_ADDR				= "MacAddress";
	static final String JSON_KEY_IP_ADDR				= "IpAddress";
	static final String JSON_KEY_IP_ADDRESS				= "ipAddress";
	static final String JSON_KEY_PRINTERS				= "printers";
    static final String JSON_KEY_PRINTER_ID             = "printerId";

	static final String JSON_KEY_JKEY					= "jkey";
	static final String JSON_KEY_PRINT_IMAGE			= "printImage";
	static final String JSON_KEY_SIZE					= "size";
	static final String JSON_KEY_MEDIA					= "media";
	static final String JSON_KEY_INPUTBIN				= "inputbinid";
	static final String JSON_KEY_PAPERORIENT			= "paperOrient";
	static final String JSON_KEY_LOADMEDIA				= "loadmedia";
	static final String JSON_KEY_BORDERLESS				= "borderless";
	static final String JSON_KEY_MULTITRAY_TYPE			= "multiTrayType";
	static final String JSON_KEY_MULTITRAY_OBJ_POS		= "multiTrayObjPos";
	static final String JSON_KEY_FITPAGE				= "fitPage";
	static final String JSON_KEY_QUALITY				= "printQuality";
	static final String JSON_KEY_COLORMODE				= "colorMode";
	static final String JSON_KEY_GRAYSCALETHROUGHMODE	= "grayscaleThroughMode";
	static final String JSON_KEY_DUPLEX					= "duplex";
	static final String JSON_KEY_COPIES					= "copies";
	static final String JSON_KEY_CUSTOMWIDTH			= "customWidth";
	static final String JSON_KEY_CUSTOMHEIGHT			= "customHeight";
	static final String JSON_KEY_PAPERSIZECUSTOMWIDTH	= "papersizeCustomWidth";
	static final String JSON_KEY_PAPERSIZECUSTOMHEIGHT	= "papersizeCustomHeight";
	static final String JSON_KEY_PRINTSCALING			= "printScaling";
	static final String JSON_KEY_IMAGECORRECTION		= "imageCorrection";
	static final String JSON_KEY_PAPERSAVE				= "paperSave";
	static final String JSON_KEY_PAPERGAP				= "papergap";
	static final String JSON_KEY_CLEANUPMODE			= "cleanUpMode";
	static final String JSON_KEY_ROLLFIT				= "rollfit";
	static final String JSON_KEY_BORDERLESSEXTENSION	= "borderlessExtension";
	static final String JSON_KEY_PRINTCOLORMODEINTENT	= "printcolormodeIntent";
	static final String JSON_KEY_SHARPNESS				= "sharpness";
	static final String JSON_KEY_ROTATE					= "rotate";

	static final String JSON_KEY_TIME			= "time";
	static final String JSON_KEY_RESULT			= "result";
	static final String JSON_KEY_ERR_CODE		= "code";
	static final String JSON_KEY_ERR_MSG		= "message";

	static final String JSON_KEY_FUNCNAME		= "funcname";
	static final String JSON_KEY_VERSION		= "version";
	static final String JSON_KEY_DEFAULT_NETWORK_TYPE		= "defaultNetworkType";
	static final String JSON_KEY_ACTIVE_NETWORK_TYPE		= "activeNetworkType";

	/**
	 * Input bin ids compared against the stored inputbinid when the image layout is calculated.
	 * CLSS_INPUTBIN_TYPE_CUT selects the cut-sheet layout type and the three roll ids select the
	 * roll layout type. Any other id leaves inputbinType as the new CNLFPrintsettings object had
	 * it.
	 */
	static final int CLSS_INPUTBINID_ROLL_AUTO	= 0x26;
	static final int CLSS_INPUTBIN_TYPE_CUT		= 0x25;
	static final int CLSS_INPUTBINID_ROLL_01	= 0x27;
	static final int CLSS_INPUTBINID_ROLL_02	= 0x28;
	/**
	 * Paper size id that makes setCurrentImgSettings derive the print area directly from the
	 * custom width and height instead of running the fixed-size layout calculation.
	 */
	static final int CLSS_USER_DEFINITION_SIZE 	= 0x51;

	static final String JSON_KEY_SVGINFO_ID             = "id";
	static final String JSON_KEY_SVGINFO_ORIGINAL       = "original";
	static final String JSON_KEY_SVGINFO_SCALE_TYPE     = "scaleType";
	static final String JSON_KEY_SVGINFO_ROTATE_TYPE    = "rotateType";
	static final String JSON_KEY_SVGINFO_TYPE           = "type";
	static final String JSON_KEY_SVGINFO_MARGIN_TOP     = "marginTop";
	static final String JSON_KEY_SVGINFO_MARGIN_BOTTOM  = "marginBottom";
	static final String JSON_KEY_SVGINFO_MARGIN_LEFT    = "marginLeft";
	static final String JSON_KEY_SVGINFO_MARGIN_RIGHT   = "marginRight";
	static final String JSON_KEY_SVGINFO_PAPER_HEIGHT   = "paperHeight";
	static final String JSON_KEY_SVGINFO_PAPER_WIDTH    = "paperWidth";

	static final String JSON_KEY_JOB_ID                         = "jobId";
	static final String JSON_KEY_JOB_NAME                       = "jobName";
	static final String JSON_KEY_JOB_STATUS                     = "jobStatus";
	static final String JSON_KEY_JOB_STATUS_ID                  = "jobStatusId";
	static final String JSON_KEY_PRINTER_STATUS                 = "printerStatus";
	static final String JSON_KEY_PRINTER_STATUS_ID              = "printerStatusId";

	static final String JSON_KEY_SIZE_LIST                      = "sizeList";
	static final String JSON_KEY_MEDIA_LIST                     = "mediaList";
	static final String JSON_KEY_INPUTBIN_LIST                  = "inputbinidList";
	static final String JSON_KEY_MULTITRAY_TYPE_LIST            = "multiTrayTypeList";
	static final String JSON_KEY_MULTITRAY_OBJ_POS_LIST         = "multiTrayObjPosList";
	static final String JSON_KEY_FITPAGE_LIST                   = "fitPageList";
	static final String JSON_KEY_QUALITY_LIST                   = "printQualityList";
	static final String JSON_KEY_RENDERINGRESOLUTION            = "renderingResolution";
	static final String JSON_KEY_RENDERINGRESOLUTION_LIST       = "renderingResolutionList";
	static final String JSON_KEY_COLORMODE_LIST                 = "colorModeList";
	static final String JSON_KEY_GRAYSCALETHROUGHMODE_LIST      = "grayscaleThroughModeList";
	static final String JSON_KEY_DUPLEX_LIST                    = "duplexList";
	static final String JSON_KEY_PRINTSCALING_LIST              = "printScalingList";
	static final String JSON_KEY_IMAGECORRECTION_LIST           = "imageCorrectionList";
	static final String JSON_KEY_PAPERSAVE_LIST                 = "paperSaveList";
	static final String JSON_KEY_PAPERGAP_LIST                  = "papergapList";
	static final String JSON_KEY_PAPERSIZECUSTOMWIDTH_LIST      = "papersizeCustomWidthList";
	static final String JSON_KEY_PAPERSIZECUSTOMHEIGHT_LIST     = "papersizeCustomHeightList";
	static final String JSON_KEY_ROLLFIT_LIST                   = "rollfitList";
	static final String JSON_KEY_LOADMEDIA_LIST					= "loadmediaList";
	static final String JSON_KEY_BORDERLESSEXTENSION_LIST		= "borderlessExtensionList";
	static final String JSON_KEY_BORDERLESS_LIST				= "borderlessList";
	static final String JSON_KEY_PRINTCOLORMODEINTENT_LIST		= "printcolormodeIntentList";
	static final String JSON_KEY_SHARPNESS_LIST					= "sharpnessList";
	static final String JSON_KEY_ROTATE_LIST					= "rotateList";

	static final String JSON_KEY_SUPPORT_INFO                 = "SupportInfo";
	static final String JSON_KEY_SUPP_CODE                 = "supportCode";

	// rendering data
	static final String JSON_KEY_PRINT_AREA         = "printableArea";
	static final String JSON_KEY_PRINT_AREA_WIDTH   = "width";
	static final String JSON_KEY_PRINT_AREA_HEIGHT  = "height";
	static final String JSON_KEY_PRINT_AREA_DUPLEX  = "duplex";
	static final String JSON_KEY_PRINT_AREA_BORDER  = "border";

	static final String JSON_KEY_PRINT_AREA_2         = "printableArea2";
	static final String JSON_KEY_PRINT_AREA_MARGIN_LEFT    = "marginLeft";
	static final String JSON_KEY_PRINT_AREA_MARGIN_RIGHT   = "marginRight";
	static final String JSON_KEY_PRINT_AREA_MARGIN_TOP     = "marginTop";
	static final String JSON_KEY_PRINT_AREA_MARGIN_BOTTOM  = "marginBottom";
	static final String JSON_KEY_PRINT_AREA_MIN     = "min";
	static final String JSON_KEY_PRINT_AREA_MAX     = "max";
	static final String JSON_KEY_PRINT_AREA_BORDERLESS  = "borderless";

	static final String JSON_KEY_MARGINWIDERECOMMENDMEDIA_LIST = "marginWideRecommendMediaList";

    static final String JSON_KEY_PAPERSIZECUSTOMHEIGHTRECOMMENDED           = "papersizeCustomHeightRecommended";
    static final String JSON_KEY_PAPERSIZECUSTOMHEIGHTRECOMMENDED_LIST      = "papersizeCustomHeightRecommendedList";

	static final String JSON_KEY_RENDERING_INPUT_THRESHOLD_PIXELS  = "inputImageLimitValue";

	static final String JSON_KEY_NUMBER     = "number";
	static final String JSON_KEY_PRINTPURPOSE					="printPurpose";
	static final String JSON_KEY_PRINTPURPOSE_LIST				="printPurposeList";

    static final String JSON_KEY_LANG = "lang";

	static final String JSON_KEY_AVAILABLE_SETTINGS_LIST = "availableSettingsList";

    static final int DEVICE_TYPE_CONSUMER = 0;

	// result codes
	static final int CLSS_OK 	                    = 0;
	// error results
	static final int CLSS_ERROR_SOCKET_OPEN 	    = -1;
	/**
	 * Return codes of fetchCapabilities as getCapability sorts them. CLSS_OK produces the
	 * capability lists and CLSS_NOT_SUPPORT produces error 2019. The three negative codes produce
	 * communication error 2004. Any other value is reported with result "busy" and code 2005.
	 */
	static final int CLSS_ERROR_OTHER               = -2;
	static final int CLSS_ERROR_TIMEOUT             = -3;

	/**
	 * A printer that answers fetchCapabilities with this code gets "Not support printer error" and
	 * no lists.
	 */
	static final int CLSS_NOT_SUPPORT               = 1;



    /*----------*/
    /* Error Code*/
    /*----------*/
    static final String JSON_ERR_INIT_CODE                      = "2001";
    /**
     * Error codes sent in the "code" field next to result "false", each paired with the message of
     * the same name below. Most failures are still delivered through callbackContext.success, so
     * the JavaScript side must inspect "result" and "code". Only the unsupported-API actions use
     * the error callback.
     */
    static final String JSON_ERR_ARG_CODE                       = "2002";
    static final String JSON_ERR_GET_VALUE_CODE                 = "2003";
    static final String JSON_ERR_COMM_CODE                      = "2004";
    static final String JSON_ERR_PRINTER_BUSY_CODE              = "2005";
    static final String JSON_ERR_SET_VALUE_CODE                 = "2006";
    static final String JSON_ERR_INVALID_VALUE_CODE             = "2007";
    static final String JSON_ERR_START_PRINT_CODE               = "2008";
    static final String JSON_ERR_STOP_PRINT_CODE                = "2009";
    static final String JSON_ERR_STOP_DISCOVERY_CODE            = "2013";
    static final String JSON_ERR_ADD_PRINTER_CODE               = "2014";
    static final String JSON_ERR_REMOVE_PRINTER_CODE            = "2015";
    static final String JSON_ERR_CREATE_JOB_CODE                = "2016";
    static final String JSON_ERR_DESTROY_JOB_CODE               = "2017";
    static final String JSON_ERR_WIFI_CODE                      = "2018";
    static final String JSON_ERR_NOT_SUPP_CODE                  = "2019";
    static final String JSON_ERR_START_DISCOVERY_CODE           = "2020";
    static final String JSON_ERR_NOT_SUPAPI_CODE               = "2021";

    /*---------------*/
    /* Error Message*/
    /*---------------*/
    static final String JSON_ERR_INIT_MSG                      = "Init error";
    static final String JSON_ERR_ARG_MSG                       = "Argument error";
    static final String JSON_ERR_GET_VALUE_MSG                 = "Getting values error";
    static final String JSON_ERR_COMM_MSG                      = "Communication error";
    static final String JSON_ERR_PRINTER_BUSY_MSG              = "Printer busy error";
    static final String JSON_ERR_SET_VALUE_MSG                 = "Setting values error";
    static final String JSON_ERR_INVALID_VALUE_MSG             = "Invalid values error";
    static final String JSON_ERR_START_PRINT_MSG               = "Start print error";
    static final String JSON_ERR_STOP_PRINT_MSG                = "Stop print error";
    static final String JSON_ERR_STOP_DISCIVERY_MSG            = "Stop discovery error";
    static final String JSON_ERR_ADD_PRINTER_MSG               = "Add printer error";
    static final String JSON_ERR_REMOVE_PRINTER_MSG            = "Remove printer error";
    static final String JSON_ERR_CREATE_JOB_MSG                = "Create job error";
    static final String JSON_ERR_DESTROY_JOB_MSG               = "Destroy job error";
    static final String JSON_ERR_WIFI_MSG                      = "Unconnected Wi-Fi error";
    static final String JSON_ERR_NOT_SUPP_MSG                  = "Not support printer error";
    static final String JSON_ERR_START_DISCOVERY_MSG           = "Start discovery error";
    static final String JSON_ERR_NOT_SUPAPI_MSG               = "Not support API error";


    /*--------------------------------------------*/
    /* JSON data type result                   */
    /*--------------------------------------------*/
    static final String  JSON_KEY_TRUE       = "true";
    /**
     * Results are the strings "true" and "false", plus "busy" in getCapability, never JSON
     * booleans, so callers compare text.
     */
    static final String  JSON_KEY_FALSE      = "false";

	static final String JSON_KEY_PAPERORIENT_LIST		= "paperOrientList";
	static final String JSON_KEY_ROLL_WIDTH     = "rollWidth";

	// Initial settings value
	static final String VALUE_DEFAULT_COPIES = "1";
	/**
	 * Defaults are parsed with Integer.parseInt where a setting is forced rather than taken from
	 * the request. VALUE_DEFAULT_DUPLEX is used for IjCsPrinter image duplex and
	 * VALUE_DEFAULT_BORDERLESS for document border, each only when the printer lists that setting
	 * as available.
	 */
	static final String VALUE_DEFAULT_LOADMEDIA = "1";
	static final String VALUE_DEFAULT_COLORMODE = "1";
	static final String VALUE_DEFAULT_PAPERGAP = "1";
	static final String VALUE_DEFAULT_INPUTBIN = "1";
	static final String VALUE_DEFAULT_DUPLEX = "1";
	static final String VALUE_DEFAULT_BORDERLESS = "1";
	static final String VALUE_DEFAULT_QUALITY	= "1";

	// The monitoring cycle of (milli seconds)
	static final int MONITORING_CYCLE_MILLISECONDS	= 200;

    /**
     * Status keys sent to JavaScript as jobStatus and printerStatus; the print callbacks write the
     * same text as literals. Some job keys and printer keys share one value, so the receiver
     * cannot tell from the text alone which list a value came from.
     */
    static final String STATUS_JOB_PRINTING									= "16_1_printing"; //When printing

    // Idle (job done)
    static final String STATUS_JOB_IDLE										= "3010_26_PrinterStatus_Idle";
    // Succeeded
    static final String STATUS_JOB_SUCCEEDED								= "4000_042_job_status_finished";
    // Canceling
    static final String STATUS_JOB_CANCELING								= "30_1_canceling";
    // Canceled
    static final String STATUS_JOB_CANCELED									= "4000_043_job_status_canceled";
    // Failed
    static final String STATUS_JOB_FAILED           								= "17_6_msg_failed_print";

    // Paper empty (printer error)
    static final String STATUS_JOB_FAILED_PAPER_EMPTY						= "17_1_msg_paper_not_set";
    // Cover open (printer error)
    static final String STATUS_JOB_FAILED_COVER_OPEN						= "17_2_msg_cover_open";
    // Paper jam (printer error)
    static final String STATUS_JOB_FAILED_PAPER_JAM							= "17_3_msg_jam";
    // Cannot connect to printer
    static final String STATUS_JOB_FAILED_CONNECT                           = "17_5_msg_cant_comm_print";

    // Paper empty (printer error)
    static final String STATUS_PRINTER_PAPER_EMPTY							= "17_1_msg_paper_not_set";
    // Cover open (printer error)
    static final String STATUS_PRINTER_COVER_OPEN							= "17_2_msg_cover_open";
    // Paper jam (printer error)
    static final String STATUS_PRINTER_PAPER_JAM							= "17_3_msg_jam";
    // Other errors
    static final String STATUS_PRINTER_GEN_ERR								= "4000_044_printer_status_unknown";
    // Other printer busy (printer error)
    static final String STATUS_PRINTER_BUSY									= "17_8_msg_busy";
    // Cannot communicate with printer
    static final String STATUS_PRINTER_NETWORK_ERR                          = "17_5_msg_cant_comm_print";
    // Check the printer (printer error)
    static final String STATUS_PRINTER_CHECK_PRINTER						= "17_4_msg_chk_printer";
    // The printer configuration values is invalid
    static final String STATUS_PRINTER_INVALID_SETTINGS                     = "70_15_printersettings_notsupport";

	/**
	 * Placeholder stored into a setting when the request leaves that field empty; the getCurrent
	 * actions turn it back into an empty string. It differs from -1, which the job-creation checks
	 * treat as unset, so a field holding this placeholder passes those checks.
	 */
	static final int SETTING_NOT_SUPPORT            = 0xffff;
	/**
	 * Placeholder for an absent custom width or height in IjLfPrinter document settings, equal to
	 * Integer.MAX_VALUE; getCurrentDocSettings reports it as an empty string. Image settings use 0
	 * for the same purpose.
	 */
	static final int SETTING_NOT_SUPPORT_CUSTOM     = 0x7fffffff;

    // margin indexes
    static final int CLSS_MARGIN_LEFT = 1;
    /**
     * Positions inside the four-element margin arrays returned by the input bin capabilities and
     * by CLSSPaperSizeInfo: top at 0, left at 1, bottom at 2, right at 3. A call such as
     * layoutMargin.set(a[0], a[2], a[3], a[1]) therefore passes top, bottom, right and left, in
     * that order.
     */
    static final int CLSS_MARGIN_TOP = 0;
    static final int CLSS_MARGIN_BOTTOM = 2;
    static final int CLSS_MARGIN_RIGHT = 3;

    /**
     * Handler for the latest executePrintExt2 job. A new call replaces it without cancelling the
     * previous one, and cancelPrintExt2 acts only on the latest.
     */
    private static CGAPJobHandler mCgapJobHandler;
    /**
     * True from startDiscovery until stopDiscovery. While it stays true and time remains,
     * onSearchComplete starts another search pass instead of reporting completion.
     */
    private static boolean mKeepSearch;

    /**
     * Locale codes that setLanguage stores as given. Any other non-empty code falls back to en_US
     * and is reported as an argument error.
     */
    static final String[] mLangArray = new String[] {
            "ja_JP","en_US","fr_FR","de_DE","it_IT","es_ES","pt_BR","nl_NL",
            "da_DK","nb_NO","sv_SE","fi_FI","pl_PL","cs_CZ","ru_RU","zh_CN",
            "zh_TW","ko_KR","th_TH","id_ID","tr_TR"};

    /**
     * Printers the actions can address, shared by all plugin instances. Discovery appends new
     * ones, and getRegisteredPrinterList replaces the contents with the saved printers.
     * fetchAndApply swaps an entry for a freshly built object, and removePrinter drops one.
     * Clearing it at discovery start or in the constructor makes every printerId unknown until
     * that printer is found again.
     */
    private static ArrayList<IjPrinter> printerList = new ArrayList<>();
    /**
     * Single search engine reused by every discovery; startSearch stops and reinitialises it
     * before each pass.
     */
    private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();
    /**
     * SVG page descriptions built by createImgJobExt1 and handed to CGAPJobHandler by
     * executePrintExt2. Each createImgJobExt1 call with Wi-Fi on replaces the whole array.
     */
    private static JSONArray mSvgJsonArray = new JSONArray();

    /**
     * Refreshed at the start of every execute call, as is mContext, so later callbacks and
     * handlers use the latest activity.
     */
    private Activity mActivity;
    /**
     * Application id stored by createImgJobExt1 and createDocJob and passed to the handler that
     * executePrintExt2 builds.
     */
    private int mAppId;
    /**
     * Stays open across many replies: one for each newly found printer and one completion message
     * at the end of each search.
     */
    private CallbackContext mCallbackContext_discovery;
    private CallbackContext mCallbackContext_ip;
    /**
     * Callback of the latest executePrint call. The print callbacks read this field for every
     * update, so a new executePrint also receives the updates of a job that is still running.
     */
    private CallbackContext mCallbackContext_print;
    /**
     * Stored before the thread-pool task runs so that the task can reply on it.
     */
    private CallbackContext mCallbackContext_stop_discovery;
    private Context mContext;
    /**
     * Latest job created for an IjCsPrinter; executePrint, cancelPrint and destroyJob reach it
     * only through this field and match it by job id. A new createImgJob or createDocJob for such
     * a printer replaces it.
     */
    private CsPrintJob mJob;
    /**
     * Latest job created for an IjLfPrinter, handled in the same way as mJob.
     */
    private LfPrintJob mLfJob;
    /**
     * Empty until setLanguage runs. Every place that reports lang fills it from the system locale
     * on first use, so it stays fixed after that until setLanguage changes it.
     */
    private String mLang = "";
    /**
     * Print files for the next job. Job creation empties it and adds exactly one file before the
     * job is built.
     */
    private List<PrintFile> mFiles = new ArrayList<>();
    /**
     * Page counter reported as printingPage. executePrint resets it to 1, and onSheetPrinted
     * raises it but never past the copy count.
     */
    private int mPrintingPage = 1;
    /**
     * Network types captured when the discovery usage performs the real Wi-Fi bind. addPrinter
     * reports them once and then resets both to SETTING_NOT_SUPPORT.
     */
    private int mActiveNetworkType = SETTING_NOT_SUPPORT;
    private int mDefaultNetworkType = SETTING_NOT_SUPPORT;
    /**
     * Started by startDiscovery when a time limit is given; onSearchComplete compares its elapsed
     * time with msec to decide whether to search again.
     */
    private CGAPTimer timer = new CGAPTimer();

    /**
     * Discovery time limit read from "time"; 0 means searching continues until stopDiscovery.
     */
    private float msec = 0f;

    /**
     * Set by initSDK; startDiscovery is the only action that checks it.
     */
    private boolean mIsInitSDK = false;

    /**
     * Printer id that executePrint, executePrintExt2 and cancelPrint act on. addPrinter,
     * setDefaultPrinter, getCapability and getIpAddress update it.
     */
    private String mPrinterId ="";


    /**
     * Result of the latest fetchCapabilities call, or -10 after getCapability maps a communication
     * failure that happened while Wi-Fi was off.
     */
    private int mCapResult = CLSS_OK;


    /**
     * Job name from the last createImgJobExt1 call that supplied one; a later call without jobName
     * keeps the older value.
     */
    private String mJobName = null;

    /**
     * Usage name that performed the real Wi-Fi bind, or null when nothing is bound. The unbind is
     * always issued under this name, whichever usage leaves last.
     */
    private String mBindWifiUsage = null;

    /**
     * Usage names currently holding the Wi-Fi binding. Because it is a set, it counts names, not
     * calls: two overlapping operations with the same name share one entry, and the first unbind
     * removes it.
     */
    private final Set<String> mUsageSet = new HashSet<String>();

    /**
     * True while discovery holds its Wi-Fi usage. startDiscovery therefore binds once per session,
     * and stopDiscovery or the end of a search pass releases it once.
     */
    private boolean mIsStartDiscovery = false;

    /**
     * Clears the shared printer list, so a newly created plugin instance starts with no
     * addressable printers, even if another instance had found some.
     */
    public CordovaPrinter() {
        printerList.clear();
    }

	/**
	 * Dispatches one JavaScript call by action name. Each branch parses args.getString(0) as a
	 * JSON object and answers through callbackContext, either at once or from a thread-pool task.
	 * A JSONException raised outside a branch's try block propagates to the caller. The method
	 * returns true for every action, so an action that matches no branch gets no reply.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		mActivity = cordova.getActivity();
		// mContext is the application context; it is what PrinterManager, the job factory and the
		// Wi-Fi helpers receive.
		mContext = cordova.getActivity().getApplicationContext();
		// initSDK always reports success. A missing or non-numeric inputImageLimitValue is only
		// logged and leaves the rendering threshold unchanged; a call without arguments sets the
		// threshold to 0.
		if (action.equals("initSDK")) {
			try{
				if(args.length() > 0) {
					JSONObject jo = new JSONObject(args.getString(0));
					SVGRenderer.setRenderingInputThresholdPixels(jo.getInt("inputImageLimitValue"));
				}
				else {
					SVGRenderer.setRenderingInputThresholdPixels(0);
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			JSONObject result = new JSONObject();
			result.put("result", "true");

			// The SDK is initialised and the printer factories and job strategies are registered
			// before success is sent, so the JavaScript side can continue as soon as it hears
			// back. Of the later actions, only startDiscovery checks mIsInitSDK.
			SdkCore.initializeSdk();
			mIsInitSDK = true;
			IjPrinterFactory.addIjPrinterFactory(IjCsPrinterFactory.getInstance());
			IjPrinterFactory.addIjPrinterFactory(IjLfPrinterFactory.getInstance());
			PrintJobFactory.addCreateStrategy(new CsPrintJobCreateStrategy());
			PrintJobFactory.addCreateStrategy(new LfPrintJobCreateStrategy());
			callbackContext.success(result);
		} else if (action.equals("termSDK")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			result.put("code", "2021");
			result.put("message", "Not support API error");
			callbackContext.error(result);
		} else if (action.equals("setLanguage")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String lang = jo.getString("lang");
				if (lang.isEmpty()) {
					mLang = CgapUtil.getSystemLocale();
				}
				else if (Arrays.asList(mLangArray).contains(lang)) {
					mLang = lang;
				}
				else {
					mLang = "en_US";
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("getVersion")) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", "true");
				result.put("version", "2.8.0");
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("startDiscovery")) {
			JSONObject result = null;
			msec = 0;
			mKeepSearch = true;
			mCallbackContext_discovery = callbackContext;
			try {
				if (!mIsInitSDK) {
					result = new JSONObject();
					result.put("result", "false");
					result.put("code", "2020");
					result.put("message", "Start discovery error");
					callbackContext.success(result);
				}
				else if (CgapUtil.isWifiStateEnabled(mContext)) {
					// The list is emptied before the time argument is checked, so even a rejected
					// time makes all earlier printer ids unknown until those printers are found
					// again.
					printerList.clear();
					JSONObject jo = new JSONObject(args.getString(0));
					boolean valueWithinRange = false;
					// time must pass isPositiveIntAndZero before getLong reads it. A missing key,
					// or missing arguments, throws and is reported as start-discovery error 2020,
					// not as argument error 2002.
					if (CgapUtil.isPositiveIntAndZero(jo.getString("time"))) {
						msec = jo.getLong("time");
						valueWithinRange = true;
					}
					if (valueWithinRange) {
						// Only the first startDiscovery of a session binds Wi-Fi. A second call
						// while the flag is set restarts the search and the timer under the
						// existing binding.
						if (!mIsStartDiscovery) {
							mIsStartDiscovery = true;
							bindWifiNetwork("startDiscovery");
						}
						//Start search
						startSearch();
						// With a limit, the timer runs alongside the search. With time 0 no timer
						// starts, and the search keeps restarting until stopDiscovery clears
						// mKeepSearch.
						if (msec != 0) {
							timer.Start(msec, 100, mSearch);
						}
					}
					else {
						result = new JSONObject();
						result.put("result", "false");
						result.put("code", "2002");
						result.put("message", "Argument error");
						callbackContext.success(result);
					}
				}
				else {
					result = new JSONObject();
					result.put("result", "false");
					result.put("code", "2018");
					result.put("message", "Unconnected Wi-Fi error");
					callbackContext.success(result);
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result = new JSONObject();
				result.put("result", "false");
				result.put("code", "2020");
				result.put("message", "Start discovery error");
				callbackContext.success(result);
			}
		} else if (action.equals("stopDiscovery")) {
			mCallbackContext_stop_discovery = callbackContext;
			if (mIsStartDiscovery) {
				mIsStartDiscovery = false;
				unbindWifiNetwork("startDiscovery");
			}
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					try {
						if (mSearch != null) {
							result.put("result", "true");
							mKeepSearch = false;
							mSearch.stop();
							// The timer is stopped only when a limit was given, which matches the
							// msec != 0 condition under which startDiscovery started it.
							if (msec > 0) {
								timer.Stop();
							}
						}
						else {
							result.put("result", "false");
							result.put("code", "2013");
							result.put("message", "Stop discovery error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
					}
					// The reply goes out even if building it failed, in which case it may be an
					// empty object.
					mCallbackContext_stop_discovery.success(result);
				}
			});
		} else if (action.equals("setCurrentImgSettings")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				boolean invalidArgument = false;
				// A missing key makes getString throw, which the catch below reports as argument
				// error 2002, so every listed field must be present, even if empty.
				if (!CgapUtil.isPositiveInt(jo.getString("size")) ||
					!CgapUtil.isPositiveInt(jo.getString("media")) ||
					!CgapUtil.isPositiveInt(jo.getString("copies"))) {
					invalidArgument = true;
				}
				// The range check runs only when the required fields passed isPositiveInt, so
				// Integer.parseInt never sees a rejected string. For example, copies "150" fails
				// here.
				if (!invalidArgument && (Integer.parseInt(jo.getString("copies")) < 1 || Integer.parseInt(jo.getString("copies")) > 100)) {
					invalidArgument = true;
				}
				// optional values may be empty; non-empty ones have to be positive integers
				if (!jo.getString("borderless").equals("") && jo.getString("borderless") != null && !CgapUtil.isPositiveInt(jo.getString("borderless"))) {
					invalidArgument = true;
				}
				if (!jo.getString("colorMode").equals("") && jo.getString("colorMode") != null && !CgapUtil.isPositiveInt(jo.getString("colorMode"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printQuality").equals("") && jo.getString("printQuality") != null && !CgapUtil.isPositiveInt(jo.getString("printQuality"))) {
					invalidArgument = true;
				}
				if (!jo.getString("inputbinid").equals("") && jo.getString("inputbinid") != null && !CgapUtil.isPositiveInt(jo.getString("inputbinid"))) {
					invalidArgument = true;
				}
				if (!jo.getString("papergap").equals("") && jo.getString("papergap") != null && !CgapUtil.isPositiveInt(jo.getString("papergap"))) {
					invalidArgument = true;
				}
				if (!jo.getString("loadmedia").equals("") && jo.getString("loadmedia") != null && !CgapUtil.isPositiveInt(jo.getString("loadmedia"))) {
					invalidArgument = true;
				}
				if (!jo.getString("multiTrayType").equals("") && jo.getString("multiTrayType") != null && !CgapUtil.isPositiveInt(jo.getString("multiTrayType"))) {
					invalidArgument = true;
				}
				if (!jo.getString("multiTrayObjPos").equals("") && jo.getString("multiTrayObjPos") != null && !CgapUtil.isPositiveInt(jo.getString("multiTrayObjPos"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printPurpose").equals("") && jo.getString("printPurpose") != null && !CgapUtil.isPositiveInt(jo.getString("printPurpose"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printcolormodeIntent").equals("") && jo.getString("printcolormodeIntent") != null && !CgapUtil.isPositiveInt(jo.getString("printcolormodeIntent"))) {
					invalidArgument = true;
				}
				if (!jo.getString("paperOrient").equals("") && jo.getString("paperOrient") != null && !CgapUtil.isPositiveInt(jo.getString("paperOrient"))) {
					invalidArgument = true;
				}
				if (!jo.getString("rollfit").equals("") && jo.getString("rollfit") != null && !CgapUtil.isPositiveInt(jo.getString("rollfit"))) {
					invalidArgument = true;
				}
				if (!jo.getString("paperSave").equals("") && jo.getString("paperSave") != null && !CgapUtil.isPositiveInt(jo.getString("paperSave"))) {
					invalidArgument = true;
				}
				if (!jo.getString("grayscaleThroughMode").equals("") && jo.getString("grayscaleThroughMode") != null && !CgapUtil.isPositiveInt(jo.getString("grayscaleThroughMode"))) {
					invalidArgument = true;
				}
				if (!jo.getString("rotate").equals("") && jo.getString("rotate") != null && !CgapUtil.isPositiveInt(jo.getString("rotate"))) {
					invalidArgument = true;
				}
				if (!jo.getString("fitPage").equals("") && jo.getString("fitPage") != null && !CgapUtil.isPositiveInt(jo.getString("fitPage"))) {
					invalidArgument = true;
				}
				if (!jo.getString("renderingResolution").equals("") && jo.getString("renderingResolution") != null && !CgapUtil.isPositiveInt(jo.getString("renderingResolution"))) {
					invalidArgument = true;
				}
				if (!jo.getString("papersizeCustomWidth").equals("") && jo.getString("papersizeCustomWidth") != null && !CgapUtil.isPositiveInt(jo.getString("papersizeCustomWidth"))) {
					invalidArgument = true;
				}
				if (!jo.getString("papersizeCustomHeight").equals("") && jo.getString("papersizeCustomHeight") != null && !CgapUtil.isPositiveInt(jo.getString("papersizeCustomHeight"))) {
					invalidArgument = true;
				}
				if (!jo.getString("imageCorrection").equals("") && jo.getString("imageCorrection") != null && !CgapUtil.isPositiveInt(jo.getString("imageCorrection"))) {
					invalidArgument = true;
				}
				if (!jo.getString("sharpness").equals("") && jo.getString("sharpness") != null && !CgapUtil.isPositiveInt(jo.getString("sharpness"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printScaling").equals("") && jo.getString("printScaling") != null && !CgapUtil.isPositiveInt(jo.getString("printScaling"))) {
					invalidArgument = true;
				}
				if (!jo.getString("borderlessExtension").equals("") && jo.getString("borderlessExtension") != null && !CgapUtil.isPositiveInt(jo.getString("borderlessExtension"))) {
					invalidArgument = true;
				}
				// An invalid request is marked here but does not return early. The printer branch
				// below is skipped for it, and the else branch writes the same argument error
				// again.
				if (invalidArgument) {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}

				// The lookup runs even for an invalid request. An unknown printerId, like invalid
				// input, ends in argument error 2002.
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null && !invalidArgument) {
					int size = 0;
					int media = 0;
					int border = 0;
					int color = 0;
					int quality = 0;
					int inputBin = 0;
					int paperGap = 0;
					int loadMediaType = 0;
					int multiTrayType = 0;
					int multiTrayPos = 0;
					int copies = 0;
					int imagecorrection = 0;
					int sharpness = 0;
					int printscaling = 0;
					int borderlessextension = 0;
					int printColorModeIntent = 0;

					// The current values are saved before the new ones are applied, because the
					// printer judges only the combined settings. If isPrintableSettings rejects
					// the combination, every saved field is written back.
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						CsPrintSettings settings = csPrinter.getImgPrintSettings();

						size = settings.getSize();
						media = settings.getMedia();
						border = settings.getBorder();
						color = settings.getColor();
						quality = settings.getQuality();
						inputBin = settings.getInputBin();
						paperGap = settings.getPaperGap();
						loadMediaType = settings.getLoadMediaType();
						multiTrayType = settings.getMultiTrayType();
						multiTrayPos = settings.getMultiTrayPos();
						copies = settings.getCopies();
						imagecorrection = settings.getImagecorrection();
						sharpness = settings.getSharpness();
						printscaling = settings.getPrintscaling();
						borderlessextension = settings.getBorderlessextension();
						printColorModeIntent = settings.getPrintColorModeIntent();

						// size and media are required, so they are written without an empty check;
						// getInt accepts their string form.
						settings.setSize(jo.getInt("size"));
						settings.setMedia(jo.getInt("media"));

						// When the printer lists a duplex setting (key 2), image settings always
						// get VALUE_DEFAULT_DUPLEX; the request does not choose duplex for images.
						if (csPrinter.getAvailablePrintSettings(2) != null) {
							settings.setDuplex(Integer.parseInt(VALUE_DEFAULT_DUPLEX));
						}

						// Border changes only when the printer lists a border setting (key 3) and
						// the request supplies one; otherwise the old border stays. The fields
						// below differ: an empty value resets them to SETTING_NOT_SUPPORT.
						if (csPrinter.getAvailablePrintSettings(3) != null) {
							if (!jo.getString("borderless").equals("")) {
								settings.setBorder(jo.getInt("borderless"));
							}
						}

						// SETTING_NOT_SUPPORT marks a value that is not set
						if (!jo.getString("colorMode").equals("")) {
							settings.setColor(jo.getInt("colorMode"));
						}
						else {
							settings.setColor(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("printQuality").equals("")) {
							settings.setQuality(jo.getInt("printQuality"));
						}
						else {
							settings.setQuality(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("inputbinid").equals("")) {
							settings.setInputBin(jo.getInt("inputbinid"));
						}
						else {
							settings.setInputBin(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("papergap").equals("")) {
							settings.setPaperGap(jo.getInt("papergap"));
						}
						else {
							settings.setPaperGap(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("loadmedia").equals("")) {
							settings.setLoadMediaType(jo.getInt("loadmedia"));
						}
						else {
							settings.setLoadMediaType(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("multiTrayType").equals("")) {
							settings.setMultiTrayType(jo.getInt("multiTrayType"));
						}
						else {
							settings.setMultiTrayType(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("multiTrayObjPos").equals("")) {
							settings.setMultiTrayPos(jo.getInt("multiTrayObjPos"));
						}
						else {
							settings.setMultiTrayPos(SETTING_NOT_SUPPORT);
						}

						// copies was range-checked above and is always written.
						settings.setCopies(jo.getInt("copies"));

						if (!jo.getString("imageCorrection").equals("")) {
							settings.setImagecorrection(jo.getInt("imageCorrection"));
						}
						else {
							settings.setImagecorrection(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("sharpness").equals("")) {
							settings.setSharpness(jo.getInt("sharpness"));
						}
						else {
							settings.setSharpness(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("printScaling").equals("")) {
							settings.setPrintscaling(jo.getInt("printScaling"));
						}
						else {
							settings.setPrintscaling(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("borderlessExtension").equals("")) {
							settings.setBorderlessextension(jo.getInt("borderlessExtension"));
						}
						else {
							settings.setBorderlessextension(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("printcolormodeIntent").equals("")) {
							settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
						}
						else {
							settings.setColorModeIntent(SETTING_NOT_SUPPORT);
						}

						// isPrintableSettings sees all new values at once. On rejection each saved
						// value is restored and the reply carries invalid-values error 2007.
						if (!csPrinter.isPrintableSettings(settings)) {
							settings.setSize(size);
							settings.setMedia(media);
							settings.setBorder(border);
							settings.setColor(color);
							settings.setQuality(quality);
							settings.setInputBin(inputBin);
							settings.setPaperGap(paperGap);
							settings.setLoadMediaType(loadMediaType);
							settings.setMultiTrayType(multiTrayType);
							settings.setMultiTrayPos(multiTrayPos);
							settings.setCopies(copies);
							settings.setImagecorrection(imagecorrection);
							settings.setSharpness(sharpness);
							settings.setPrintscaling(printscaling);
							settings.setBorderlessextension(borderlessextension);
							settings.setColorModeIntent(printColorModeIntent);

							result.put("result", "false");
							result.put("code", "2007");
							result.put("message", "Invalid values error");
						}
					}
					else {

						// Settings for an IjLfPrinter are applied with no printability check and
						// no restore. After the plain fields, this branch also derives the print
						// area from the input bin margins, which createImgJob later copies into
						// the job settings.
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings settings = lfPrinter.getImgPrintSettings();

						int paperSize = jo.getInt("size");
						settings.setSize(paperSize);

						// borderless starts from the stored border, so the margin choice below
						// follows the effective setting even when the request leaves the field
						// empty.
						int borderless = settings.getBorder();
						if (lfPrinter.getAvailablePrintSettings(3) != null) {
							if (!jo.getString("borderless").equals("")) {
								borderless = jo.getInt("borderless");
								settings.setBorder(borderless);
							}
						}

						if (!jo.getString("colorMode").equals("")) {
							settings.setColor(jo.getInt("colorMode"));
						}
						else {
							settings.setColor(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("printQuality").equals("")) {
							settings.setQuality(jo.getInt("printQuality"));
						}
						else {
							settings.setQuality(SETTING_NOT_SUPPORT);
						}

						// An empty inputbinid leaves inputBinId at 0, and the lookup below
						// searches for 0 like any other id.
						int inputBinId = 0;
						if (!jo.getString("inputbinid").equals("")) {
							inputBinId = jo.getInt("inputbinid");
							settings.setInputBin(inputBinId);
						}
						else {
							settings.setInputBin(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("printPurpose").equals("")) {
							settings.setPrintPurpose(jo.getInt("printPurpose"));
						}
						else {
							settings.setPrintPurpose(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("printcolormodeIntent").equals("")) {
							settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
						}
						else {
							settings.setColorModeIntent(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("paperOrient").equals("")) {
							settings.setOrient(jo.getInt("paperOrient"));
						}
						else {
							settings.setOrient(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("rollfit").equals("")) {
							settings.setRollFit(jo.getInt("rollfit"));
						}
						else {
							settings.setRollFit(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("paperSave").equals("")) {
							settings.setPaperSave(jo.getInt("paperSave"));
						}
						else {
							settings.setPaperSave(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("grayscaleThroughMode").equals("")) {
							settings.setPrefPrintSettingGrayScaleThrough(jo.getInt("grayscaleThroughMode"));
						}
						else {
							settings.setPrefPrintSettingGrayScaleThrough(SETTING_NOT_SUPPORT);
						}

						// rotate stays 0 for the layout calculation when the request gives none,
						// even though the stored setting becomes SETTING_NOT_SUPPORT.
						int rotate = 0;
						if (!jo.getString("rotate").equals("")) {
							rotate = jo.getInt("rotate");
							settings.setImageRotate(rotate);
						}
						else {
							settings.setImageRotate(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("fitPage").equals("")) {
							settings.setFitPage(jo.getInt("fitPage"));
						}
						else {
							settings.setFitPage(SETTING_NOT_SUPPORT);
						}

						if (!jo.getString("renderingResolution").equals("")) {
							settings.setResolution(jo.getInt("renderingResolution"));
						}
						else {
							settings.setResolution(SETTING_NOT_SUPPORT);
						}

						// A custom size is stored only when both width and height are given. If
						// either is empty, both become 0, and getCurrentImgSettings reports 0 as
						// empty; for example, width "2000" with an empty height stores (0, 0).
						int papersizeCustomWidth = 0;
						int papersizeCustomHeight = 0;
						if (!jo.getString("papersizeCustomWidth").equals("")) {
							if (!jo.getString("papersizeCustomHeight").equals("")) {
								papersizeCustomWidth = jo.getInt("papersizeCustomWidth");
								papersizeCustomHeight = jo.getInt("papersizeCustomHeight");
								settings.setCustomSize(papersizeCustomWidth, papersizeCustomHeight);
							}
							else {
								settings.setCustomSize(0, 0);
							}
						}
						else {
							settings.setCustomSize(0, 0);
						}

						// index of the selected input bin; equals the bin count when it is not found
						int inputbinIndex;
						for (inputbinIndex = 0; inputbinIndex < lfPrinter.getCapInputBinLength(); inputbinIndex++) {
							if (inputBinId == lfPrinter.getCapInputBinId(inputbinIndex)) {
								break;
							}
						}

						CNLFMargin layoutMargin = new CNLFMargin();

						long printAreaLeft = 0;
						long printAreaTop = 0;

						// A border value of 1 selects the bin's border margin table, and any other
						// value selects the borderless table. The top and left margins of the
						// chosen table also become the origin of the print area.
						if (borderless == 1) {
							long [] inputBinMarginBorderArray = lfPrinter.getCapInputBinMarginBorder(inputbinIndex);
							layoutMargin.set(inputBinMarginBorderArray[0], inputBinMarginBorderArray[2], inputBinMarginBorderArray[3], inputBinMarginBorderArray[1]);
							printAreaTop = inputBinMarginBorderArray[CLSS_MARGIN_TOP];
							printAreaLeft = inputBinMarginBorderArray[CLSS_MARGIN_LEFT];
						}
						else {
							int[] inputBinMarginBorderlessArray = lfPrinter.getCapInputBinMarginBorderless(inputbinIndex);
							layoutMargin.set(inputBinMarginBorderlessArray[0], inputBinMarginBorderlessArray[2], inputBinMarginBorderlessArray[3], inputBinMarginBorderlessArray[1]);
							printAreaTop = inputBinMarginBorderlessArray[CLSS_MARGIN_TOP];
							printAreaLeft = inputBinMarginBorderlessArray[CLSS_MARGIN_LEFT];
						}

						// For the user-defined size, the printable area is the custom size minus
						// the margin on both sides. Example: width 4800 with left margin 60 gives
						// 4800 - 2*60 = 4680, while a negative margin of -30 widens it to 4860.
						// The results are narrowed to int.
						if (paperSize == CLSS_USER_DEFINITION_SIZE) {

							settings.setPrintArea(
								(int)printAreaLeft,
								(int)printAreaTop,
								(int)(papersizeCustomWidth - (printAreaLeft*2)),
								(int)(papersizeCustomHeight - (printAreaTop*2)));
							// The size is written again after the print area, so
							// CLSS_USER_DEFINITION_SIZE is the final stored size.
							settings.setSize(CLSS_USER_DEFINITION_SIZE);
						}
						else {
							// For a fixed size, the pixel area of the paper inside the margins is
							// computed first. That area is then the image size for the layout
							// calculation, whose printAreaWidth and printAreaHeight become the
							// stored print area.
							CNLFPrintareaSize printAreaSize = new CNLFPrintareaSize();
							CNLFFixedSizePrintInformation layoutFixedSizePrintInformation = new CNLFFixedSizePrintInformation();
							// The fixed-size step always uses DEFAULT_DPI, whatever
							// renderingResolution is, so the pixel size handed to the layout is at
							// 600 dpi even when the layout itself runs at 300.
							layoutFixedSizePrintInformation.set(paperSize, layoutMargin, DEFAULT_DPI);
							//calculate fixed size print area
							CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(layoutFixedSizePrintInformation, printAreaSize);

							//Layout Information calculation
							CNLFPrintsettings layoutPrintSettings = new CNLFPrintsettings();
							CNLFLayoutInformation layoutInformation = new CNLFLayoutInformation();

							layoutPrintSettings.imagePixelWidth = printAreaSize.printAreaPixelWidth;
							layoutPrintSettings.imagePixelHeight = printAreaSize.printAreaPixelHeight;
							layoutPrintSettings.borderless = settings.getBorder();
							layoutPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED;
							layoutPrintSettings.paperSize = settings.getSize();
							// Example: renderingResolution 2 lays out at 600 dpi, while 1 or the
							// placeholder from an empty field lays out at 300 dpi.
							if (settings.getResolution() == 2) {
								layoutPrintSettings.dpi = DEFAULT_DPI;
							}
							else {
								layoutPrintSettings.dpi = DPI_300;
							}

							layoutPrintSettings.rotateManual = rotate;

							// maxMargin takes the absolute value of the top margin: -12 becomes
							// 12, and 12 stays 12.
							if (printAreaTop < 0) {
								layoutPrintSettings.maxMargin = -1*printAreaTop;
							}
							else {
								layoutPrintSettings.maxMargin = printAreaTop;
							}

							// input bin 37 is cut paper, 38 to 40 are roll paper
							if (inputBinId == CLSS_INPUTBIN_TYPE_CUT) {
								layoutPrintSettings.inputbinType = CNLF_Define.CNLF_INPUTBIN_TYPE_CUT;
							}
							else if ((inputBinId == CLSS_INPUTBINID_ROLL_AUTO) ||
									   (inputBinId == CLSS_INPUTBINID_ROLL_01) ||
									   (inputBinId == CLSS_INPUTBINID_ROLL_02)) {
								layoutPrintSettings.inputbinType = CNLF_Define.CNLF_INPUTBIN_TYPE_ROLL;
							}
							// The origin stays at the margin offsets; only width and height come
							// from the layout result, narrowed from long to int.
							CNLFCalcLayoutInformation.cnlfGetLayoutInformation(layoutPrintSettings, layoutInformation);
							settings.setPrintArea((int)printAreaLeft,(int)printAreaTop,
								(int)layoutInformation.printAreaWidth, (int)layoutInformation.printAreaHeight);
						}

						// copies is written last for IjLfPrinter, so a failure earlier in this
						// branch leaves the values already written in place.
						settings.setCopies(jo.getInt("copies"));
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			} catch (CLSS_Exception | ArrayIndexOutOfBoundsException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("setCurrentDocSettings")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				if ((!CgapUtil.isPositiveInt(jo.getString("size")) && !jo.getString("size").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("media")) && !jo.getString("media").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("duplex")) && !jo.getString("duplex").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("colorMode")) && !jo.getString("colorMode").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printQuality")) && !jo.getString("printQuality").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("inputbinid")) && !jo.getString("inputbinid").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("papergap")) && !jo.getString("papergap").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("loadmedia")) && !jo.getString("loadmedia").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("copies")) && !jo.getString("copies").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("multiTrayType")) && !jo.getString("multiTrayType").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("multiTrayObjPos")) && !jo.getString("multiTrayObjPos").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printPurpose")) && !jo.getString("printPurpose").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printcolormodeIntent")) && !jo.getString("printcolormodeIntent").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("paperOrient")) && !jo.getString("paperOrient").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("rollfit")) && !jo.getString("rollfit").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("paperSave")) && !jo.getString("paperSave").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("grayscaleThroughMode")) && !jo.getString("grayscaleThroughMode").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("rotate")) && !jo.getString("rotate").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("fitPage")) && !jo.getString("fitPage").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("renderingResolution")) && !jo.getString("renderingResolution").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("papersizeCustomWidth")) && !jo.getString("papersizeCustomWidth").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("papersizeCustomHeight")) && !jo.getString("papersizeCustomHeight").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("imageCorrection")) && !jo.getString("imageCorrection").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("sharpness")) && !jo.getString("sharpness").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printScaling")) && !jo.getString("printScaling").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("borderlessExtension")) && !jo.getString("borderlessExtension").equals(""))) {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				} else {
					// The empty check comes first, so Integer.parseInt never sees an empty copies
					// string.
					if (jo.getString("copies").equals("") || Integer.parseInt(jo.getString("copies")) < 1 || Integer.parseInt(jo.getString("copies")) > 100) {
						result.put("result", "false");
						result.put("code", "2002");
						result.put("message", "Argument error");
					} else {
						// The printer is looked up only after validation passes; an unknown id
						// gives argument error 2002.
						IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
						if (targetPrinter != null) {
							int size = 0;
							int media = 0;
							int duplex = 0;
							int color = 0;
							int quality = 0;
							int inputBin = 0;
							int paperGap = 0;
							int loadMediaType = 0;
							int multiTrayType = 0;
							int multiTrayPos = 0;
							int copies = 0;
							int imagecorrection = 0;
							int sharpness = 0;
							int printscaling = 0;
							int borderlessextension = 0;
							int printColorModeIntent = 0;


							if (targetPrinter instanceof IjCsPrinter) {
								IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
								// As in the image path, all current values are saved for a
								// restore. Duplex comes from the request here, or
								// SETTING_NOT_SUPPORT when empty. Border is forced to
								// VALUE_DEFAULT_BORDERLESS whenever the printer lists a border
								// setting.
								CsPrintSettings settings = csPrinter.getDocPrintSettings();

								size = settings.getSize();
								media = settings.getMedia();
								duplex = settings.getDuplex();
								color = settings.getColor();
								quality = settings.getQuality();
								inputBin = settings.getInputBin();
								paperGap = settings.getPaperGap();
								loadMediaType = settings.getLoadMediaType();
								multiTrayType = settings.getMultiTrayType();
								multiTrayPos = settings.getMultiTrayPos();
								copies = settings.getCopies();
								imagecorrection = settings.getImagecorrection();
								sharpness = settings.getSharpness();
								printscaling = settings.getPrintscaling();
								borderlessextension = settings.getBorderlessextension();
								printColorModeIntent = settings.getPrintColorModeIntent();

								settings.setSize(jo.getInt("size"));
								settings.setMedia(jo.getInt("media"));
								if (!jo.getString("duplex").equals("")) {
									settings.setDuplex(jo.getInt("duplex"));
								}
								else {
									settings.setDuplex(SETTING_NOT_SUPPORT);
								}

								if (csPrinter.getAvailablePrintSettings(3) != null) {
									settings.setBorder(Integer.parseInt(VALUE_DEFAULT_BORDERLESS));
								}


								if (!jo.getString("colorMode").equals("")) {
									settings.setColor(jo.getInt("colorMode"));
								}
								else {
									settings.setColor(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("printQuality").equals("")) {
									settings.setQuality(jo.getInt("printQuality"));
								}
								else {
									settings.setQuality(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("inputbinid").equals("")) {
									settings.setInputBin(jo.getInt("inputbinid"));
								}
								else {
									settings.setInputBin(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("papergap").equals("")) {
									settings.setPaperGap(jo.getInt("papergap"));
								}
								else {
									settings.setPaperGap(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("loadmedia").equals("")) {
									settings.setLoadMediaType(jo.getInt("loadmedia"));
								}
								else {
									settings.setLoadMediaType(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("multiTrayType").equals("")) {
									settings.setMultiTrayType(jo.getInt("multiTrayType"));
								}
								else {
									settings.setMultiTrayType(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("multiTrayObjPos").equals("")) {
									settings.setMultiTrayPos(jo.getInt("multiTrayObjPos"));
								}
								else {
									settings.setMultiTrayPos(SETTING_NOT_SUPPORT);
								}

								settings.setCopies(jo.getInt("copies"));

								if (!jo.getString("imageCorrection").equals("")) {
									settings.setImagecorrection(jo.getInt("imageCorrection"));
								}
								else {
									settings.setImagecorrection(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("sharpness").equals("")) {
									settings.setSharpness(jo.getInt("sharpness"));
								}
								else {
									settings.setSharpness(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("printScaling").equals("")) {
									settings.setPrintscaling(jo.getInt("printScaling"));
								}
								else {
									settings.setPrintscaling(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("borderlessExtension").equals("")) {
									settings.setBorderlessextension(jo.getInt("borderlessExtension"));
								}
								else {
									settings.setBorderlessextension(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("printcolormodeIntent").equals("")) {
									settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
								}
								else {
									settings.setColorModeIntent(SETTING_NOT_SUPPORT);
								}

								// A rejected combination restores every saved field and reports
								// invalid-values error 2007; border is not among the saved fields.
								if (!csPrinter.isPrintableSettings(settings)) {
									settings.setSize(size);
									settings.setMedia(media);
									settings.setDuplex(duplex);
									settings.setColor(color);
									settings.setQuality(quality);
									settings.setInputBin(inputBin);
									settings.setPaperGap(paperGap);
									settings.setLoadMediaType(loadMediaType);
									settings.setMultiTrayType(multiTrayType);
									settings.setMultiTrayPos(multiTrayPos);
									settings.setCopies(copies);
									settings.setImagecorrection(imagecorrection);
									settings.setSharpness(sharpness);
									settings.setPrintscaling(printscaling);
									settings.setBorderlessextension(borderlessextension);
									settings.setColorModeIntent(printColorModeIntent);

									result.put("result", "false");
									result.put("code", "2007");
									result.put("message", "Invalid values error");
								}
							}
							else {
								// IjLfPrinter document settings are written directly, with no
								// printability check and no print-area calculation; the layout
								// work is done only for image settings.
								IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
								LfPrintSettings settings = lfPrinter.getDocPrintSettings();

								settings.setSize(jo.getInt("size"));
								if (lfPrinter.getAvailablePrintSettings(3) != null) {
									settings.setBorder(Integer.parseInt(VALUE_DEFAULT_BORDERLESS));
								}


								if (!jo.getString("colorMode").equals("")) {
									settings.setColor(jo.getInt("colorMode"));
								}
								else {
									settings.setColor(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("printQuality").equals("")) {
									settings.setQuality(jo.getInt("printQuality"));
								}
								else {
									settings.setQuality(SETTING_NOT_SUPPORT);
								}


								if (!jo.getString("inputbinid").equals("")) {
									settings.setInputBin(jo.getInt("inputbinid"));
								}
								else {
									settings.setInputBin(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("printPurpose").equals("")) {
									settings.setPrintPurpose(jo.getInt("printPurpose"));
								}
								else {
									settings.setPrintPurpose(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("printcolormodeIntent").equals("")) {
									settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
								}
								else {
									settings.setColorModeIntent(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("paperOrient").equals("")) {
									settings.setOrient(jo.getInt("paperOrient"));
								}
								else {
									settings.setOrient(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("rollfit").equals("")) {
									settings.setRollFit(jo.getInt("rollfit"));
								}
								else {
									settings.setRollFit(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("paperSave").equals("")) {
									settings.setPaperSave(jo.getInt("paperSave"));
								}
								else {
									settings.setPaperSave(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("grayscaleThroughMode").equals("")) {
									settings.setPrefPrintSettingGrayScaleThrough(jo.getInt("grayscaleThroughMode"));
								}
								else {
									settings.setPrefPrintSettingGrayScaleThrough(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("rotate").equals("")) {
									settings.setImageRotate(jo.getInt("rotate"));
								}
								else {
									settings.setImageRotate(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("fitPage").equals("")) {
									settings.setFitPage(jo.getInt("fitPage"));
								}
								else {
									settings.setFitPage(SETTING_NOT_SUPPORT);
								}

								if (!jo.getString("renderingResolution").equals("")) {
									settings.setResolution(jo.getInt("renderingResolution"));
								}
								else {
									settings.setResolution(SETTING_NOT_SUPPORT);
								}

								// SETTING_NOT_SUPPORT_CUSTOM marks a custom dimension that is not set
								if (!jo.getString("papersizeCustomWidth").equals("")) {
									int customWidth = jo.getInt("papersizeCustomWidth");
									if (!jo.getString("papersizeCustomHeight").equals("")) {
										int customHeight = jo.getInt("papersizeCustomHeight");
										settings.setCustomSize(customWidth, customHeight);
									}
									else {
										// Each custom dimension is stored on its own. Width "3000"
										// with an empty height stores (3000,
										// SETTING_NOT_SUPPORT_CUSTOM), and two empty fields store
										// the placeholder twice.
										settings.setCustomSize(customWidth, SETTING_NOT_SUPPORT_CUSTOM);
									}
								}
								else {
									if (!jo.getString("papersizeCustomHeight").equals("")) {
										int customHeight = jo.getInt("papersizeCustomHeight");
										settings.setCustomSize(SETTING_NOT_SUPPORT_CUSTOM, customHeight);
									}
									else {
										settings.setCustomSize(SETTING_NOT_SUPPORT_CUSTOM, SETTING_NOT_SUPPORT_CUSTOM);
									}
								}

								settings.setCopies(jo.getInt("copies"));
							}
						}
						else {
							result.put("result", "false");
							result.put("code", "2002");
							result.put("message", "Argument error");
						}
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("setCurrentImgSettings2Default")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						int ret = csPrinter.applyDefaultImgPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						int ret = lfPrinter.applyDefaultImgPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2006");
					result.put("message", "Setting values error");
				}

			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2006");
				result.put("message", "Setting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("setCurrentDocSettings2Default")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						int ret = csPrinter.applyDefaultDocPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						int ret = lfPrinter.applyDefaultDocPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2006");
					result.put("message", "Setting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2006");
				result.put("message", "Setting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("checkImgSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					boolean ret = true;
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						ret = csPrinter.isPrintableSettings(csPrinter.getImgPrintSettings());
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings lfPrinterSettings = lfPrinter.getImgPrintSettings();
					}
					if (ret) {
						result.put("result", "true");
					}
					else {
						result.put("result", "false");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			callbackContext.success(result);
		} else if (action.equals("checkDocSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					boolean ret = true;
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						ret = csPrinter.isPrintableSettings(csPrinter.getDocPrintSettings());
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings lfPrinterSettings = lfPrinter.getDocPrintSettings();
					}
					if (ret) {
						result.put("result", "true");
					}
					else {
						result.put("result", "false");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			callbackContext.success(result);
		} else if (action.equals("getPrinterStatus")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			result.put("code", "2021");
			result.put("message", "Not support API error");
			callbackContext.error(result);
		} else if (action.equals("getPrintableAreaForRollFit")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			result.put("code", "2021");
			result.put("message", "Not support API error");
			callbackContext.error(result);
		} else if (action.equals("getPrintableAreaForRollFit2")) {
			JSONObject result = new JSONObject();
			bindWifiNetwork("getPrintableAreaForRollFit2");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				// The printer is cast to IjLfPrinter; when the id is unknown, the reply is an
				// empty object with no result field.
				IjLfPrinter lfPrinter = (IjLfPrinter) getPrinter(jo.getString("printerId"));
				if (lfPrinter != null) {
					LfPrintSettings settings = lfPrinter.getImgPrintSettings();
					CNLFPrintsettings layoutPrintSettings = new CNLFPrintsettings();
					CNLFLayoutInformation layoutInformation = new CNLFLayoutInformation();
					String printableWidth = jo.getString("width");
					String printableHeight = jo.getString("height");
					String rollPaperWidth = jo.getString("rollWidth");

					// width, height and rollWidth arrive as strings and are parsed with
					// Long.parseLong.
					layoutPrintSettings.imagePixelWidth = Long.parseLong(printableWidth);
					layoutPrintSettings.imagePixelHeight = Long.parseLong(printableHeight);
					layoutPrintSettings.rollPaperWidth = Long.parseLong(rollPaperWidth);
					layoutPrintSettings.borderless = settings.getBorder();
					layoutPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT;
					if (settings.getResolution() == 2) {
						layoutPrintSettings.dpi = DEFAULT_DPI;
					}
					else {
						layoutPrintSettings.dpi = DPI_300;
					}
					layoutPrintSettings.rotateManual = settings.getImageRotate();
					// Here maxMargin is the absolute value of the stored left edge of the print
					// area, not of a top margin: -40 becomes 40.
					if (settings.getPrintAreaLeft() < 0) {
						layoutPrintSettings.maxMargin = settings.getPrintAreaLeft() * -1;
					}
					else {
						layoutPrintSettings.maxMargin = settings.getPrintAreaLeft();
					}
					// The layout runs in roll-fit mode, and the reply reads both its print area
					// and its custom paper width and height.
					CNLFCalcLayoutInformation.cnlfGetLayoutInformation(layoutPrintSettings, layoutInformation);
					JSONObject printableArea = new JSONObject();
					int inputBin = settings.getInputBin();
					int border = settings.getBorder();
					// index of the selected input bin; equals the bin count when it is not found
					int inputbinIndex;
					for (inputbinIndex = 0; inputbinIndex < lfPrinter.getCapInputBinLength(); inputbinIndex++) {
						if (inputBin == lfPrinter.getCapInputBinId(inputbinIndex)) {
							break;
						}
					}
					CNLFMargin layoutMargin = new CNLFMargin();

					// The margins of the stored input bin are reported as they are: border value 1
					// selects the border table, and any other value selects the borderless table.
					// They do not feed into the layout calculated above.
					if (border == 1) {
						long [] inputBinMarginBorderArray = lfPrinter.getCapInputBinMarginBorder(inputbinIndex);
						layoutMargin.set(inputBinMarginBorderArray[0], inputBinMarginBorderArray[2], inputBinMarginBorderArray[3], inputBinMarginBorderArray[1]);
					}
					else {
						int[] inputBinMarginBorderlessArray = lfPrinter.getCapInputBinMarginBorderless(inputbinIndex);
						layoutMargin.set(inputBinMarginBorderlessArray[0], inputBinMarginBorderlessArray[2], inputBinMarginBorderlessArray[3], inputBinMarginBorderlessArray[1]);
					}

					printableArea.put("width", layoutInformation.printAreaWidth);
					printableArea.put("height", layoutInformation.printAreaHeight);
					printableArea.put("customWidth", layoutInformation.customPaperWidth);
					printableArea.put("customHeight", layoutInformation.customPaperHeight);
					printableArea.put("marginTop", layoutMargin.topMargin);
					printableArea.put("marginBottom", layoutMargin.bottomMargin);
					printableArea.put("marginRight", layoutMargin.rightMargin);
					printableArea.put("marginLeft", layoutMargin.leftMargin);
					result.put("printableArea", printableArea);
					result.put("result", "true");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			catch (CLSS_Exception | ArrayIndexOutOfBoundsException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}

			// The unbind and the reply run on every path, including parse and capability failures.
			unbindWifiNetwork("getPrintableAreaForRollFit2");
			callbackContext.success(result);
		} else if (action.equals("getRollWidthList")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printID = jo.getString("printerId");

				if (CgapUtil.isWifiStateEnabled(mContext)) {
					bindWifiNetwork("getRollWidthList");
					IjPrinter targetPrinter = getPrinter(printID);
					if (targetPrinter != null) {
						if (targetPrinter instanceof IjLfPrinter) {
							IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
							// The printer address is refreshed from the Wi-Fi broadcast address
							// before the capabilities are read; a non-zero result ends in
							// getting-values error 2003.
							int ret = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
							if (ret == 0) {
								JSONObject rollWidthJsonObj = new JSONObject();
								// Each bin becomes an entry keyed by its id as text, for example
								// {"38":{"width":...}}. The width is looked up from the paper size
								// of that bin.
								for (int idx = 0; idx < lfPrinter.getCapInputBinLength(); idx++) {
									JSONObject oneRollWidthJsonObj = new JSONObject();
									int inputbinId = lfPrinter.getCapInputBinId(idx);
									oneRollWidthJsonObj.put("width", lfPrinter.getPaperSizeWidth(lfPrinter.getCapInputBin(idx)));
									rollWidthJsonObj.put(String.valueOf(inputbinId), oneRollWidthJsonObj);
								}
								result.put("printableArea", rollWidthJsonObj);
								result.put("result", "true");
							}
							else {
								result.put("result", "false");
								result.put("code", "2003");
								result.put("message", "Getting values error");
							}
						}
						else {
							// For an IjCsPrinter the reply is result "false" with no code, and an
							// unknown printer gives an empty object.
							result.put("result", "false");
						}
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			// The unbind runs on every path, including those that never bound. setWifiNetwork then
			// removes a name that is not in the set, which changes nothing.
			unbindWifiNetwork("getRollWidthList");
			callbackContext.success(result);
		} else if (action.equals("setPrinterName")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jsonObj = new JSONObject(args.getString(0));
				String printID = jsonObj.getString("printerId");
				String printName = jsonObj.getString("printerName");
				IjPrinter targetPrinter = getPrinter(printID);

				if (targetPrinter != null) {
					targetPrinter.setNickname(printName);
				}
				else {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}

			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("createImgJob")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					int ret = 0;
					// the Wi-Fi network is released only when it has been bound
					boolean bound = false;

					try {
						JSONObject jo = new JSONObject(args.getString(0));
						String printID = jo.getString("printerId");
						// result starts as "false", so every early exit reports failure without
						// setting it again.
						result.put("result", "false");
						String printImage = jo.getString("printImage");
						File imageFile = new File(printImage);
						if (imageFile.exists() && imageFile.isFile()) {
							String stringUri = "file://" + printImage;
							PrintJobFactory factory = new PrintJobFactory(mContext);
							PrintFile printImageFile = new PrintFile(Uri.parse(stringUri));
							// The shared mFiles list is emptied and refilled, so it holds just
							// this image when the job is built.
							mFiles.clear();
							mFiles.add(printImageFile);

							IjPrinter targetPrinter = getPrinter(printID);
							if (targetPrinter != null) {
								// applicationId is read only after the printer is found; a missing
								// id throws and is reported as argument error 2002.
								int appId = jo.getInt("applicationId");
								if (targetPrinter instanceof IjCsPrinter) {
									IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
									CsPrintSettings setting = new CsPrintSettings();
									// Binding comes before updateIpAddress so that the address
									// refresh goes over Wi-Fi. bound records that an unbind is
									// owed at the end.
									bindWifiNetwork("createImgJob");
									bound = true;
									ret = csPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										// The values are copied into a fresh CsPrintSettings, so
										// settings actions that run after this call do not change
										// the job's own settings object.
										setting.setMedia(csPrinter.getImgPrintSettings().getMedia());
										setting.setSize(csPrinter.getImgPrintSettings().getSize());
										setting.setDuplex(csPrinter.getImgPrintSettings().getDuplex());
										setting.setBorder(csPrinter.getImgPrintSettings().getBorder());
										setting.setColor(csPrinter.getImgPrintSettings().getColor());
										setting.setQuality(csPrinter.getImgPrintSettings().getQuality());
										setting.setInputBin(csPrinter.getImgPrintSettings().getInputBin());
										setting.setPaperGap(csPrinter.getImgPrintSettings().getPaperGap());
										setting.setLoadMediaType(csPrinter.getImgPrintSettings().getLoadMediaType());
										setting.setMultiTrayType(csPrinter.getImgPrintSettings().getMultiTrayType());
										setting.setMultiTrayPos(csPrinter.getImgPrintSettings().getMultiTrayPos());
										setting.setCopies(csPrinter.getImgPrintSettings().getCopies());
										setting.setImagecorrection(csPrinter.getImgPrintSettings().getImagecorrection());
										setting.setSharpness(csPrinter.getImgPrintSettings().getSharpness());
										setting.setPrintscaling(csPrinter.getImgPrintSettings().getPrintscaling());
										setting.setBorderlessextension(csPrinter.getImgPrintSettings().getBorderlessextension());
										setting.setColorModeIntent(csPrinter.getImgPrintSettings().getPrintColorModeIntent());

										//Check all settings in high level
										if ((setting.getMedia()==-1) ||
										    (setting.getSize()==-1) ||
										    (setting.getDuplex()==-1) ||
										    (setting.getBorder()==-1) ||
										    (setting.getColor()==-1) ||
										    (setting.getQuality()==-1) ||
										    (setting.getInputBin()==-1) ||
										    (setting.getPaperGap()==-1) ||
										    (setting.getLoadMediaType()==-1) ||
										    (setting.getMultiTrayType()==-1) ||
										    (setting.getMultiTrayPos()==-1)) {
											// If any of these eleven fields is still -1, no job is
											// built and the reply is create-job error 2016. A
											// field holding SETTING_NOT_SUPPORT is not -1 and
											// passes.
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										} else {
											try {
												// The new job replaces mJob, so a previous job for
												// this printer type can no longer be cancelled or
												// destroyed through the plugin.
												mJob = (CsPrintJob) factory.createPrintJob(csPrinter, setting, new PrintProperties(mFiles), appId);
												result.put("result", "true");
												result.put("jobId", mJob.getJobId());
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
								else {
									// For an IjLfPrinter the copy also takes the print area and
									// roll paper width computed by setCurrentImgSettings. It adds
									// the optional job, user, computer and key names from the
									// request.
									IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
									LfPrintSettings setting = new LfPrintSettings();
									bindWifiNetwork("createImgJob");
									bound = true;

									ret = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setSize(lfPrinter.getImgPrintSettings().getSize());
										setting.setBorder(lfPrinter.getImgPrintSettings().getBorder());
										setting.setColor(lfPrinter.getImgPrintSettings().getColor());
										setting.setQuality(lfPrinter.getImgPrintSettings().getQuality());
										setting.setInputBin(lfPrinter.getImgPrintSettings().getInputBin());
										setting.setPrintPurpose(lfPrinter.getImgPrintSettings().getPrintPurpose());
										setting.setColorModeIntent(lfPrinter.getImgPrintSettings().getColorModeIntent());
										setting.setOrient(lfPrinter.getImgPrintSettings().getOrient());
										setting.setRollFit(lfPrinter.getImgPrintSettings().getRollFit());
										setting.setPaperSave(lfPrinter.getImgPrintSettings().getpaperSave());
										setting.setPrefPrintSettingGrayScaleThrough(lfPrinter.getImgPrintSettings().getGrayScaleThroughMode());
										setting.setImageRotate(lfPrinter.getImgPrintSettings().getImageRotate());
										setting.setFitPage(lfPrinter.getImgPrintSettings().getFitPage());
										setting.setResolution(lfPrinter.getImgPrintSettings().getResolution());
										setting.setCustomSize(lfPrinter.getImgPrintSettings().getCustomWidth(), lfPrinter.getImgPrintSettings().getCustomHeight());
										setting.setPrintArea(lfPrinter.getImgPrintSettings().getPrintAreaLeft(),
															lfPrinter.getImgPrintSettings().getPrintAreaTop(),
															lfPrinter.getImgPrintSettings().getPrintAreaWidth(),
															lfPrinter.getImgPrintSettings().getPrintAreaHeight());
										setting.setRollPaperWidth(lfPrinter.getImgPrintSettings().getRollPaperWidth());
										// isNull is true both for a missing key and for a JSON
										// null, so absent optional names are skipped.
										if (!jo.isNull("jobName")) {
											setting.setJobName(jo.getString("jobName"));
										}
										if (!jo.isNull("userName")) {
											setting.setUserName(jo.getString("userName"));
										}
										if (!jo.isNull("computerName")) {
											setting.setComputerName(jo.getString("computerName"));
										}
										if (!jo.isNull("jkey")) {
											setting.setJobKey(jo.getString("jkey"));
										}

										// copies is copied after the optional names and is not
										// part of the readiness check below.
										setting.setCopies(lfPrinter.getImgPrintSettings().getCopies());
										//Check all settings in high level
										if ((setting.getSize()!=-1) &&
										    (setting.getBorder()!=-1) &&
										    (setting.getColor()!=-1) &&
										    (setting.getInputBin()!=-1) &&
										    ((setting.getOrient()!=-1) ||
										     (setting.getRollFit()!=-1) ||
										     (setting.getImageRotate()!=-1) ||
										     (setting.getFitPage()!=-1) ||
										     (setting.getCustomWidth()!=-1) ||
										     (setting.getCustomHeight()!=-1))) {
											// A job is built only when size, border, color and
											// input bin are all set and at least one of
											// orientation, roll fit, rotation, fit page, custom
											// width or custom height is not -1. Example: with all
											// six of those at -1, the reply is create-job error
											// 2016.
											try {
												PrintProperties properties = new PrintProperties(mFiles);
												// Through mode is switched on only here, for image
												// jobs on an IjLfPrinter; createDocJob does not set
												// it.
												setting.setThroughMode(true);
												mLfJob = (LfPrintJob) factory.createPrintJob(lfPrinter, setting, properties, appId);
												result.put("result", "true");
												result.put("jobId", mLfJob.getJobId());
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										} else {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
							}
							else {
								result.put("jobId", "");
								result.put("code", "2002");
								result.put("message", "Argument error");
							}
						}
						else {
							// A path that is missing or names a directory gives argument error
							// 2002 without binding Wi-Fi.
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
						try {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					if (bound) {
						unbindWifiNetwork("createImgJob");
					}

					// The single reply covers every path, including JSON failures, which are
					// reported as argument error 2002 with an empty jobId.
					callbackContext.success(result);
				}
			});

		} else if (action.equals("createImgJobExt1")) {
			JSONObject result = new JSONObject();
			JSONObject jo = new JSONObject(args.getString(0));
			JSONArray svgArray = jo.getJSONArray("printImage");
			if (CgapUtil.isWifiStateEnabled(mContext)) {
				// applicationId, jobName and the pages are stored only when Wi-Fi is on. With
				// Wi-Fi off, the previous pages and names stay in place.
				mAppId = jo.getInt("applicationId");
				if (!jo.isNull("jobName")) {
					mJobName = jo.getString("jobName");
				}
				// The array is replaced, not appended to, so only the pages of the latest call are
				// printed.
				mSvgJsonArray = new JSONArray();
				for (int i = 0; i < svgArray.length(); i++) {
					JSONObject svgInfo = new JSONObject();
					UUID uuid = UUID.randomUUID();
					JSONObject renderingTarget = svgArray.getJSONObject(i).getJSONObject("renderingTarget");
					// Each page gets a new random id, so two pages with identical contents stay
					// distinct.
					svgInfo.put("id", "Print Data" + uuid.toString());
					svgInfo.put("original", renderingTarget.getString("contents"));
					svgInfo.put("paperWidth", renderingTarget.getDouble("width"));
					svgInfo.put("paperHeight", renderingTarget.getDouble("height"));
					svgInfo.put("scaleType", renderingTarget.getInt("scaleType"));
					svgInfo.put("rotateType", renderingTarget.getInt("rotateType"));
					svgInfo.put("marginTop", renderingTarget.getDouble("marginTop"));
					svgInfo.put("marginLeft", renderingTarget.getDouble("marginLeft"));
					svgInfo.put("marginBottom", renderingTarget.getDouble("marginBottom"));
					svgInfo.put("marginRight", renderingTarget.getDouble("marginRight"));
					// imageType comes from the page entry itself, not from renderingTarget.
					svgInfo.put("type", svgArray.getJSONObject(i).getString("imageType"));
					mSvgJsonArray.put(svgInfo);
				}
				result.put("jobId", "");
				result.put("result", "true");
				callbackContext.success(result);
			}
			else {
				result.put("result", "false");
				result.put("jobId", "");
				result.put("code", "2004");
				result.put("message", "Communication error");
				callbackContext.success(result);
			}
		} else if (action.equals("createDocJob")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					int ret = 0;
					// the Wi-Fi network is released only when it has been bound
					boolean bound = false;
					try {
						JSONObject jo = new JSONObject(args.getString(0));
						String printID = jo.getString("printerId");
						String printImage = jo.getString("printImage");

						result.put("result", "false");

						File imageFile = new File(printImage);

						if (imageFile.exists() && imageFile.isFile() ) {
							String stringUri = "file://" + printImage;
							PrintJobFactory factory = new PrintJobFactory(mContext);
							PrintFile filePrintFile = new PrintFile(Uri.parse(stringUri));
							mFiles.clear();
							mFiles.add(filePrintFile);

							IjPrinter targetPrinter = getPrinter(printID);
							if (targetPrinter != null) {
								int appId = jo.getInt("applicationId");
								mAppId = appId;

								if (targetPrinter instanceof IjCsPrinter) {
									IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
									CsPrintSettings setting = new CsPrintSettings();
									bindWifiNetwork("createDocJob");
									bound = true;

									ret = csPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setMedia(csPrinter.getDocPrintSettings().getMedia());
										setting.setSize(csPrinter.getDocPrintSettings().getSize());
										setting.setDuplex(csPrinter.getDocPrintSettings().getDuplex());
										setting.setBorder(csPrinter.getDocPrintSettings().getBorder());
										setting.setColor(csPrinter.getDocPrintSettings().getColor());
										setting.setQuality(csPrinter.getDocPrintSettings().getQuality());
										setting.setInputBin(csPrinter.getDocPrintSettings().getInputBin());
										setting.setPaperGap(csPrinter.getDocPrintSettings().getPaperGap());
										setting.setLoadMediaType(csPrinter.getDocPrintSettings().getLoadMediaType());
										setting.setMultiTrayType(csPrinter.getDocPrintSettings().getMultiTrayType());
										setting.setMultiTrayPos(csPrinter.getDocPrintSettings().getMultiTrayPos());
										setting.setCopies(csPrinter.getDocPrintSettings().getCopies());
										setting.setImagecorrection(csPrinter.getDocPrintSettings().getImagecorrection());
										setting.setSharpness(csPrinter.getDocPrintSettings().getSharpness());
										setting.setPrintscaling(csPrinter.getDocPrintSettings().getPrintscaling());
										setting.setBorderlessextension(csPrinter.getDocPrintSettings().getBorderlessextension());
										setting.setColorModeIntent(csPrinter.getDocPrintSettings().getPrintColorModeIntent());

										//Check all settings in high level
										if ((setting.getMedia()==-1) ||
										    (setting.getSize()==-1) ||
										    (setting.getDuplex()==-1) ||
										    (setting.getBorder()==-1) ||
										    (setting.getColor()==-1) ||
										    (setting.getQuality()==-1) ||
										    (setting.getInputBin()==-1) ||
										    (setting.getPaperGap()==-1) ||
										    (setting.getLoadMediaType()==-1) ||
										    (setting.getMultiTrayType()==-1) ||
										    (setting.getMultiTrayPos()==-1)) {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										} else {
											try {
												mJob = (CsPrintJob) factory.createPrintJob(csPrinter, setting, new PrintProperties(mFiles), appId);
												result.put("result", "true");
												result.put("jobId", mJob.getJobId());
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
								else {
									IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
									LfPrintSettings setting = new LfPrintSettings();
									bindWifiNetwork("createDocJob");
									bound = true;

									ret = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setSize(lfPrinter.getDocPrintSettings().getSize());
										setting.setBorder(lfPrinter.getDocPrintSettings().getBorder());
										setting.setColor(lfPrinter.getDocPrintSettings().getColor());
										setting.setQuality(lfPrinter.getDocPrintSettings().getQuality());
										setting.setInputBin(lfPrinter.getDocPrintSettings().getInputBin());
										setting.setPrintPurpose(lfPrinter.getDocPrintSettings().getPrintPurpose());
										setting.setColorModeIntent(lfPrinter.getDocPrintSettings().getColorModeIntent());
										setting.setOrient(lfPrinter.getDocPrintSettings().getOrient());
										setting.setRollFit(lfPrinter.getDocPrintSettings().getRollFit());
										setting.setPaperSave(lfPrinter.getDocPrintSettings().getpaperSave());
										setting.setPrefPrintSettingGrayScaleThrough(lfPrinter.getDocPrintSettings().getGrayScaleThroughMode());
										setting.setImageRotate(lfPrinter.getDocPrintSettings().getImageRotate());
										setting.setFitPage(lfPrinter.getDocPrintSettings().getFitPage());
										setting.setResolution(lfPrinter.getDocPrintSettings().getResolution());
										setting.setCustomSize(lfPrinter.getDocPrintSettings().getCustomWidth(), lfPrinter.getDocPrintSettings().getCustomHeight());
										if (!jo.isNull("jobName")) {
											setting.setJobName(jo.getString("jobName"));
										}
										if (!jo.isNull("userName")) {
											setting.setUserName(jo.getString("userName"));
										}
										if (!jo.isNull("computerName")) {
											setting.setComputerName(jo.getString("computerName"));
										}
										if (!jo.isNull("jkey")) {
											setting.setJobKey(jo.getString("jkey"));
										}

										setting.setCopies(lfPrinter.getDocPrintSettings().getCopies());
										//Check all settings in high level
										if ((setting.getSize()!=-1) &&
										    (setting.getBorder()!=-1) &&
										    (setting.getColor()!=-1) &&
										    (setting.getInputBin()!=-1) &&
										    ((setting.getOrient()!=-1) ||
										     (setting.getRollFit()!=-1) ||
										     (setting.getImageRotate()!=-1) ||
										     (setting.getFitPage()!=-1) ||
										     (setting.getCustomWidth()!=-1) ||
										     (setting.getCustomHeight()!=-1))) {
											try {
												mLfJob = (LfPrintJob) factory.createPrintJob(lfPrinter, setting, new PrintProperties(mFiles), appId);
												result.put("result", "true");
												result.put("jobId", mLfJob.getJobId());
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										} else {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
							}
							else {
								result.put("jobId", "");
								result.put("code", "2002");
								result.put("message", "Argument error");
							}
						}
						else {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
						try {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					if (bound) {
						unbindWifiNetwork("createDocJob");
					}

					callbackContext.success(result);
				}
			});

		} else if (action.equals("destroyJob")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				int jobId = jo.getInt("jobId");
				// When mJob exists but its id differs, mLfJob is tried next; an id matching
				// neither job gives 2017.
				if (mJob != null) {
					if (mJob.getJobId() == jobId) {
						mJob = null;
					}
					else if (mLfJob != null && mLfJob.getJobId() == jobId) {
						mLfJob = null;
					}
					else {
						result.put("result", "false");
						result.put("code", "2017");
						result.put("message", "Destroy job error");
					}
				}
				else {
					if (mLfJob != null) {
						if (mLfJob.getJobId() == jobId) {
							mLfJob = null;
						}
						else {
							result.put("result", "false");
							result.put("code", "2017");
							result.put("message", "Destroy job error");
						}
					}
					else {
						result.put("result", "false");
						result.put("code", "2017");
						result.put("message", "Destroy job error");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2017");
				result.put("message", "Destroy job error");
			}
			callbackContext.success(result);
		} else if (action.equals("getCurrentImgSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					// SETTING_NOT_SUPPORT marks a value that is not set
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						CsPrintSettings settings = csPrinter.getImgPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMedia());
						result.put("size", settings.getSize());
						if (settings.getBorder() != SETTING_NOT_SUPPORT) {
							result.put("borderless", settings.getBorder());
						}
						else {
							result.put("borderless", "");
						}
						result.put("duplex", "");
						if (settings.getColor() != SETTING_NOT_SUPPORT) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", "");
						}
						if (settings.getQuality() != SETTING_NOT_SUPPORT) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != SETTING_NOT_SUPPORT) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != SETTING_NOT_SUPPORT) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != SETTING_NOT_SUPPORT) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						result.put("copies", settings.getCopies());
						if (settings.getImagecorrection() != SETTING_NOT_SUPPORT) {
							result.put("imageCorrection", settings.getImagecorrection());
						}
						else {
							result.put("imageCorrection", "");
						}
						if (settings.getSharpness() != SETTING_NOT_SUPPORT) {
							result.put("sharpness", settings.getSharpness());
						}
						else {
							result.put("sharpness", "");
						}
						if (settings.getPrintscaling() != SETTING_NOT_SUPPORT) {
							result.put("printScaling", settings.getPrintscaling());
						}
						else {
							result.put("printScaling", "");
						}
						if (settings.getBorderlessextension() != SETTING_NOT_SUPPORT) {
							result.put("borderlessExtension", settings.getBorderlessextension());
						}
						else {
							result.put("borderlessExtension", "");
						}
						if (settings.getPrintColorModeIntent() != SETTING_NOT_SUPPORT) {
							result.put("printcolormodeIntent", settings.getPrintColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings settings = lfPrinter.getImgPrintSettings();
						result.put("result", "true");
						// IjLfPrinter reports media through getMediaType rather than getMedia.
						result.put("media", settings.getMediaType());
						result.put("size", settings.getSize());
						if (settings.getBorder() != SETTING_NOT_SUPPORT) {
							result.put("borderless", settings.getBorder());
						}
						else {
							result.put("borderless", "");
						}
						result.put("duplex", "");
						if (settings.getColor() != SETTING_NOT_SUPPORT) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", "");
						}
						if (settings.getQuality() != SETTING_NOT_SUPPORT) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != SETTING_NOT_SUPPORT) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != SETTING_NOT_SUPPORT) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != SETTING_NOT_SUPPORT) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						if (settings.getPrintPurpose() != SETTING_NOT_SUPPORT) {
							result.put("printPurpose", settings.getPrintPurpose());
						}
						else {
							result.put("printPurpose", "");
						}
						if (settings.getColorModeIntent() != SETTING_NOT_SUPPORT) {
							result.put("printcolormodeIntent", settings.getColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
						if (settings.getOrient() != SETTING_NOT_SUPPORT) {
							result.put("paperOrient", settings.getOrient());
						}
						else {
							result.put("paperOrient", "");
						}
						if (settings.getRollFit() != SETTING_NOT_SUPPORT) {
							result.put("rollfit", settings.getRollFit());
						}
						else {
							result.put("rollfit", "");
						}
						if (settings.getpaperSave() != SETTING_NOT_SUPPORT) {
							result.put("paperSave", settings.getpaperSave());
						}
						else {
							result.put("paperSave", "");
						}
						if (settings.getGrayScaleThroughMode() != SETTING_NOT_SUPPORT) {
							result.put("grayscaleThroughMode", settings.getGrayScaleThroughMode());
						}
						else {
							result.put("grayscaleThroughMode", "");
						}
						if (settings.getImageRotate() != SETTING_NOT_SUPPORT) {
							result.put("rotate", settings.getImageRotate());
						}
						else {
							result.put("rotate", "");
						}
						if (settings.getFitPage() != SETTING_NOT_SUPPORT) {
							result.put("fitPage", settings.getFitPage());
						}
						else {
							result.put("fitPage", "");
						}
						if (settings.getResolution() != SETTING_NOT_SUPPORT) {
							result.put("renderingResolution", settings.getResolution());
						}
						else {
							result.put("renderingResolution", "");
						}
						// 0 also counts as unset here, because setCurrentImgSettings stores (0, 0)
						// when a custom size is incomplete.
						if (settings.getCustomWidth() != SETTING_NOT_SUPPORT && settings.getCustomWidth() != 0) {
							result.put("papersizeCustomWidth", settings.getCustomWidth());
						}
						else {
							result.put("papersizeCustomWidth", "");
						}
						if (settings.getCustomHeight() != SETTING_NOT_SUPPORT && settings.getCustomHeight() != 0) {
							result.put("papersizeCustomHeight", settings.getCustomHeight());
						}
						else {
							result.put("papersizeCustomHeight", "");
						}
						// copies is always reported as a number, with no placeholder check.
						result.put("copies", settings.getCopies());
						result.put("imageCorrection", "");
						result.put("sharpness", "");
						result.put("printScaling", "");
						result.put("borderlessExtension", "");
					}
				}
				else {
					// An unknown printer still gets every field as an empty string, so the caller
					// can read the same keys on failure.
					result.put("result", "false");
					result.put("media", "");
					result.put("size", "");
					result.put("borderless", "");
					result.put("duplex", "");
					result.put("colorMode", "");
					result.put("printQuality", "");
					result.put("inputbinid", "");
					result.put("papergap", "");
					result.put("loadmedia", "");
					result.put("multiTrayType", "");
					result.put("multiTrayObjPos", "");
					result.put("printPurpose", "");
					result.put("printcolormodeIntent", "");
					result.put("paperOrient", "");
					result.put("rollfit", "");
					result.put("paperSave", "");
					result.put("grayscaleThroughMode", "");
					result.put("rotate", "");
					result.put("fitPage", "");
					result.put("renderingResolution", "");
					result.put("papersizeCustomWidth", "");
					result.put("papersizeCustomHeight", "");
					result.put("copies", "");
					result.put("imageCorrection", "");
					result.put("sharpness", "");
					result.put("printScaling", "");
					result.put("borderlessExtension", "");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				// A malformed request is only logged, so the reply is an empty object.
				SDKCustomLog.printStackTrace(e);
			}
			callbackContext.success(result);
		} else if (action.equals("getCurrentDocSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					// SETTING_NOT_SUPPORT marks a value that is not set
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						CsPrintSettings settings = csPrinter.getDocPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMedia());
						result.put("size", settings.getSize());
						result.put("borderless", "");
						if (settings.getDuplex() != SETTING_NOT_SUPPORT) {
							result.put("duplex", settings.getDuplex());
						}
						else {
							result.put("duplex", "");
						}
						if (settings.getColor() != SETTING_NOT_SUPPORT) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", "");
						}
						if (settings.getQuality() != SETTING_NOT_SUPPORT) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != SETTING_NOT_SUPPORT) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != SETTING_NOT_SUPPORT) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != SETTING_NOT_SUPPORT) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						result.put("copies", settings.getCopies());
						if (settings.getImagecorrection() != SETTING_NOT_SUPPORT) {
							result.put("imageCorrection", settings.getImagecorrection());
						}
						else {
							result.put("imageCorrection", "");
						}
						if (settings.getSharpness() != SETTING_NOT_SUPPORT) {
							result.put("sharpness", settings.getSharpness());
						}
						else {
							result.put("sharpness", "");
						}
						if (settings.getPrintscaling() != SETTING_NOT_SUPPORT) {
							result.put("printScaling", settings.getPrintscaling());
						}
						else {
							result.put("printScaling", "");
						}
						if (settings.getBorderlessextension() != SETTING_NOT_SUPPORT) {
							result.put("borderlessExtension", settings.getBorderlessextension());
						}
						else {
							result.put("borderlessExtension", "");
						}
						if (settings.getPrintColorModeIntent() != SETTING_NOT_SUPPORT) {
							result.put("printcolormodeIntent", settings.getPrintColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings settings = lfPrinter.getDocPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMediaType());
						result.put("size", settings.getSize());
						result.put("borderless", "");
						if (settings.getDuplex() != SETTING_NOT_SUPPORT) {
							result.put("duplex", settings.getDuplex());
						}
						else {
							result.put("duplex", "");
						}
						if (settings.getColor() != SETTING_NOT_SUPPORT) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", "");
						}
						if (settings.getQuality() != SETTING_NOT_SUPPORT) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != SETTING_NOT_SUPPORT) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != SETTING_NOT_SUPPORT) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != SETTING_NOT_SUPPORT) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != SETTING_NOT_SUPPORT) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						if (settings.getPrintPurpose() != SETTING_NOT_SUPPORT) {
							result.put("printPurpose", settings.getPrintPurpose());
						}
						else {
							result.put("printPurpose", "");
						}
						if (settings.getColorModeIntent() != SETTING_NOT_SUPPORT) {
							result.put("printcolormodeIntent", settings.getColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
						if (settings.getOrient() != SETTING_NOT_SUPPORT) {
							result.put("paperOrient", settings.getOrient());
						}
						else {
							result.put("paperOrient", "");
						}
						if (settings.getRollFit() != SETTING_NOT_SUPPORT) {
							result.put("rollfit", settings.getRollFit());
						}
						else {
							result.put("rollfit", "");
						}
						if (settings.getpaperSave() != SETTING_NOT_SUPPORT) {
							result.put("paperSave", settings.getpaperSave());
						}
						else {
							result.put("paperSave", "");
						}
						if (settings.getGrayScaleThroughMode() != SETTING_NOT_SUPPORT) {
							result.put("grayscaleThroughMode", settings.getGrayScaleThroughMode());
						}
						else {
							result.put("grayscaleThroughMode", "");
						}
						if (settings.getImageRotate() != SETTING_NOT_SUPPORT) {
							result.put("rotate", settings.getImageRotate());
						}
						else {
							result.put("rotate", "");
						}
						if (settings.getFitPage() != SETTING_NOT_SUPPORT) {
							result.put("fitPage", settings.getFitPage());
						}
						else {
							result.put("fitPage", "");
						}
						if (settings.getResolution() != SETTING_NOT_SUPPORT) {
							result.put("renderingResolution", settings.getResolution());
						}
						else {
							result.put("renderingResolution", "");
						}
						// For document settings the unset marker is SETTING_NOT_SUPPORT_CUSTOM,
						// which matches what setCurrentDocSettings stores for a missing dimension.
						if (settings.getCustomWidth() != SETTING_NOT_SUPPORT && settings.getCustomWidth() != SETTING_NOT_SUPPORT_CUSTOM) {
							result.put("papersizeCustomWidth", settings.getCustomWidth());
						}
						else {
							result.put("papersizeCustomWidth", "");
						}
						if (settings.getCustomHeight() != SETTING_NOT_SUPPORT && settings.getCustomHeight() != SETTING_NOT_SUPPORT_CUSTOM) {
							result.put("papersizeCustomHeight", settings.getCustomHeight());
						}
						else {
							result.put("papersizeCustomHeight", "");
						}
						result.put("copies", settings.getCopies());
						result.put("imageCorrection", "");
						result.put("sharpness", "");
						result.put("printScaling", "");
						result.put("borderlessExtension", "");
					}
				}
				else {
					result.put("result", "false");
					result.put("media", "");
					result.put("size", "");
					result.put("borderless", "");
					result.put("duplex", "");
					result.put("colorMode", "");
					result.put("printQuality", "");
					result.put("inputbinid", "");
					result.put("papergap", "");
					result.put("loadmedia", "");
					result.put("multiTrayType", "");
					result.put("multiTrayObjPos", "");
					result.put("printPurpose", "");
					result.put("printcolormodeIntent", "");
					result.put("paperOrient", "");
					result.put("rollfit", "");
					result.put("paperSave", "");
					result.put("grayscaleThroughMode", "");
					result.put("rotate", "");
					result.put("fitPage", "");
					result.put("renderingResolution", "");
					result.put("papersizeCustomWidth", "");
					result.put("papersizeCustomHeight", "");
					result.put("copies", "");
					result.put("imageCorrection", "");
					result.put("sharpness", "");
					result.put("printScaling", "");
					result.put("borderlessExtension", "");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			callbackContext.success(result);
		} else if (action.equals("getConflictList")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			callbackContext.success(result);
		} else if (action.equals("addPrinter")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "false");
						JSONObject jo = new JSONObject(args.getString(0));
						String printerId = jo.getString("printerId");
						IjPrinter targetPrinter = getPrinter(printerId);

						if (targetPrinter != null) {
							mPrinterId = printerId;
							PrinterManager manager = new PrinterManager(mContext);
							if (targetPrinter instanceof IjCsPrinter) {
								IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
								csPrinter.applyDefaultDeviceSettings();
								manager.savePrinter(csPrinter);
							}
							else {
								IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
								lfPrinter.applyDefaultDeviceSettings();
								manager.savePrinter(lfPrinter);
							}

							result.put("activeNetworkType", mActiveNetworkType);
							result.put("defaultNetworkType", mDefaultNetworkType);
							result.put("result", "true");
						}
						else {
							result.put("result", "false");
							result.put("code", "2014");
							result.put("message", "Add printer error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
					}
					callbackContext.success(result);
					// The types are reset after the reply, so only the first addPrinter after a
					// discovery bind reports the captured types; later calls report
					// SETTING_NOT_SUPPORT.
					mActiveNetworkType = SETTING_NOT_SUPPORT;
					mDefaultNetworkType = SETTING_NOT_SUPPORT;
				}
			});
		} else if (action.equals("removePrinter")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				if (targetPrinter != null) {
					PrinterManager manager = new PrinterManager(mContext);
					manager.deletePrinter(targetPrinter);
					printerList.remove(targetPrinter);
				}
				else {
					result.put("result", "false");
					result.put("code", "2015");
					result.put("message", "Remove printer error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("getRegisteredPrinterList")) {
			printerList.clear();
			JSONArray printerIDArray = new JSONArray();
			JSONObject result = new JSONObject();
			try {
				PrinterManager manager = new PrinterManager(mContext);
				List<Printer> savedPrinters = manager.getAllPrinters();
				result.put("result", "true");
				for (Printer p : savedPrinters) {
					printerList.add((IjPrinter) p);
					JSONObject printerJson = new JSONObject();
					String deviceHash = ((IjPrinter) p).getDeviceHash();
					if (deviceHash != null) {
						printerJson.put("printerId", deviceHash);
						printerJson.put("printerModelName", p.getModelName());
						printerIDArray.put(printerJson);
					}
					else {
						result.put("result", "false");
						result.put("code", "2003");
						result.put("message", "Getting values error");
						printerIDArray = new JSONArray();
						break;
					}
				}
				result.put("printers", printerIDArray);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("printers", "");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("setDefaultPrinter")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				boolean isRegisteredPrinter = false;
				if (targetPrinter != null) {
					mPrinterId = printerId;
					PrinterManager manager = new PrinterManager(mContext);
					List<Printer> savedPrinters = manager.getAllPrinters();
					for (Printer p : savedPrinters) {
						// Saved printers are matched by device id here, not by device hash.
						if (((IjPrinter) p).getDeviceId().equals(targetPrinter.getDeviceId())) {
							manager.setSelectedPrinter(targetPrinter);
							isRegisteredPrinter = true;
							break;
						}
					}
				}
				if (!isRegisteredPrinter) {
					result.put("result", "false");
					result.put("code", "2006");
					result.put("message", "Setting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("getDefaultPrinter")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			PrinterManager manager = new PrinterManager(mContext);
			IjPrinter selectedPrinter = (IjPrinter) manager.getSelectedPrinter();
			if (selectedPrinter != null) {
				result.put("printerId", selectedPrinter.getDeviceHash());
				result.put("printerModelName", selectedPrinter.getModelName());
			}
			else {
				result.put("printerId", "");
				result.put("printerModelName", "");
			}
			callbackContext.success(result);
		} else if (action.equals("getRegisteredPrinterNumber")) {
			JSONObject result = new JSONObject();
			PrinterManager manager = new PrinterManager(mContext);
			try {
				int printerNum = manager.getNumAllPrinters();
				result.put("result", "true");
				result.put("number", printerNum);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("number", "");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("getCapability")) {
			JSONObject jo = new JSONObject(args.getString(0));
			String printerId = jo.getString("printerId");
			IjPrinter targetPrinter = getPrinter(printerId);
			if (targetPrinter != null) {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						JSONObject result = new JSONObject();
						mCapResult = CLSS_OK;
						// The binding covers fetchAndApply and the second fetch, and it is
						// released after the try on every path.
						bindWifiNetwork("getCapability");
						try {
							// fetchAndApply returns null when the printer has an address but no
							// status, or when the factories build no typed object; both cases
							// reply with getting-values error 2003 and every list empty.
							IjPrinter fetchedPrinter = fetchAndApply(targetPrinter);
							if (fetchedPrinter != null) {
								mPrinterId = printerId;
								if (fetchedPrinter instanceof IjCsPrinter) {
									IjCsPrinter csPrinter = (IjCsPrinter) fetchedPrinter;

									// Every list key starts as an empty string, so the reply has
									// the same keys whatever the outcome.
									result.put("sizeList", "");
									result.put("mediaList", "");
									result.put("colorModeList", "");
									result.put("duplexList", "");
									result.put("borderlessList", "");
									result.put("printQualityList", "");
									result.put("inputbinidList", "");
									result.put("papergapList", "");
									result.put("loadmediaList", "");
									result.put("multiTrayTypeList", "");
									result.put("multiTrayObjPosList", "");
									result.put("printPurposeList", "");
									result.put("printcolormodeIntentList", "");
									result.put("paperOrientList", "");
									result.put("rollfitList", "");
									result.put("paperSaveList", "");
									result.put("grayscaleThroughModeList", "");
									result.put("rotateList", "");
									result.put("fitPageList", "");
									result.put("renderingResolutionList", "");
									result.put("papersizeCustomWidthList", "");
									result.put("papersizeCustomHeightList", "");

									result.put("imageCorrectionList", "");
									result.put("sharpnessList", "");
									result.put("printScalingList", "");
									result.put("borderlessExtensionList", "");
									result.put("marginWideRecommendMediaList", "");
									mCapResult = csPrinter.fetchCapabilities();
									// -1 to -3 are communication failures, -10 marks that Wi-Fi is off
									if ((mCapResult == CLSS_ERROR_SOCKET_OPEN || mCapResult == CLSS_ERROR_OTHER || mCapResult == CLSS_ERROR_TIMEOUT) && !(CgapUtil.isWifiStateEnabled(mContext))) {
										// Trace: a timeout (-3) with Wi-Fi off is reported here
										// and becomes -10. It then fails the OK, not-supported and
										// communication tests, and the busy check skips -10, so
										// nothing overwrites this error.
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
										mCapResult = -10;
									}
									// Settings with both media and size at -1 are treated as
									// unset, and the printer's defaults are applied now that the
									// capabilities are known.
									if (mCapResult == CLSS_OK) {
										CsPrintSettings imgSettings = csPrinter.getImgPrintSettings();
										if (imgSettings.getMedia() == -1 && imgSettings.getSize() == -1) {
											// set default on ImgPrintSettings
											csPrinter.applyDefaultImgPrintSettings();
										}
										CsPrintSettings docSettings = csPrinter.getDocPrintSettings();
										if (docSettings.getMedia() == -1 && docSettings.getSize() == -1) {
											// set default on DocPrintSettings
											csPrinter.applyDefaultDocPrintSettings();
										}
										// The numeric keys select which setting's available values
										// are returned; the variable each result lands in shows
										// which reply list it feeds.
										List<Integer> size = csPrinter.getAvailablePrintSettings(1);
										List<Integer> media = csPrinter.getAvailablePrintSettings(0);
										List<Integer> color = csPrinter.getAvailablePrintSettings(4);
										List<Integer> duplex = csPrinter.getAvailablePrintSettings(2);
										List<Integer> border = csPrinter.getAvailablePrintSettings(3);
										List<Integer> quality = csPrinter.getAvailablePrintSettings(5);
										List<Integer> inputBin = csPrinter.getAvailablePrintSettings(6);
										List<Integer> paperGap = csPrinter.getAvailablePrintSettings(7);
										List<Integer> loadMediaType = csPrinter.getAvailablePrintSettings(8);
										List<Integer> printcolormodeIntent = csPrinter.getAvailablePrintSettings(15);
										List<Integer> imagecorrection = csPrinter.getAvailablePrintSettings(29);
										List<Integer> sharpness = csPrinter.getAvailablePrintSettings(30);
										List<Integer> printScaling = csPrinter.getAvailablePrintSettings(31);
										List<Integer> borderlessExtension = csPrinter.getAvailablePrintSettings(32);
										List<Integer> recommendlist = csPrinter.getMarginWideRecommendPapertype();
										JSONObject supportInfo = new JSONObject();

										result.put("result", "true");
										// sizeList and mediaList are written without a null check;
										// SupportInfo records whether each list was available.
										result.put("sizeList",new JSONArray(size));
										result.put("mediaList",new JSONArray(media));
										if (media != null) {
											supportInfo.put("mediaList", "true");
										}
										else {
											supportInfo.put("mediaList", "false");
										}
										if (size != null) {
											supportInfo.put("sizeList", "true");
										}
										else {
											supportInfo.put("sizeList", "false");
										}

										if (color != null) {
											result.put("colorModeList", new JSONArray(color));
											supportInfo.put("colorModeList", "true");
										}
										else {
											result.put("colorModeList", "");
											supportInfo.put("colorModeList", "false");
										}
										if (duplex != null) {
											result.put("duplexList", new JSONArray(duplex));
											supportInfo.put("duplexList", "true");
										}
										else {
											result.put("duplexList", "");
											supportInfo.put("duplexList", "false");
										}
										if (border != null) {
											result.put("borderlessList", new JSONArray(border));
											supportInfo.put("borderlessList", "true");
										}
										else {
											result.put("borderlessList", "");
											supportInfo.put("borderlessList", "false");
										}
										if (quality != null) {
											result.put("printQualityList", new JSONArray(quality));
											supportInfo.put("printQualityList", "true");
										}
										else {
											result.put("printQualityList", "");
											supportInfo.put("printQualityList", "false");
										}
										if (inputBin != null) {
											result.put("inputbinidList", new JSONArray(inputBin));
											supportInfo.put("inputbinidList", "true");
										}
										else {
											result.put("inputbinidList", "");
											supportInfo.put("inputbinidList", "false");
										}
										if (paperGap != null) {
											result.put("papergapList", new JSONArray(paperGap));
											supportInfo.put("papergapList", "true");
										}
										else {
											result.put("papergapList", "");
											supportInfo.put("papergapList", "false");
										}
										if (loadMediaType != null) {
											result.put("loadmediaList", new JSONArray(loadMediaType));
											supportInfo.put("loadmediaList", "true");
										}
										else {
											result.put("loadmediaList", "");
											supportInfo.put("loadmediaList", "false");
										}
										// For an IjCsPrinter these settings are always reported as
										// unsupported with empty lists, whatever the printer
										// returns.
										result.put("multiTrayTypeList", "");
										supportInfo.put("multiTrayTypeList", "false");
										result.put("multiTrayObjPosList", "");
										supportInfo.put("multiTrayObjPosList", "false");
										result.put("printPurposeList", "");
										supportInfo.put("printPurposeList", "false");
										if (printcolormodeIntent != null) {
											result.put("printcolormodeIntentList", new JSONArray(printcolormodeIntent));
											supportInfo.put("printcolormodeIntentList", "true");
										}
										else {
											result.put("printcolormodeIntentList", "");
											supportInfo.put("printcolormodeIntentList", "false");
										}
										result.put("paperOrientList", "");
										supportInfo.put("paperOrientList", "false");
										result.put("rollfitList", "");
										supportInfo.put("rollfitList", "false");
										result.put("paperSaveList", "");
										supportInfo.put("paperSaveList", "false");
										result.put("grayscaleThroughModeList", "");
										supportInfo.put("grayscaleThroughModeList", "false");
										result.put("rotateList", "");
										supportInfo.put("rotateList", "false");
										result.put("fitPageList", "");
										supportInfo.put("fitPageList", "false");
										result.put("renderingResolutionList", "");
										supportInfo.put("renderingResolutionList", "false");
										result.put("papersizeCustomWidthList", "");
										supportInfo.put("papersizeCustomWidthList", "false");
										result.put("papersizeCustomHeightList", "");
										supportInfo.put("papersizeCustomHeightList", "false");
										if (imagecorrection != null) {
											result.put("imageCorrectionList", new JSONArray(imagecorrection));
											supportInfo.put("imageCorrectionList", "true");
										}
										else {
											result.put("imageCorrectionList", "");
											supportInfo.put("imageCorrectionList", "false");
										}
										if (sharpness != null) {
											result.put("sharpnessList", new JSONArray(sharpness));
											supportInfo.put("sharpnessList", "true");
										}
										else {
											result.put("sharpnessList", "");
											supportInfo.put("sharpnessList", "false");
										}
										if (printScaling != null) {
											result.put("printScalingList", new JSONArray(printScaling));
											supportInfo.put("printScalingList", "true");
										}
										else {
											result.put("printScalingList", "");
											supportInfo.put("printScalingList", "false");
										}
										if (borderlessExtension != null) {
											result.put("borderlessExtensionList", new JSONArray(borderlessExtension));
											supportInfo.put("borderlessExtensionList", "true");
										}
										else {
											result.put("borderlessExtensionList", "");
											supportInfo.put("borderlessExtensionList", "false");
										}
										if (recommendlist != null) {
											result.put("marginWideRecommendMediaList", new JSONArray(recommendlist));
											supportInfo.put("marginWideRecommendMediaList", "true");
										}
										else {
											result.put("marginWideRecommendMediaList", "");
											supportInfo.put("marginWideRecommendMediaList", "false");
										}
										// printableArea is the format filled for IjCsPrinter and
										// printableArea2 the one filled for IjLfPrinter; these
										// flags tell the caller which one to read.
										supportInfo.put("printableArea", "true");
										supportInfo.put("printableArea2", "false");
										result.put("SupportInfo", supportInfo);

										// For every available paper size, the border, borderless
										// and duplex areas go into three maps keyed by the paper
										// size id as text. Each entry holds width, height and the
										// four margins.
										List<CLSSPaperSizeInfo> printSizeInfo = csPrinter.getAvailablePrintSizeDetails();
										JSONObject printableArea = new JSONObject();
										JSONObject border_papersizelist = new JSONObject();
										JSONObject borderless_papersizelist = new JSONObject();
										JSONObject duplex_papersizelist = new JSONObject();

										for (int idx = 0; idx < printSizeInfo.size(); idx++) {
											JSONObject borderArea = new JSONObject();
											borderArea.put("width", printSizeInfo.get(idx).borderprintWidth);
											borderArea.put("height", printSizeInfo.get(idx).borderprintLength);
											borderArea.put("marginTop", printSizeInfo.get(idx).marginBorder[CLSS_MARGIN_TOP]);
											borderArea.put("marginBottom", printSizeInfo.get(idx).marginBorder[CLSS_MARGIN_BOTTOM]);
											borderArea.put("marginLeft", printSizeInfo.get(idx).marginBorder[CLSS_MARGIN_LEFT]);
											borderArea.put("marginRight", printSizeInfo.get(idx).marginBorder[CLSS_MARGIN_RIGHT]);
											border_papersizelist.put(String.valueOf(printSizeInfo.get(idx).papersizeID), borderArea);

											JSONObject borderlessArea = new JSONObject();
											borderlessArea.put("width", printSizeInfo.get(idx).borderlessprintWidth);
											borderlessArea.put("height", printSizeInfo.get(idx).borderlessprintLength);
											borderlessArea.put("marginTop", printSizeInfo.get(idx).marginBorderless[CLSS_MARGIN_TOP]);
											borderlessArea.put("marginBottom", printSizeInfo.get(idx).marginBorderless[CLSS_MARGIN_BOTTOM]);
											borderlessArea.put("marginLeft", printSizeInfo.get(idx).marginBorderless[CLSS_MARGIN_LEFT]);
											borderlessArea.put("marginRight", printSizeInfo.get(idx).marginBorderless[CLSS_MARGIN_RIGHT]);
											borderless_papersizelist.put(String.valueOf(printSizeInfo.get(idx).papersizeID), borderlessArea);

											JSONObject duplexArea = new JSONObject();
											duplexArea.put("width", printSizeInfo.get(idx).duplexprintWidth);
											duplexArea.put("height", printSizeInfo.get(idx).duplexprintLength);
											duplexArea.put("marginTop", printSizeInfo.get(idx).marginDuplex[CLSS_MARGIN_TOP]);
											duplexArea.put("marginBottom", printSizeInfo.get(idx).marginDuplex[CLSS_MARGIN_BOTTOM]);
											duplexArea.put("marginLeft", printSizeInfo.get(idx).marginDuplex[CLSS_MARGIN_LEFT]);
											duplexArea.put("marginRight", printSizeInfo.get(idx).marginDuplex[CLSS_MARGIN_RIGHT]);
											duplex_papersizelist.put(String.valueOf(printSizeInfo.get(idx).papersizeID), duplexArea);
										}
										printableArea.put("border", border_papersizelist);
										printableArea.put("borderless", borderless_papersizelist);
										printableArea.put("duplex", duplex_papersizelist);
										result.put("printableArea", printableArea);
									}
									else if (mCapResult == CLSS_NOT_SUPPORT) {
										result.put("result", "false");
										result.put("code", "2019");
										result.put("message", "Not support printer error");
									}
									else if (mCapResult != CLSS_ERROR_SOCKET_OPEN && mCapResult != CLSS_ERROR_OTHER && mCapResult != CLSS_ERROR_TIMEOUT) {
										if (mCapResult != -10) {
											result.put("result", "busy");
											result.put("code", "2005");
											result.put("message", "Printer busy error");
										}
									}
									else {
										// The three communication codes with Wi-Fi still on are
										// reported as communication error 2004.
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}

									// lang and the model name are added whatever the outcome.
									if (mLang.isEmpty()) {
										mLang = CgapUtil.getSystemLocale();
									}
									result.put("lang", mLang);
									result.put("printerModelName", csPrinter.getModelName());
								}
								else {
									// The IjLfPrinter branch lists more settings and builds
									// printableArea2 per input bin, instead of printableArea per
									// paper size.
									IjLfPrinter lfPrinter = (IjLfPrinter) fetchedPrinter;

									result.put("sizeList", "");
									result.put("mediaList", "");
									result.put("colorModeList", "");
									result.put("duplexList", "");
									result.put("borderlessList", "");
									result.put("printQualityList", "");
									result.put("inputbinidList", "");
									result.put("papergapList", "");
									result.put("loadmediaList", "");
									result.put("multiTrayTypeList", "");
									result.put("multiTrayObjPosList", "");
									result.put("printPurposeList", "");
									result.put("printcolormodeIntentList", "");
									result.put("paperOrientList", "");
									result.put("rollfitList", "");
									result.put("paperSaveList", "");
									result.put("grayscaleThroughModeList", "");
									result.put("rotateList", "");
									result.put("fitPageList", "");
									result.put("renderingResolutionList", "");
									result.put("papersizeCustomWidthList", "");
									result.put("papersizeCustomHeightList", "");
									result.put("papersizeCustomHeightRecommendedList", "");

									result.put("imageCorrectionList", "");
									result.put("sharpnessList", "");
									result.put("printScalingList", "");
									result.put("borderlessExtensionList", "");
									result.put("marginWideRecommendMediaList", "");
									mCapResult = lfPrinter.fetchCapabilities();
									// -1 to -3 are communication failures, -10 marks that Wi-Fi is off
									if ((mCapResult == CLSS_ERROR_SOCKET_OPEN || mCapResult == CLSS_ERROR_OTHER || mCapResult == CLSS_ERROR_TIMEOUT) && !(CgapUtil.isWifiStateEnabled(mContext))) {
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
										mCapResult = -10;
									}
									if (mCapResult == CLSS_OK) {
										// For IjLfPrinter, a size of -1 alone counts as unset,
										// with no media check.
										if (lfPrinter.getImgPrintSettings().getSize() == -1) {
											// set default on ImgPrintSettings
											lfPrinter.applyDefaultImgPrintSettings();
										}
										if (lfPrinter.getDocPrintSettings().getSize() == -1) {
											// set default on DocPrintSettings
											lfPrinter.applyDefaultDocPrintSettings();
										}

										List<Integer> size = lfPrinter.getAvailablePrintSettings(1);
										List<Integer> media = lfPrinter.getAvailablePrintSettings(0);
										List<Integer> color = lfPrinter.getAvailablePrintSettings(4);
										List<Integer> duplex = lfPrinter.getAvailablePrintSettings(2);
										List<Integer> border = lfPrinter.getAvailablePrintSettings(3);
										List<Integer> quality = lfPrinter.getAvailablePrintSettings(5);
										List<Integer> inputBin = lfPrinter.getAvailablePrintSettings(6);
										List<Integer> paperGap = lfPrinter.getAvailablePrintSettings(7);
										List<Integer> loadMediaType = lfPrinter.getAvailablePrintSettings(8);
										List<Integer> printPurpose = lfPrinter.getAvailablePrintSettings(14);
										List<Integer> printcolormodeIntent = lfPrinter.getAvailablePrintSettings(15);
										List<Integer> paperOrient = lfPrinter.getAvailablePrintSettings(16);
										List<Integer> rollfit = lfPrinter.getAvailablePrintSettings(21);
										List<Integer> paperSave = lfPrinter.getAvailablePrintSettings(22);
										List<Integer> grayscaleThroughMode = lfPrinter.getAvailablePrintSettings(23);
										List<Integer> rotate = lfPrinter.getAvailablePrintSettings(24);
										List<Integer> fitPage = lfPrinter.getAvailablePrintSettings(25);
										List<Integer> renderingResolution = lfPrinter.getAvailablePrintSettings(26);
										// Custom-size caps of the first bin serve only as a
										// presence test; the per-bin values are read in the loop
										// further down.
										long[] papersizeCustomCapsInfo_allinput = lfPrinter.getCapPaperSizeCustomWidth(0);
										List<Integer> recommendlist = lfPrinter.getMarginWideRecommendPapertype();
										JSONObject supportInfo = new JSONObject();

										result.put("result", "true");
										result.put("sizeList",new JSONArray(size));
										result.put("mediaList",new JSONArray(media));
										if (media != null) {
											supportInfo.put("mediaList", "true");
										}
										else {
											supportInfo.put("mediaList", "false");
										}
										if (size != null) {
											supportInfo.put("sizeList", "true");
										}
										else {
											supportInfo.put("sizeList", "false");
										}

										if (color != null) {
											result.put("colorModeList", new JSONArray(color));
											supportInfo.put("colorModeList", "true");
										}
										else {
											result.put("colorModeList", "");
											supportInfo.put("colorModeList", "false");
										}
										if (duplex != null) {
											result.put("duplexList", new JSONArray(duplex));
											supportInfo.put("duplexList", "true");
										}
										else {
											result.put("duplexList", "");
											supportInfo.put("duplexList", "false");
										}
										if (border != null) {
											result.put("borderlessList", new JSONArray(border));
											supportInfo.put("borderlessList", "true");
										}
										else {
											result.put("borderlessList", "");
											supportInfo.put("borderlessList", "false");
										}
										if (quality != null) {
											result.put("printQualityList", new JSONArray(quality));
											supportInfo.put("printQualityList", "true");
										}
										else {
											result.put("printQualityList", "");
											supportInfo.put("printQualityList", "false");
										}
										if (inputBin != null) {
											result.put("inputbinidList", new JSONArray(inputBin));
											supportInfo.put("inputbinidList", "true");
										}
										else {
											result.put("inputbinidList", "");
											supportInfo.put("inputbinidList", "false");
										}
										if (paperGap != null) {
											result.put("papergapList", new JSONArray(paperGap));
											supportInfo.put("papergapList", "true");
										}
										else {
											result.put("papergapList", "");
											supportInfo.put("papergapList", "false");
										}
										if (loadMediaType != null) {
											result.put("loadmediaList", new JSONArray(loadMediaType));
											supportInfo.put("loadmediaList", "true");
										}
										else {
											result.put("loadmediaList", "");
											supportInfo.put("loadmediaList", "false");
										}
										result.put("multiTrayTypeList", "");
										supportInfo.put("multiTrayTypeList", "false");
										result.put("multiTrayObjPosList", "");
										supportInfo.put("multiTrayObjPosList", "false");
										if (printPurpose != null) {
											result.put("printPurposeList", new JSONArray(printPurpose));
											supportInfo.put("printPurposeList", "true");
										}
										else {
											result.put("printPurposeList", "");
											supportInfo.put("printPurposeList", "false");
										}
										if (printcolormodeIntent != null) {
											result.put("printcolormodeIntentList", new JSONArray(printcolormodeIntent));
											supportInfo.put("printcolormodeIntentList", "true");
										}
										else {
											result.put("printcolormodeIntentList", "");
											supportInfo.put("printcolormodeIntentList", "false");
										}
										if (paperOrient != null) {
											result.put("paperOrientList", new JSONArray(paperOrient));
											supportInfo.put("paperOrientList", "true");
										}
										else {
											result.put("paperOrientList", "");
											supportInfo.put("paperOrientList", "false");
										}
										if (rollfit != null) {
											result.put("rollfitList", new JSONArray(rollfit));
											supportInfo.put("rollfitList", "true");
										}
										else {
											result.put("rollfitList", "");
											supportInfo.put("rollfitList", "false");
										}
										if (paperSave != null) {
											result.put("paperSaveList", new JSONArray(paperSave));
											supportInfo.put("paperSaveList", "true");
										}
										else {
											result.put("paperSaveList", "");
											supportInfo.put("paperSaveList", "false");
										}
										if (grayscaleThroughMode != null) {
											result.put("grayscaleThroughModeList", new JSONArray(grayscaleThroughMode));
											supportInfo.put("grayscaleThroughModeList", "true");
										}
										else {
											result.put("grayscaleThroughModeList", "");
											supportInfo.put("grayscaleThroughModeList", "false");
										}
										if (rotate != null) {
											result.put("rotateList", new JSONArray(rotate));
											supportInfo.put("rotateList", "true");
										}
										else {
											result.put("rotateList", "");
											supportInfo.put("rotateList", "false");
										}
										if (fitPage != null) {
											result.put("fitPageList", new JSONArray(fitPage));
											supportInfo.put("fitPageList", "true");
										}
										else {
											result.put("fitPageList", "");
											supportInfo.put("fitPageList", "false");
										}
										if (renderingResolution != null) {
											result.put("renderingResolutionList", new JSONArray(renderingResolution));
											supportInfo.put("renderingResolutionList", "true");
										}
										else {
											result.put("renderingResolutionList", "");
											supportInfo.put("renderingResolutionList", "false");
										}
										// A null caps array marks all three custom lists
										// unsupported and empty; otherwise the width and
										// recommended-height lists are filled by the loop below.
										if (papersizeCustomCapsInfo_allinput != null) {
											supportInfo.put("papersizeCustomWidthList", "true");
											supportInfo.put("papersizeCustomHeightList", "true");
											supportInfo.put("papersizeCustomHeightRecommendedList", "true");
										}
										else {
											result.put("papersizeCustomWidthList", "");
											supportInfo.put("papersizeCustomWidthList", "false");
											result.put("papersizeCustomHeightList", "");
											supportInfo.put("papersizeCustomHeightList", "false");
											result.put("papersizeCustomHeightRecommendedList", "");
											supportInfo.put("papersizeCustomHeightRecommendedList", "false");
										}

										if (recommendlist != null) {
											result.put("marginWideRecommendMediaList", new JSONArray(recommendlist));
											supportInfo.put("marginWideRecommendMediaList", "true");
										}
										else {
											result.put("marginWideRecommendMediaList", "");
											supportInfo.put("marginWideRecommendMediaList", "false");
										}
										// For IjLfPrinter the image correction, sharpness, scaling
										// and borderless-extension lists are always unsupported.
										result.put("imageCorrectionList", "");
										supportInfo.put("imageCorrectionList", "false");
										result.put("sharpnessList", "");
										supportInfo.put("sharpnessList", "false");
										result.put("printScalingList", "");
										supportInfo.put("printScalingList", "false");
										result.put("borderlessExtensionList", "");
										supportInfo.put("borderlessExtensionList", "false");

										supportInfo.put("printableArea", "false");
										supportInfo.put("printableArea2", "true");
										result.put("SupportInfo", supportInfo);

										// printable area of every paper size for each input bin, with and without border
										CNLFFixedSizePrintInformation printInformation = new CNLFFixedSizePrintInformation();
										CNLFMargin borderMargin = new CNLFMargin();
										CNLFMargin borderlessMargin = new CNLFMargin();
										CNLFPrintareaSize printAreaSize = new CNLFPrintareaSize();
										JSONObject printableArea2 = new JSONObject();
										JSONObject papersizeCustomWidthList = new JSONObject();
										JSONObject papersizeCustomHeightRecommendedList = new JSONObject();

										// The loop walks the available input bins by position.
										// Position i reads the margins and custom-size caps of
										// capability index i and keys the results by the bin id at
										// position i, so both lists must share one order. Example:
										// bins [38, 39] produce keys "38" and "39" from indexes 0
										// and 1.
										for (int inputbin_index = 0; inputbin_index < inputBin.size(); inputbin_index++) {
											JSONObject borderSizeList = new JSONObject();
											JSONObject borderlessSizeList = new JSONObject();
											long [] inputBinMarginBorderArray = lfPrinter.getCapInputBinMarginBorder(inputbin_index);
											borderMargin.set(inputBinMarginBorderArray[0], inputBinMarginBorderArray[2], inputBinMarginBorderArray[3], inputBinMarginBorderArray[1]);
											int [] inputBinMarginBorderlessArray = lfPrinter.getCapInputBinMarginBorderless(inputbin_index);
											borderlessMargin.set(inputBinMarginBorderlessArray[0], inputBinMarginBorderlessArray[2], inputBinMarginBorderlessArray[3], inputBinMarginBorderlessArray[1]);

											for (int paper_index = 0; paper_index < size.size(); paper_index++) {
												JSONObject borderPrintSize = new JSONObject();
												// printInformation and printAreaSize are reused for
												// every call, so each result is copied into JSON
												// right after the call that produced it.
												printInformation.set(size.get(paper_index).intValue(), borderMargin, DEFAULT_DPI);
												CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInformation, printAreaSize);
												borderPrintSize.put("height", printAreaSize.printAreaPixelHeight);
												borderPrintSize.put("width", printAreaSize.printAreaPixelWidth);
												borderSizeList.put(String.valueOf(size.get(paper_index)), borderPrintSize);

												JSONObject borderlessPrintSize = new JSONObject();
												printInformation.set(size.get(paper_index).intValue(), borderlessMargin, DEFAULT_DPI);
												CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInformation, printAreaSize);
												borderlessPrintSize.put("height", printAreaSize.printAreaPixelHeight);
												borderlessPrintSize.put("width", printAreaSize.printAreaPixelWidth);
												borderlessSizeList.put(String.valueOf(size.get(paper_index)), borderlessPrintSize);
											}
											JSONObject inputBinPrintableArea = new JSONObject();
											// The four margins go into the same object as the
											// per-size entries, so a border map holds paper size
											// ids and marginTop, marginBottom, marginLeft and
											// marginRight side by side.
											borderSizeList.put("marginTop", borderMargin.topMargin);
											borderSizeList.put("marginBottom", borderMargin.bottomMargin);
											borderSizeList.put("marginLeft", borderMargin.leftMargin);
											borderSizeList.put("marginRight", borderMargin.rightMargin);
											borderlessSizeList.put("marginTop", borderlessMargin.topMargin);
											borderlessSizeList.put("marginBottom", borderlessMargin.bottomMargin);
											borderlessSizeList.put("marginLeft", borderlessMargin.leftMargin);
											borderlessSizeList.put("marginRight", borderlessMargin.rightMargin);
											inputBinPrintableArea.put("border", borderSizeList);
											inputBinPrintableArea.put("borderless", borderlessSizeList);
											printableArea2.put(String.valueOf(inputBin.get(inputbin_index)), inputBinPrintableArea);

											JSONObject customWidth = new JSONObject();
											// Index 0 of each caps array is written as min and
											// index 1 as max.
											long[] papersizeCustomCaps_inputwide = lfPrinter.getCapPaperSizeCustomWidth(inputbin_index);
											customWidth.put("min", papersizeCustomCaps_inputwide[0]);
											customWidth.put("max", papersizeCustomCaps_inputwide[1]);
											papersizeCustomWidthList.put(String.valueOf(inputBin.get(inputbin_index)), customWidth);

											JSONObject customHeightRecommended = new JSONObject();
											long[] papersizeCustomCaps_height_rec = lfPrinter.getCapPaperSizeCustomHeightRecommented(inputbin_index);
											customHeightRecommended.put("min", papersizeCustomCaps_height_rec[0]);
											customHeightRecommended.put("max", papersizeCustomCaps_height_rec[1]);
											papersizeCustomHeightRecommendedList.put(String.valueOf(inputBin.get(inputbin_index)), customHeightRecommended);
										}
										result.put("printableArea2", printableArea2);
										result.put("papersizeCustomWidthList", papersizeCustomWidthList);
										result.put("papersizeCustomHeightRecommendedList", papersizeCustomHeightRecommendedList);
									}
									else if (mCapResult == CLSS_NOT_SUPPORT) {
										result.put("result", "false");
										result.put("code", "2019");
										result.put("message", "Not support printer error");
									}
									else if (mCapResult != CLSS_ERROR_SOCKET_OPEN && mCapResult != CLSS_ERROR_OTHER && mCapResult != CLSS_ERROR_TIMEOUT) {
										if (mCapResult != -10) {
											result.put("result", "busy");
											result.put("code", "2005");
											result.put("message", "Printer busy error");
										}
									}
									else {
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}

									if (mLang.isEmpty()) {
										mLang = CgapUtil.getSystemLocale();
									}
									result.put("lang", mLang);
									result.put("printerModelName", lfPrinter.getModelName());
								}

							}
							else {
								JSONObject errorResult = new JSONObject();
								errorResult.put("result", "false");
								errorResult.put("sizeList","");
								errorResult.put("mediaList", "");
								errorResult.put("colorModeList", "");
								errorResult.put("duplexList", "");
								errorResult.put("borderlessList", "");
								errorResult.put("printQualityList", "");
								errorResult.put("inputbinidList", "");
								errorResult.put("papergapList", "");
								errorResult.put("loadmediaList", "");
								errorResult.put("multiTrayTypeList", "");
								errorResult.put("multiTrayObjPosList", "");
								errorResult.put("printPurposeList", "");
								errorResult.put("printcolormodeIntentList", "");
								errorResult.put("paperOrientList", "");
								errorResult.put("rollfitList", "");
								errorResult.put("paperSaveList", "");
								errorResult.put("grayscaleThroughModeList", "");
								errorResult.put("rotateList", "");
								errorResult.put("fitPageList", "");
								errorResult.put("renderingResolutionList", "");
								errorResult.put("papersizeCustomWidthList", "");
								errorResult.put("papersizeCustomHeightList", "");
								errorResult.put("imageCorrectionList", "");
								errorResult.put("sharpnessList", "");
								errorResult.put("printScalingList", "");
								errorResult.put("borderlessExtensionList", "");
								errorResult.put("code", "2003");
								errorResult.put("message", "Getting values error");
								callbackContext.success(errorResult);
							}
						} catch (JSONException e) {
							// JSON and capability failures are only logged; the reply below still
							// goes out with whatever was filled in.
							SDKCustomLog.printStackTrace(e);
						} catch (CLSS_Exception e) {
							SDKCustomLog.printStackTrace(e);
						}
						// The unbind and the final reply run on every path of the task.
						unbindWifiNetwork("getCapability");
						callbackContext.success(result);
					}
				});
			}
			else {
				// An unknown printerId is answered at once on the calling thread, with every list
				// empty and getting-values error 2003.
				JSONObject result = new JSONObject();
				result.put("result", "false");
				result.put("sizeList","");
				result.put("mediaList", "");
				result.put("colorModeList", "");
				result.put("duplexList", "");
				result.put("borderlessList", "");
				result.put("printQualityList", "");
				result.put("inputbinidList", "");
				result.put("papergapList", "");
				result.put("loadmediaList", "");
				result.put("multiTrayTypeList", "");
				result.put("multiTrayObjPosList", "");
				result.put("printPurposeList", "");
				result.put("printcolormodeIntentList", "");
				result.put("paperOrientList", "");
				result.put("rollfitList", "");
				result.put("paperSaveList", "");
				result.put("grayscaleThroughModeList", "");
				result.put("rotateList", "");
				result.put("fitPageList", "");
				result.put("renderingResolutionList", "");
				result.put("papersizeCustomWidthList", "");
				result.put("papersizeCustomHeightList", "");
				result.put("imageCorrectionList", "");
				result.put("sharpnessList", "");
				result.put("printScalingList", "");
				result.put("borderlessExtensionList", "");
				result.put("marginWideRecommendMediaList", "");
				result.put("code", "2003");
				result.put("message", "Getting values error");
				callbackContext.success(result);
			}
		} else if (action.equals("getPrinterName")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				String printerName = "";
				if (targetPrinter != null) {
					printerName = targetPrinter.getNickname();
				}
				else {
					result.put("result", "false");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
				result.put("printerName", printerName);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("getAvailableSettingsList")) {
			JSONObject jo = new JSONObject(args.getString(0));
			String printerId = jo.getString("printerId");
			IjPrinter targetPrinter = getPrinter(printerId);

			int deviceType = (targetPrinter instanceof IjCsPrinter) ? DEVICE_TYPE_CONSUMER : DEVICE_TYPE_LARGE_FORMAT;

			if (targetPrinter != null) {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						JSONObject result = new JSONObject();
						// Binding and unbinding bracket the IvecToJson call on the pool thread.
						bindWifiNetwork("getAvailableSettingsList");
						try {
							String ret = IvecToJson.getAvailableSettingsList(targetPrinter, deviceType);
							if (ret != null) {
								JSONObject availableSettings = new JSONObject(ret);
								result.put("result", "true");
								result.put("availableSettingsList", availableSettings);
							}
							else {
								result.put("result", "false");
								result.put("availableSettingsList", "");
							}
						} catch (CLSS_Exception e) {
							SDKCustomLog.printStackTrace(e);
						} catch (JSONException e) {
							SDKCustomLog.printStackTrace(e);
						}
						unbindWifiNetwork("getAvailableSettingsList");
						callbackContext.success(result);
					}
				});
			}
			else {
				JSONObject result = new JSONObject();
				result.put("result", "false");
				result.put("availableSettingsList", "");
				result.put("code", "2002");
				result.put("message", "Argument error");
				callbackContext.success(result);
			}
		} else if (action.equals("cleanUpGarbage")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				// cleanUpMode is read with getString for the log line first, so a missing key
				// throws before any cleanup runs.
				SDKCustomLog.d(TAG, "cleanUpGarbage(cleanUpMode:" + jo.getString("cleanUpMode") + ") called");
				int mode = jo.getInt("cleanUpMode");
				if (mode == 0) {
					IBWrapper ibWrapper = new IBWrapper(cordova.getActivity());
					ibWrapper.freeIBAllMemory();
				}
				SVGRendererClient.cleanUp(cordova.getActivity(), mode);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			result.put("result", "true");
			callbackContext.success(result);
		} else if (action.equals("getIpAddress")) {
			mCallbackContext_ip = callbackContext;
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject result = new JSONObject();
						result.put("result", "true");
						bindWifiNetwork("getIpAddress");
						try {
							JSONObject jo = new JSONObject(args.getString(0));
							String printerId = jo.getString("printerId");
							IjPrinter targetPrinter = getPrinter(printerId);
							if (targetPrinter != null) {
								mPrinterId = printerId;
								// The address is refreshed from the Wi-Fi broadcast address before
								// it is read; a non-zero result gives an empty IpAddress with
								// error 2003.
								int ret= targetPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
								if (ret == 0) {
									result.put("IpAddress", targetPrinter.getIpAddress());
								}
								else {
									result.put("IpAddress", "");
									result.put("result", "false");
									result.put("code", "2003");
									result.put("message", "Getting values error");
								}
							}
							else {
								result.put("IpAddress", "");
								result.put("result", "false");
								result.put("code", "2003");
								result.put("message", "Getting values error");
							}
						} catch (JSONException e) {
							SDKCustomLog.printStackTrace(e);
							result.put("result", "false");
							result.put("code", "2003");
							result.put("message", "Getting values error");
						}
						unbindWifiNetwork("getIpAddress");
						callbackContext.success(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (action.equals("getMacAddress")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			String macAddress;
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				if (targetPrinter != null) {
					macAddress = targetPrinter.getMacAddress();
				} else {
					macAddress = "";
					result.put("result", "false");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				macAddress = "";
				result.put("result", "false");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			result.put("MacAddress", macAddress);
			callbackContext.success(result);
		} else if (action.equals("executePrint")) {
			mCallbackContext_print = callbackContext;
			if (CgapUtil.isWifiStateEnabled(mContext)) {
				// The page counter restarts for every print.
				mPrintingPage = 1;
				// Either job passes this check, but the code below uses the one that matches the
				// printer type, so mPrinterId must name a printer of the same type as an existing
				// job.
				if ((mJob != null) || (mLfJob != null)) {
					try {
						JSONObject jo = new JSONObject(args.getString(0));
						String funcname = jo.getString("funcname");
						IjPrinter targetPrinter = getPrinter(mPrinterId);
						boolean encrypted = funcname.equals("executePrintExt1");
						if (encrypted) {
							// print files are RC4 encrypted with their file name (without extension) as key
							PrintFile.CipherProvider cipherProvider = new PrintFile.CipherProvider() {
								@Override
								public CipherInputStream getCipherInputStream(InputStream inputStream, PrintFile printFile) {
									// Returns a decrypting stream, or null when the cipher cannot
									// be created or initialised; the key bytes come from the
									// password stored on the PrintFile.
									CipherInputStream cipherStream = null;
									String password = printFile.getPassword();
									Cipher cipher = null;
									boolean fail = false;
									InputStream source = inputStream;
									try {
										cipher = Cipher.getInstance("ARC4");
										cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Util.getBytes(password), "RC4"));
									} catch (Throwable e) {
										fail = true;
									}
									if (!fail) {
										// The source is wrapped in a BufferedInputStream unless it
										// already is one.
										if (!(source instanceof BufferedInputStream)) {
											source = new BufferedInputStream(source);
										}
										cipherStream = new CipherInputStream(source, cipher);
									}
									return cipherStream;
								}
							};

							List<PrintFile> encryptedFile = new ArrayList<PrintFile>();
							if (targetPrinter instanceof IjCsPrinter) {
								for (PrintFile p : mJob.getPrintFiles()) {
									// The password is the last path segment of the file URI
									// without its extension, for example "photo" for
									// ".../photo.jpg". A name without a dot makes lastIndexOf
									// return -1 and substring throw, and this branch does not
									// catch that.
									String fileName = new File(p.getUri().toString()).getName();
									fileName = fileName.substring(0, fileName.lastIndexOf("."));
									p.setPassword(fileName, cipherProvider);
									encryptedFile.add(p);
								}
								// The job gets back the same PrintFile objects, now carrying
								// passwords and the cipher provider.
								mJob.setPrintFiles(encryptedFile);
							}
							else {
								for (PrintFile p : mLfJob.getPrintFiles()) {
									String fileName = new File(p.getUri().toString()).getName();
									fileName = fileName.substring(0, fileName.lastIndexOf("."));
									p.setPassword(fileName, cipherProvider);
									encryptedFile.add(p);
								}
								mLfJob.setPrintFiles(encryptedFile);
							}
						}
						int ret = 0;
						// The bind uses funcname as its usage, so executePrint and
						// executePrintExt1 hold separate entries, and each print releases its own
						// entry when it finishes.
						if (targetPrinter instanceof IjCsPrinter) {
							bindWifiNetwork(funcname);
							ret = mJob.startPrint(new PrintCallback() {
								@Override
								public void onStatusUpdate(int jobStatus) {
									JSONObject result = new JSONObject();
									try {
										result.put("result", "true");
										result.put("jobId", mJob.getJobId());
										// totalPage is the copy count from the job settings, not a
										// page count of the document.
										result.put("totalPage", mJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("isFinished", "false");
										result.put("printerStatusId", "");
										result.put("printerStatus", "");
										result.put("supportCode", "");

										SDKCustomLog.d(TAG, "jobStatus : " + jobStatus);

										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										// Status 1 sends the idle key, 2 printing, 3 finished, 4
										// canceling and 5 canceled; 3 and 5 also set isFinished
										// "true". Statuses 6 and 7 both become jobStatusId "6".
										switch (jobStatus) {
											case 1:
												result.put("jobStatusId", "1");
												result.put("jobStatus", "3010_26_PrinterStatus_Idle");
												break;
											case 2:
												result.put("jobStatusId", "2");
												result.put("jobStatus", "16_1_printing");
												break;
											case 3:
												result.put("jobStatusId", "3");
												result.put("jobStatus", "4000_042_job_status_finished");
												result.put("isFinished", "true");
												break;
											case 4:
												result.put("jobStatusId", "4");
												result.put("jobStatus", "30_1_canceling");
												break;
											case 5:
												result.put("jobStatusId", "5");
												result.put("jobStatus", "4000_043_job_status_canceled");
												result.put("isFinished", "true");
												break;
											case 6:
											case 7:
												// job error: the printer status tells the reason
												int errStatus = mJob.getErrorCode();
												result.put("jobStatusId", "6");
												result.put("supportCode", mJob.getSupportCode());
												// The job's error code picks the printerStatus key.
												// Codes 3, 5, 6 and 8 also set isFinished "true",
												// while 1, 2, 4 and 7 leave the job open for further
												// updates.
												switch (errStatus) {
													case 1:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "1");
														result.put("printerStatus", "17_8_msg_busy");
														break;
													case 2:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "2");
														result.put("printerStatus", "17_1_msg_paper_not_set");
														break;
													case 3:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "3");
														result.put("printerStatus", "17_3_msg_jam");
														result.put("isFinished", "true");
														break;
													case 4:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "4");
														result.put("printerStatus", "17_2_msg_cover_open");
														break;
													case 5:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "5");
														result.put("printerStatus", "70_15_printersettings_notsupport");
														result.put("isFinished", "true");
														break;
													case 6:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "6");
														result.put("printerStatus", "17_5_msg_cant_comm_print");
														result.put("isFinished", "true");
														break;
													case 7:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "7");
														result.put("printerStatus", "17_4_msg_chk_printer");
														break;
													case 8:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "8");
														result.put("printerStatus", "4000_044_printer_status_unknown");
														result.put("isFinished", "true");
														break;
													default:
														// An unknown error code or status throws
														// IllegalStateException, which is caught below. The
														// partly filled result is still sent with isFinished
														// "false", so the binding is kept.
														throw new IllegalStateException("Unknown error");
												}
												break;
											default:
												throw new IllegalStateException("Unknown status");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									try {
										// The binding for this print is released once an update
										// marks the job finished.
										if (result.getString("isFinished").equals("true")) {
											unbindWifiNetwork(funcname);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Updates are sent with keepCallback set, including the final
									// one, so finishing the job does not close the JavaScript
									// callback.
									PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
									pr.setKeepCallback(true);
									mCallbackContext_print.sendPluginResult(pr);
								}

								@Override
								public void onSheetPrinted(int printedSheets) {
									SDKCustomLog.d(TAG, "onPagePrinted called : " + mPrintingPage);
									JSONObject result = new JSONObject();
									try {
										// printingPage advances once per printed sheet but stops
										// at the copy count: with 3 copies, successive sheets
										// report 2, 3 and 3.
										if (mPrintingPage < mJob.getPrintSettings().getCopies()) {
											mPrintingPage++;
										}
										result.put("result", "true");
										result.put("jobId", mJob.getJobId());
										result.put("totalPage", mJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("jobStatusId", "2");
										result.put("jobStatus", "16_1_printing");
										result.put("printerStatus", "");
										result.put("isFinished", "false");
										result.put("supportCode", "");
										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
										pr.setKeepCallback(true);
										mCallbackContext_print.sendPluginResult(pr);
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
									}
								}
							});
						}
						else {
							// The IjLfPrinter path mirrors the one above, using mLfJob throughout.
							bindWifiNetwork(funcname);
							ret = mLfJob.startPrint(new PrintCallback() {
								@Override
								public void onStatusUpdate(int jobStatus) {
									JSONObject result = new JSONObject();
									try {
										result.put("result", "true");
										result.put("jobId", mLfJob.getJobId());
										result.put("totalPage", mLfJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("isFinished", "false");
										result.put("printerStatusId", "");
										result.put("printerStatus", "");
										result.put("supportCode", "");

										SDKCustomLog.d(TAG, "jobStatus : " + jobStatus);

										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										switch (jobStatus) {
											case 1:
												result.put("jobStatusId", "1");
												result.put("jobStatus", "3010_26_PrinterStatus_Idle");
												break;
											case 2:
												result.put("jobStatusId", "2");
												result.put("jobStatus", "16_1_printing");
												break;
											case 3:
												result.put("jobStatusId", "3");
												result.put("jobStatus", "4000_042_job_status_finished");
												result.put("isFinished", "true");
												break;
											case 4:
												result.put("jobStatusId", "4");
												result.put("jobStatus", "30_1_canceling");
												break;
											case 5:
												result.put("jobStatusId", "5");
												result.put("jobStatus", "4000_043_job_status_canceled");
												result.put("isFinished", "true");
												break;
											case 6:
											case 7:
												// job error: the printer status tells the reason
												int errStatus = mLfJob.getErrorCode();
												result.put("jobStatusId", "6");
												result.put("supportCode", mLfJob.getSupportCode());
												switch (errStatus) {
													case 1:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "1");
														result.put("printerStatus", "17_8_msg_busy");
														break;
													case 2:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "2");
														result.put("printerStatus", "17_1_msg_paper_not_set");
														break;
													case 3:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "3");
														result.put("printerStatus", "17_3_msg_jam");
														result.put("isFinished", "true");
														break;
													case 4:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "4");
														result.put("printerStatus", "17_2_msg_cover_open");
														break;
													case 5:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "5");
														result.put("printerStatus", "70_15_printersettings_notsupport");
														result.put("isFinished", "true");
														break;
													case 6:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "6");
														result.put("printerStatus", "17_5_msg_cant_comm_print");
														result.put("isFinished", "true");
														break;
													case 7:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "7");
														result.put("printerStatus", "17_4_msg_chk_printer");
														break;
													case 8:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "8");
														result.put("printerStatus", "4000_044_printer_status_unknown");
														result.put("isFinished", "true");
														break;
													default:
														throw new IllegalStateException("Unknown error");
												}
												break;
											default:
												throw new IllegalStateException("Unknown status");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									try {
										if (result.getString("isFinished").equals("true")) {
											unbindWifiNetwork(funcname);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
									pr.setKeepCallback(true);
									mCallbackContext_print.sendPluginResult(pr);
								}

								@Override
								public void onSheetPrinted(int printedSheets) {
									SDKCustomLog.d(TAG, "onPagePrinted called : " + mPrintingPage);
									JSONObject result = new JSONObject();
									try {
										if (mPrintingPage < mLfJob.getPrintSettings().getCopies()) {
											mPrintingPage++;
										}
										result.put("result", "true");
										result.put("jobId", mLfJob.getJobId());
										result.put("totalPage", mLfJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("jobStatusId", "2");
										result.put("jobStatus", "16_1_printing");
										result.put("printerStatus", "");
										result.put("isFinished", "false");
										result.put("supportCode", "");
										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
										pr.setKeepCallback(true);
										mCallbackContext_print.sendPluginResult(pr);
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
									}
								}
							});
						}
						// A non-zero return from startPrint reports start-print error 2008 for the
						// job of the printer's type and releases this print's binding before
						// replying.
						if (ret != 0) {
							JSONObject result = new JSONObject();
							result.put("result", "false");
							result.put("jobId", (targetPrinter instanceof IjCsPrinter) ? mJob.getJobId(): mLfJob.getJobId());
							result.put("totalPage", "");
							result.put("printingPage", "");
							result.put("isFinished", "");
							result.put("printerStatus", "");
							result.put("supportCode", "");
							result.put("lang", "");
							result.put("code", "2008");
							result.put("message", "Start print error");
							PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
							pr.setKeepCallback(true);
							unbindWifiNetwork(funcname);
							mCallbackContext_print.sendPluginResult(pr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					// With Wi-Fi on but no job created, the error keeps the callback open, like
					// the print updates.
					JSONObject result = new JSONObject();
					result.put("result", "false");
					result.put("jobId", "");
					result.put("totalPage", "");
					result.put("printingPage", "");
					result.put("isFinished", "");
					result.put("jobStatusId", "");
					result.put("jobStatus", "");
					result.put("printerStatusId", "");
					result.put("printerStatus", "");
					result.put("supportCode", "");
					result.put("lang", "");
					result.put("code", "2008");
					result.put("message", "Start print error");
					PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
					pr.setKeepCallback(true);
					mCallbackContext_print.sendPluginResult(pr);
				}
			}
			else {
				// With Wi-Fi off, the error uses success without keepCallback, which closes the
				// print callback.
				JSONObject result = new JSONObject();
				result.put("result", "false");
				result.put("jobId", "");
				result.put("totalPage", "");
				result.put("printingPage", "");
				result.put("isFinished", "");
				result.put("jobStatusId", "");
				result.put("jobStatus", "");
				result.put("printerStatusId", "");
				result.put("printerStatus", "");
				result.put("supportCode", "");
				result.put("lang", "");
				result.put("code", "2018");
				result.put("message", "Unconnected Wi-Fi error");
				callbackContext.success(result);
			}
		} else if (action.equals("executePrintExt2")) {
			JSONObject result = new JSONObject();
			JSONObject jo = new JSONObject(args.getString(0));
			result.put("result", "false");
			result.put("jobId", "");
			result.put("totalPage", "");
			result.put("printingPage", "");
			result.put("isFinished", "");
			result.put("jobStatusId", "");
			result.put("jobStatus", "");
			result.put("printerStatusId", "");
			result.put("printerStatus", "");
			result.put("supportCode", "");
			result.put("lang", "");

			// mPrinterId is resolved first; an unknown printer gives start-print error 2008
			// without binding.
			IjPrinter targetPrinter = getPrinter(mPrinterId);
			if (targetPrinter == null) {
				result.put("code", "2008");
				result.put("message", "Start print error");
				callbackContext.success(result);
			}
			else if (CgapUtil.isWifiStateEnabled(mContext)) {
				bindWifiNetwork("executePrintExt2");
				// A non-zero address refresh releases the binding at once and reports
				// communication error 2004.
				int ret = targetPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
				if (ret == 0) {
					// The previous handler is only dropped, not cancelled.
					if (mCgapJobHandler != null) {
						mCgapJobHandler = null;
					}
					if (mLang.isEmpty()) {
						mLang = CgapUtil.getSystemLocale();
					}
					mCgapJobHandler = new CGAPJobHandler(mActivity, callbackContext, targetPrinter, mSvgJsonArray, mAppId,
						new CGAPJobHandler.Callback() {
							@Override
							public void finishedCallback() {
								// This is the only release for a started Ext2 print, so the
								// binding lasts until the handler calls finishedCallback.
								unbindWifiNetwork("executePrintExt2");
							}
						}, mLang);
					// mJobName is null when no createImgJobExt1 call has supplied one.
					mCgapJobHandler.setJobName(mJobName);
					mCgapJobHandler.startPrint();
				}
				else {
					result.put("code", "2004");
					result.put("message", "Communication error");
					unbindWifiNetwork("executePrintExt2");
					callbackContext.success(result);
				}
			}
			else {
				result.put("code", "2018");
				result.put("message", "Unconnected Wi-Fi error");
				callbackContext.success(result);
			}
		} else if (action.equals("cancelPrint")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				int cancelID = jo.getInt("jobId");
				IjPrinter targetPrinter = getPrinter(mPrinterId);
				if (targetPrinter instanceof IjCsPrinter) {
					if (mJob != null && mJob.getJobId() == cancelID) {
						mJob.stopPrint();
						result.put("result", "true");
					}
					else {
						result.put("code", "2009");
						result.put("message", "Stop print error");
					}
				}
				else {
					if (mLfJob != null && mLfJob.getJobId() == cancelID) {
						mLfJob.stopPrint();
						result.put("result", "true");
					}
					else {
						result.put("code", "2009");
						result.put("message", "Stop print error");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("code", "2009");
				result.put("message", "Stop print error");
			}
			callbackContext.success(result);
		} else if (action.equals("cancelPrintExt2")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			if (mCgapJobHandler != null) {
				int retval = mCgapJobHandler.cancelPrint();
				if (retval == 0) {
					result.put("result", "true");
				}
				else {
					result.put("code", "2009");
					result.put("message", "Stop print error");
				}
			}
			else {
				result.put("result", "true");
			}
			callbackContext.success(result);
		} else if (action.equals("executePreview")) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", "true");
				result.put("previewImage", "");
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			callbackContext.success(result);
		} else if (action.equals("getInternalInfo")) {
			JSONObject result = new JSONObject();
			bindWifiNetwork("getInternalInfo");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				if (targetPrinter != null) {
					String internalInfo = "A" + Build.VERSION.RELEASE;
					if (targetPrinter instanceof IjCsPrinter) {
						String propertyValue = ((IjCsPrinter) targetPrinter).getPdrID();
						internalInfo += ",";
						internalInfo += propertyValue;
						result.put("result", "true");
						result.put("internalInfo", internalInfo);
					}
					else {
						internalInfo += ",";
						internalInfo += "0";
						result.put("result", "true");
						result.put("internalInfo", internalInfo);
					}
				}

			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			// Binding and unbinding wrap the whole lookup, including the unknown-printer path.
			unbindWifiNetwork("getInternalInfo");
			callbackContext.success(result);
		}
		return true;
	}

	/**
	 * Linear search of printerList for the first printer whose device hash equals the id. equals
	 * is called on each entry's own hash, so every listed printer needs a non-null hash, while a
	 * null id simply finds nothing.
	 */
	private static IjPrinter getPrinter(String deviceHash)
	{
		for(IjPrinter printer : printerList)
		{
			if(printer.getDeviceHash().equals(deviceHash))
			{
				return printer;
			}
		}
		return null;
	}
	

	/**
	 * startSearch runs one search pass on a pool thread. Found printers go to sendSearchResult. At
	 * the end of a pass, onSearchComplete starts another pass, reports completion, or reports a
	 * Wi-Fi error and closes the discovery callback.
	 */
	private void startSearch() {
		
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {

					SDKCustomLog.d(TAG, "start search");
					// Stopping and reinitialising first gives each pass, including restarts from
					// onSearchComplete, a fresh engine state.
					mSearch.stop();
					mSearch.init();
					mSearch.start(mContext, new SearchPrinter.Callback() {

						@Override
						public void onSearchResult(Printer printer) {
							SDKCustomLog.d(TAG, "onSearchResult");
							
							// The search result is cast to IjPrinter before it is reported.
							CordovaPrinter.this.sendSearchResult((IjPrinter) printer);
						}

						@Override
						public void onSearchComplete(int resultCode) {
							// A negative resultCode ends discovery: the timer stops, and the Wi-Fi
							// error reply is sent without keepCallback, which closes the callback.
							if( resultCode >= 0 ) {
								// Time remains when the limit exceeds the elapsed time or when
								// there is no limit. Example: msec 5000 with 3200 elapsed
								// restarts, while 5100 elapsed goes to the else branch and reports
								// completion.
								if(msec > timer.getElapsedTime() || msec == 0 ) {
									if(mKeepSearch) {
										// A restart waits 200 ms on the callback's thread and
										// returns before the unbind at the end, so the discovery
										// binding is kept across passes.
										Util.sleep(200);
										SDKCustomLog.d(TAG, "restart search");
										CordovaPrinter.this.startSearch();
										return;
									}
									// Time remains, but stopDiscovery has cleared mKeepSearch, so
									// completion is reported with the callback kept open.
									mSearch.stop();

									SDKCustomLog.d(TAG, "onSearchComplete resultCode : " + resultCode);

									JSONObject json = new JSONObject();
									try {
										json.put("printerId", "");
										json.put("printerModelName", "");
										json.put("isComplete", "true");
										json.put("result", "true");
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
										try {
											json.put("result", "false");
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
									PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
									pluginResult.setKeepCallback(true);
									mCallbackContext_discovery.sendPluginResult(pluginResult);
								}else {
									mSearch.stop();

									SDKCustomLog.d(TAG, "onSearchComplete resultCode : " + resultCode);

									JSONObject json = new JSONObject();
									try {
										json.put("result", "true");
										json.put("printerId", "");
										json.put("printerModelName", "");
										json.put("isComplete", "true");
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
										try {
											json.put("result", "false");
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
									PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
									pluginResult.setKeepCallback(true);
									mCallbackContext_discovery.sendPluginResult(pluginResult);
								}
							}else {
								mSearch.stop();

								SDKCustomLog.d(TAG, "onSearchComplete resultCode : " + resultCode);
								timer.Stop();
								
								JSONObject json = new JSONObject();
								try {
									json.put("result", "false");
									json.put("printerId", "");
									json.put("printerModelName", "");
									json.put("isComplete", "true");
									json.put("code", "2018");
									json.put("message", "Unconnected Wi-Fi error");
								} catch (JSONException e) {
									SDKCustomLog.printStackTrace(e);
									try {
										json.put("result", "false");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								}
								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
								pluginResult.setKeepCallback(false);
								mCallbackContext_discovery.sendPluginResult(pluginResult);
							}

							/**
							 * Discovery開始の場合、Wi-Fiのバインドを解除する。
							 */
							if( mIsStartDiscovery ) {
								// Every path that does not restart releases the discovery usage.
								// The flag makes this release and the one in stopDiscovery happen
								// at most once between them.
								mIsStartDiscovery = false;
								unbindWifiNetwork("startDiscovery");
							}
							
						}
					});

				} catch (RemoteException e) {
					// RemoteException from the search engine is only logged, and no reply is sent
					// for that pass.
					SDKCustomLog.printStackTrace(e);
				}
			}
		});
	}
	
	/**
	 * Reports each found printer once. It is compared by device hash with every listed printer; an
	 * exception during a comparison is logged, and the next entry is tried.
	 */
	private void sendSearchResult(IjPrinter printer) {
		SDKCustomLog.d(TAG, "printer : " + printer.getNickname());
		
		int index;
		boolean isExistPrinter = false;
		for(index = 0; index < printerList.size(); index++)
		{			
			try {
				
				if(printer.getDeviceHash().equals(printerList.get(index).getDeviceHash())) {
					isExistPrinter = true;
					SDKCustomLog.d(TAG, "Already added");
					break;
				}
			} catch (Exception e) {
				SDKCustomLog.printStackTrace(e);
			}
		}
		
		if(!isExistPrinter)
		{	
			// The printer is added before the reply, so its id already resolves when JavaScript
			// receives it.
			printerList.add(printer);
			
			JSONObject json = new JSONObject();
			try {
				json.put("result", "true");
				json.put("printerId", printer.getDeviceHash());
				json.put("printerModelName", printer.getModelName());
				json.put("ipAddress", printer.getIpAddress());
				json.put("isComplete", "false");
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
			pluginResult.setKeepCallback(true);
			mCallbackContext_discovery.sendPluginResult(pluginResult);
		}
	}  
	
	/**
	 * Builds the typed printer object for getCapability. If the printer has an address but no
	 * status, it returns null without fetching capabilities. Otherwise it fetches capabilities,
	 * has the registered factories build a new IjCsPrinter or IjLfPrinter, marks its device
	 * category, and appends it to printerList in place of the old object.
	 */
	private IjPrinter fetchAndApply(IjPrinter printer) {		
		// A printer with no address skips this test and goes straight to fetching.
		if (printer.getIpAddress() != null && printer.getStatus() == null) {
			return null;
		}
		
		// getCapability overwrites this mCapResult with its own second fetch on the new object.
		mCapResult = printer.fetchCapabilities();
		IjPrinter p = IjPrinterFactory.createIjPrinter(printer);
		if( p != null ) {
			if (p instanceof IjCsPrinter) {
				p.setIjDeviceCategory(IjPrinter.IJ_DEVICE_CATEGORY_CS);
			} else {
				p.setIjDeviceCategory(IjPrinter.IJ_DEVICE_CATEGORY_LF);
			}
			// The new object is added before the old one is removed, so the list never lacks an
			// entry for this printer in between.
			printerList.add(p);
			printerList.remove(printer);
			return p;
		}
		
		return null;
	}

    // ======================================================================================
    //![ bind/unbind処理
    // --------------------------------------------------------------------------------------
    /**
     * Method 	: Wi-Fiバインド処理
     * *****************************************************************************************/
    private void bindWifiNetwork(String bindWifiUsage) {
        // Registers this usage, and binds Wi-Fi if nothing is bound yet.
        setWifiNetwork(bindWifiUsage, true);
    }
    /**
     * Method 	: Wi-Fiバインド解除処理
     * *****************************************************************************************/
    private void unbindWifiNetwork(String bindWifiUsage) {
        // Withdraws this usage; the binding ends when no usage remains.
        setWifiNetwork(bindWifiUsage, false);
    }
    /**
     * Method 	: Wi-Fiバインド/バインド解除処理
     * @param bindWifiUsage bind WiFi Usage
     * @param bind true：バインドする、false：バインドを解除する
     * *****************************************************************************************/
    private synchronized void setWifiNetwork(String bindWifiUsage, boolean bind) {
        // synchronized keeps the usage set and mBindWifiUsage consistent when pool threads bind
        // and unbind at the same time. A real bind happens only for a usage that arrives while
        // nothing is bound, and only for the network-type combinations below; later usages just
        // join the set.
        if (bind) {
            mUsageSet.add(bindWifiUsage);

            if (mBindWifiUsage == null) {
                int activeNetworkType = CgapUtil.getActiveNetworkType(mContext);
                int defaultNetworkType = CgapUtil.getDefaultNetworkType(mContext);
                // Only the discovery usage records the detected types, which addPrinter later
                // reports.
                if (bindWifiUsage == "startDiscovery") {
                    mActiveNetworkType = activeNetworkType;
                    mDefaultNetworkType = defaultNetworkType;
                }
                // A bind happens when active type 2 meets a default other than 1, or when active 1
                // meets default 2. Example: active 2 with default 0 binds, while active 1 with
                // default 1 does not; mBindWifiUsage then stays null, so the next bind call checks
                // the types again.
                if (activeNetworkType == 2 && defaultNetworkType != 1
                        || activeNetworkType == 1 && defaultNetworkType == 2) {
                    try {
                        Log.i(TAG, "===== bindWifiNetwork(" + bindWifiUsage + ") start =====");
                        final boolean isSuccess = NetworkConfigurator.bindWifiNetwork(bindWifiUsage, mContext);
                        Log.i(TAG, "===== bindWifiNetwork(" + bindWifiUsage + ") end:" + (isSuccess ? "success" : "error") + " =====");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The usage is recorded even if the bind call reported failure or threw, so
                    // the matching unbind is still issued later.
                    mBindWifiUsage = bindWifiUsage;
                }
            }
        } else {
            // Removing a name that is not in the set changes nothing; the release then depends
            // only on whether the set is empty and a binding is held.
            mUsageSet.remove(bindWifiUsage);

            if (mBindWifiUsage != null) {
                // The release waits for the last usage. Example: discovery binds and createImgJob
                // joins; discovery leaving keeps the binding, and createImgJob leaving releases it
                // under the name "startDiscovery".
                if (mUsageSet.size() == 0) {
                    try {
                        Log.i(TAG, "===== unbindWifiNetwork(" + bindWifiUsage + ") start =====");
                        // The release is issued under mBindWifiUsage, the name that bound, while
                        // the log lines show the name that left last.
                        final boolean isSuccess = NetworkConfigurator.unbindWifiNetwork(mBindWifiUsage, mContext);
                        Log.i(TAG, "===== unbindWifiNetwork(" + bindWifiUsage + ") end:" + (isSuccess ? "success" : "error") + " =====");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clearing it lets the next bind detect the network types again.
                    mBindWifiUsage = null;
                }
            }
        }
    }
    //![ bind/unbind処理
}
