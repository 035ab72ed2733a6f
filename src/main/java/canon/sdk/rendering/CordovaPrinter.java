package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class CordovaPrinter extends CordovaPlugin {
    /**
     * Tag used for this plugin's log lines.
     */
    static final String TAG = "CordovaPrinter";

	// method name
	static final String METHOD_INIT_SDK					= "initSDK";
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
	 * At DPI_300, half of DEFAULT_DPI, a raster holds a quarter of the pixels. For example, a 10 x
	 * 10 inch page is 3000 x 3000 pixels at 300 dpi, against 6000 x 6000 at 600.
	 */
	static final int DPI_300							= 300;

	// default dpi
	static final int DEFAULT_DPI						= 600;

	/**
	 * Zero marks a setting with no custom value.
	 */
	static final int SETTING_VALUE_NO_CUSTOM					= 0;
	static final String SDK_VERSION						= "2.8.0";


	/*--------------------------------------------*/
    /* JSON data type for print related        */
    /*--------------------------------------------*/
    static final String JSON_KEY_COMPUTER_NAME			= "computerName";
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
	/**
	 * Keys are case-sensitive: "MacAddress" and "IpAddress" start upper case, while IP_ADDRESS is
	 * the separate key "ipAddress". Using the wrong one gives a different JSON field.
	 */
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
	 * Input bin ids in decimal: cut is 37, roll auto 38, roll 1 39, roll 2 40. Cut (0x25) sits
	 * just below the roll ids.
	 */
	static final int CLSS_INPUTBINID_ROLL_AUTO	= 0x26;
	static final int CLSS_INPUTBIN_TYPE_CUT		= 0x25;
	static final int CLSS_INPUTBINID_ROLL_01	= 0x27;
	static final int CLSS_INPUTBINID_ROLL_02	= 0x28;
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
	/**
	 * These share their text with other keys: "duplex" matches JSON_KEY_DUPLEX, "borderless"
	 * matches JSON_KEY_BORDERLESS, and the margin keys match the SVG margin keys. They must not be
	 * written into one JSON object meant to keep them apart.
	 */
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

    /**
     * Device type 0 is consumer and 1 is large format.
     */
    static final int DEVICE_TYPE_CONSUMER = 0;

	// result codes
	static final int CLSS_OK 	                    = 0;
	// error results
	static final int CLSS_ERROR_SOCKET_OPEN 	    = -1;
	/**
	 * Errors are negative: -1 socket open, -2 other, -3 timeout.
	 */
	static final int CLSS_ERROR_OTHER               = -2;
	static final int CLSS_ERROR_TIMEOUT             = -3;

	/**
	 * Not-supported is the positive code 1, while errors are negative, so a test for "result < 0"
	 * treats not-supported as success, and a test for "result != CLSS_OK" treats it as failure.
	 */
	static final int CLSS_NOT_SUPPORT               = 1;



    /*----------*/
    /* Error Code*/
    /*----------*/
    static final String JSON_ERR_INIT_CODE                      = "2001";
    /**
     * Error codes are strings, not numbers, so compare them with equals.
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
    /**
     * Each message pairs with the error code of the same name above. Changing one without the
     * other breaks that pairing.
     */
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
     * Booleans in results are the strings "true" and "false", not JSON booleans.
     */
    static final String  JSON_KEY_FALSE      = "false";

	static final String JSON_KEY_PAPERORIENT_LIST		= "paperOrientList";
	static final String JSON_KEY_ROLL_WIDTH     = "rollWidth";

	// Initial settings value
	static final String VALUE_DEFAULT_COPIES = "1";
	/**
	 * Defaults are kept as text "1", not as int, and match the string form that the settings JSON
	 * carries.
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
     * Status values are opaque text identifiers. The paper-empty, cover-open and paper-jam job
     * statuses have the same text as the matching printer statuses, and the job connect failure
     * has the same text as the printer network error. A status string alone therefore cannot tell
     * a job status from a printer status.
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
	 * Marker for a setting the printer lacks: 0xffff is 65535, so a real setting value must stay
	 * below it to be told apart.
	 */
	static final int SETTING_NOT_SUPPORT            = 0xffff;
	/**
	 * Custom sizes get their own marker, 0x7fffffff, which equals Integer.MAX_VALUE (2147483647),
	 * because a custom width or height can be larger than 65535.
	 */
	static final int SETTING_NOT_SUPPORT_CUSTOM     = 0x7fffffff;

    // margin indexes
    static final int CLSS_MARGIN_LEFT = 1;
    /**
     * Margin slots are ordered top 0, left 1, bottom 2, right 3, not left/top/right/bottom;
     * reading a margin array in reading order would swap the left and top values.
     */
    static final int CLSS_MARGIN_TOP = 0;
    static final int CLSS_MARGIN_BOTTOM = 2;
    static final int CLSS_MARGIN_RIGHT = 3;

    private static CGAPJobHandler mCgapJobHandler;
    private static boolean mKeepSearch;

    /**
     * Entries use the language_COUNTRY form, with 21 entries and ja_JP at index 0. Inserting or
     * reordering entries shifts the position of every later one.
     */
    static final String[] mLangArray = new String[] {
            "ja_JP","en_US","fr_FR","de_DE","it_IT","es_ES","pt_BR","nl_NL",
            "da_DK","nb_NO","sv_SE","fi_FI","pl_PL","cs_CZ","ru_RU","zh_CN",
            "zh_TW","ko_KR","th_TH","id_ID","tr_TR"};

    /**
     * Static fields here (this list, the search object, the job handler, the keep-search flag and
     * the SVG array) belong to the class, not to one instance, and outlive any single plugin
     * object.
     */
    private static ArrayList<IjPrinter> printerList = new ArrayList<>();
    private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();
    private static JSONArray mSvgJsonArray = new JSONArray();

    private Activity mActivity;
    private int mAppId;
    private CallbackContext mCallbackContext_discovery;
    private CallbackContext mCallbackContext_ip;
    private CallbackContext mCallbackContext_print;
    private CallbackContext mCallbackContext_stop_discovery;
    private Context mContext;
    private CsPrintJob mJob;
    private LfPrintJob mLfJob;
    private String mLang = "";
    private List<PrintFile> mFiles = new ArrayList<>();
    /**
     * Page numbering starts at 1, not 0.
     */
    private int mPrintingPage = 1;
    /**
     * Both network types start at the not-supported marker and keep it until a real value is
     * stored.
     */
    private int mActiveNetworkType = SETTING_NOT_SUPPORT;
    private int mDefaultNetworkType = SETTING_NOT_SUPPORT;
    private CGAPTimer timer = new CGAPTimer();

    private float msec = 0f;

    /**
     * False until the SDK has been initialised on this instance.
     */
    private boolean mIsInitSDK = false;

    private String mPrinterId ="";


    /**
     * Starts equal to CLSS_OK (0) until a capability result is stored.
     */
    private int mCapResult = 0;


    private String mJobName = null;

    private String mBindWifiUsage = null;

    /**
     * A set, so adding the same usage twice keeps one entry.
     */
    private final Set<String> mUsageSet = new HashSet<String>();

    private boolean mIsStartDiscovery = false;

    /**
     * The list is static and shared by every instance, so building a new plugin object empties the
     * printers that any other instance had gathered.
     */
    public CordovaPrinter() {
        printerList.clear();
    }

}
