package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import welraria.FunctionItem;
import welraria.Printer;
import welraria.SearchPrinter;
import welraria.SettingItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseEis;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.IpResolver;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Model for printer that supports IJ print protocol.
 */
public class IjPrinter extends Printer {

    // preference key.
    /** Key(boolean) indicating that the app navigated to Photo Print. **/
    private static final String PREF_PHOTO_PRINT_NAVIGATED         = "photo_print_navigated";

    /** Key(boolean)indicating that Print has been finished. **/
    private static final String PREF_PRINT_EXECUTED         = "print_executed";

    // Root of capability.
    /** Key(String) capability print(xml information). **/
    private static final String PREF_PRINTER_CAP_PRINT      = "cap_print";

    /** Key(String) capability device(xml information). **/
    private static final String PREF_PRINTER_CAP_DEVICE     = "cap_device";

    /** Key(String) configuration print(xml information). **/
    private static final String PREF_PRINTER_CONF_PRINT     = "conf_print";

    /** Key(String) configuration device(xml information). **/
    private static final String PREF_PRINTER_CONF_DEVICE    = "conf_device";

    /** Key(String) status print(xml information). **/
    private static final String PREF_PRINTER_STATUS_PRINT   = "status_print";

    /** Key(String) status device(xml information). **/
    private static final String PREF_PRINTER_STATUS_DEVICE  = "status_device";

    /** Key capability print data(Built XML data). **/
    private static final String PREF_PRINTER_CAP_PRINT_DATA = "cap_print_data";

    /** Key capability device data(Built XML data). **/
    private static final String PREF_PRINTER_CAP_DEVICE_DATA = "cap_device_data";

    /** Key configuration print data(Built XML data). **/
    private static final String PREF_PRINTER_CONF_PRINT_DATA = "conf_print_data";

    /** Key configuration device data(Built XML data). **/
    private static final String PREF_PRINTER_CONF_DEVICE_DATA = "conf_device_data";

    /** Key(boolean) flag capability print. **/
    private static final String PREF_PRINTER_CAP_PRINT_PARSED  = "cap_print_parsed";

    /** Key(boolean) flag capability device. **/
    private static final String PREF_PRINTER_CAP_DEVICE_PARSED = "cap_device_parsed";

    /** Key(boolean) flag configuration print. **/
    private static final String PREF_PRINTER_CONF_PRINT_PARSED = "conf_print_parsed";

    /** Key(boolean) flag configuration device. **/
    private static final String PREF_PRINTER_CONF_DEVICE_PARSED = "conf_device_parsed";

    /** Key(String) capability EIS(xml information). **/
    private static final String PREF_PRINTER_CAP_EIS  = "cap_eis";

    /** Key capability EIS data(Built XML data). **/
    private static final String PREF_PRINTER_CAP_EIS_DATA = "cap_eis_data";

    /** Key(boolean) flag capability EIS. **/
    private static final String PREF_PRINTER_CAP_EIS_PARSED  = "cap_eis_parsed";

    /** Key(String) Device ID. **/
    private static final String PREF_PRINTER_DEVID = "devid";

    /** Key(String) Nickname. **/
    private static final String PREF_PRINTER_NICKNAME = "nickname";

    /** Key(String) Serial number. **/
    private static final String PREF_PRODUCT_SERIAL_NUMBER = "product_serial_number";

    /** Key(int) Protocol used for searching. **/
    private static final String PREF_PROTOCOL_SEARCHING = "protocol_searching";

    /** Key(int) Protocol used for getting status. **/
    private static final String PREF_PROTOCOL_GETTING_STATUS = "protocol_getting_status";

    /** Key(int) Protocol used for printing. **/
    private static final String PREF_PROTOCOL_PRINTING = "protocol_printing";

    /** Key(int) Protocol used for scanning. **/
    private static final String PREF_PROTOCOL_SCANNING = "protocol_scanning";

    /**
     * Key(int) Interface Type.<br>
     * Available value is INTERFACE_TYPE_WIFI or INTERFACE_TYPE_USB.
     */
    private static final String PREF_INTERFACE_TYPE = "interface_type";

    /** Key(int) Print format. **/
    private static final String PREF_SETTING_PRINT_FORTMAT  = "format";

    /** Key(int)PLI agreement. **/
    private static final String PREF_SETTING_PLI = "pli_agreement";

    /** Key(int)PLI supported. **/
    private final static String PREF_SETTING_PLI_SUPPORT = "pli_support";

    /** Key(int)Is set up using AP mode. **/
    private final static String PREF_SETTING_BY_APMODE = "setting_by_APmode";

    /** Key(boolean)indicating that Guide download certificate page beforehand.  **/
    private static final String PREF_GUIDE_DOWNLOAD_CER_PAGE   = "guide_download_certificate_page";

    private static final String PREF_HAS_NAVIGATED_TO_CANON_ID_REGISTRATION = "has_navigated_to_canon_id_registration";

    private static final String PREF_IJ_DEVICE_CATEGORY = "key_device_sub_category";

    private static final String PREF_BLUETOOTH_ADDRESS = "bluetooth_address";

    private static final String PREF_SETTING_WIRED_MAC_ADDRESS = "wired_mac_address";

    private static final String PREF_WFD_MAC_ADDRESS = "wireless_wfd_mac_address";

    private static final String PREF_WIFI_AP_CHANGED_ON_HANDOVER = "wifi_ap_changed_on_handover";

    private static final String PREF_WIRELESS_AP_MAC_ADDRESS = "wireless_ap_mac_address";

    private static final String PREF_WIRELESS_MAC_ADDRESS = "wireless_mac_address";

    /** Key(boolean) Cloud registration navigated. **/
    private static final String PREF_SETTING_SSEREGIST_NAVIGATED = "cloudreg_navigated";

    /** Key(String) Questionnaire result. **/
    private static final String RREF_QUESTIONNAIRE_RESULT = "questionnaire_result";

    private static final String PREF_PLI_AGREEMENT_TYPE = "pli_agreement_type";

    private static final String PREF_PLI_QUESTIONNAIRE_TYPE = "pli_questionnaire_type";

    public static final int SAVE_TARGET_DEVICE = 1;

    public static final int SAVE_TARGET_FUNCTION = 2;

    /** Interface type Wi-Fi. **/
    public static final int INTERFACE_TYPE_WIFI = 0;

    /** Interface type USB. **/
    public static final int INTERFACE_TYPE_USB = 1;

    @SaveDevice(key = PREF_BLUETOOTH_ADDRESS)
    protected String mBluetoothAddress;

    /**
     * Undefined value.
     */
    public final static int UNDEFINED_VALUE = -1;

    /**
     * UI for CS models.
     */
    public static final int IJ_DEVICE_CATEGORY_CS = 1;

    /**
     * UI for JPEG Direct models.
     */
    public static final int IJ_DEVICE_CATEGORY_JPEG_DIRECT = 2;

    /**
     * UI for Letter Format models.
     */
    public static final int IJ_DEVICE_CATEGORY_LF = 3;

    /**
     * Starts at UNDEFINED_VALUE in memory, while the stored default is IJ_DEVICE_CATEGORY_CS. The
     * static getIjDeviceCategory(SharedPreferences) also maps missing or non-positive values to 1.
     */
    @SaveDevice(key = PREF_IJ_DEVICE_CATEGORY, defInt = IJ_DEVICE_CATEGORY_CS)
    private int mIjDeviceCategory = UNDEFINED_VALUE;

    @SaveDevice(key = PREF_WIRELESS_MAC_ADDRESS)
    protected String mWirelessMacAddress;

    @SaveDevice(key = PREF_WIRELESS_AP_MAC_ADDRESS)
    protected String mWirelessApMacAddress;

    @SaveDevice(key = PREF_WIFI_AP_CHANGED_ON_HANDOVER)
    protected boolean mIsWifiApChangedOnHandover;

    @SaveDevice(key = PREF_PRINTER_NICKNAME)
    private String mNickname;

    @SaveDevice(key = PREF_SETTING_WIRED_MAC_ADDRESS)
    protected String mWiredMacAddress = null;

    @SaveDevice(key = PREF_WFD_MAC_ADDRESS)
    protected String mWfdMacAddress;

    @SaveDevice(key = PREF_PRINTER_DEVID)
    private String mDeviceId;

    @SaveDevice(key = PREF_PRINTER_CAP_PRINT_DATA)
    protected CLSSCapabilityResponsePrint mCapPrint;

    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE_DATA)
    protected CLSSCapabilityResponseDevice mCapDevice;

    @SaveDevice(key = PREF_PRINTER_CAP_EIS_DATA)
    protected CLSSCapabilityResponseEis mCapEis;

    @SaveDevice(key = PREF_PRINTER_CONF_PRINT_DATA)
    protected CLSSConfigurationResponsePrint mConfPrint;

    @SaveDevice(key = PREF_PRINTER_CONF_DEVICE_DATA)
    protected CLSSConfigurationResponseDevice mConfDevice;

    @SaveDevice(key = PREF_PRINTER_CAP_PRINT)
    protected String mXmlCapPrint;

    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE)
    protected String mXmlCapDevice;

    /**
     * New instances start at -1 while the stored default is 0. updateIpAddress treats both values
     * as BJNP.
     */
    @SaveDevice(key = PREF_PROTOCOL_SEARCHING, defInt = 0)
    protected int mProtocolSearching = -1;

    @SaveDevice(key = PREF_PROTOCOL_GETTING_STATUS, defInt = 0)
    protected int mProtocolGettingStatus = -1;

    @SaveDevice(key = PREF_PROTOCOL_PRINTING, defInt = 0)
    protected int mProtocolPrinting = -1;

    @SaveDevice(key = PREF_PROTOCOL_SCANNING, defInt = 0)
    protected int mProtocolScanning = -1;

    @SaveDevice(key = PREF_PRODUCT_SERIAL_NUMBER)
    private String product_serialnumber;

    /**
     * Stored together with the XML. Once true, parseXmlCapPrintIfNecessary keeps the existing
     * mCapPrint instead of parsing again.
     */
    @SaveDevice(key = PREF_PRINTER_CAP_PRINT_PARSED)
    protected boolean mXmlCapPrintParsed;

    @SaveDevice(key = PREF_PRINTER_CAP_DEVICE_PARSED)
    protected boolean mXmlCapDeviceParsed;

    @SaveDevice(key = PREF_PRINTER_CAP_EIS)
    protected String mXmlCapEis;

    @SaveDevice(key = PREF_PRINTER_CAP_EIS_PARSED)
    protected boolean mXmlCapEisParsed;

    @SaveDevice(key = PREF_PRINTER_CONF_PRINT)
    protected String mXmlConfPrint;

    @SaveDevice(key = PREF_PRINTER_STATUS_PRINT)
    protected String mXmlStatusPrint;

    @SaveDevice(key = PREF_PRINTER_STATUS_DEVICE)
    protected String mXmlStatusDevice;

    @SaveDevice(key = PREF_PRINTER_CONF_DEVICE)
    protected String mXmlConfDevice;

    @SaveDevice(key = PREF_PRINTER_CONF_PRINT_PARSED)
    protected boolean mXmlConfPrintParsed;

    @SaveDevice(key = PREF_PRINTER_CONF_DEVICE_PARSED)
    protected boolean mXmlConfDeviceParsed;

    @SaveDevice(key = PREF_GUIDE_DOWNLOAD_CER_PAGE)
    protected boolean mGuideToDownloadCertificatePage;

    @SaveDevice(key = PREF_HAS_NAVIGATED_TO_CANON_ID_REGISTRATION)
    private boolean mHasNavigatedToCanonIdRegistration;

    /** if connection type is <code>CONNECTION_TYPE_INFRA</code>? **/
    public static final int CONNECTION_TYPE_INFRA = 0;

    /** if connection type is <code>CONNECTION_TYPE_AP</code>? **/
    public static final int CONNECTION_TYPE_AP    = 1;

    /** if connection type is <code>CONNECTION_TYPE_WFD</code>? **/
    public static final int CONNECTION_TYPE_WFD   = 2;

    /** key for connection type attribute. **/
    public final static String PREF_CONNECTION_TYPE = "connection_type";

    /**
     * -1 until set. isHandoverNeededConnectionState treats -1 as needing handover, and equals
     * treats it as non-WFD.
     */
    @SaveDevice(key = PREF_CONNECTION_TYPE)
    protected int mConnectionType = -1;

    @SaveDevice(key = PREF_SETTING_PRINT_FORTMAT)
    protected int mPrintFormat = -1;

    @SaveDevice(key = PREF_SETTING_PLI)
    protected int mPliAgreement = -1;

    @SaveDevice(key = PREF_SETTING_PLI_SUPPORT)
    protected int mPliSupport = -1;

    @SaveDevice(key = PREF_SETTING_BY_APMODE)
    protected int mIsSettingByApMode = -1;

    /** Key(int)Using interface. **/
    @SaveDevice(key = PREF_INTERFACE_TYPE, defInt = 0)
    protected int mInterfaceType = 0;

    /** key(boolean)Used to record whether questionnaire is rejected in application **/
    private static final String PREF_QUESTIONNAIRE_REJECT         = "questionnaire_reject";

    /** Key(String) Connected Apparatus Name. **/
    private static final String PREF_SETTING_CONNECTED_APPARATUS_NAME  = "connected_apparatus_name";

    @SaveDevice(key = PREF_PRINT_EXECUTED)
    protected boolean mIsPrintExecuted;

    @SaveDevice(key = PREF_QUESTIONNAIRE_REJECT)
    protected boolean mIsQuestionnaireRejected;

    @SaveDevice(key = RREF_QUESTIONNAIRE_RESULT)
    protected String mQuestionnaireResult;

    @SaveDevice(key = PREF_SETTING_SSEREGIST_NAVIGATED)
    protected boolean mCloudRegNavigated;

    @SaveDevice(key = PREF_PHOTO_PRINT_NAVIGATED)
    protected boolean mIsPhotoPrintNavigated;

    @SaveDevice(key = PREF_SETTING_CONNECTED_APPARATUS_NAME)
    protected String mConnectedApparatusName;

    private static final String PREF_PLI_RECORD_TYPE = "pli_record_type";

    @SaveDevice(key = PREF_PLI_RECORD_TYPE)
    private int mPliRecordType;

    @SaveDevice(key = PREF_PLI_QUESTIONNAIRE_TYPE)
    private int mPliQuestionnaireType;

    @SaveDevice(key = PREF_PLI_AGREEMENT_TYPE)
    private int mPliAgreementType;

    protected static FunctionModule sFunctionModule;

    private Context mContext = null;

    public IjPrinter() {
        setDeviceCategory(DEVICE_CATEGORY_IJ);
    }

    public static void setFunctionModule(FunctionModule functionModule) {
        // The module is static and shared by every instance. It must be set before getSettings,
        // getSettingClass, getFunctionClass, getFunctions or supports is called, since those use
        // it without a check.
        if (functionModule == null) {
            throw new IllegalArgumentException("functionModule cannot be null");
        }
        sFunctionModule = functionModule;
    }

    @Override
    public List<SettingItem> getSettings(Context context, int jobServiceType) {
        return sFunctionModule.getSettings(this, context, jobServiceType);
    }

    /**
     * Get setting items.
     * @param jobServiceType Service type.
     * @param isPrinterRegistered Is Printer Registered?
     * @return Setting items provided by the function module.
     */
    public List<SettingItem> getSettings(Context context, int jobServiceType, boolean isPrinterRegistered) {
        return sFunctionModule.getSettings(this, context, jobServiceType, isPrinterRegistered);
    }

    @Override
    public Class<?> getSettingClass(int jobServiceType) {
        return sFunctionModule.getSettingClass(this, jobServiceType);
    }

    @Override
    public Class<?> getFunctionClass(int feature) {
        return sFunctionModule.getFunctionClass(this, feature);
    }

    @Override
    public List<FunctionItem> getFunctions(Context context) {
        return sFunctionModule.getFunctions(this, context);
    }

    @Override
    public boolean supports(int feature) {
        return sFunctionModule.supports(this, feature);
    }

    /**
     * Whether model is a letter model, judged by its PDR-ID.
     */
    public boolean isLetterModel() {
        String pdr_id = getPdrID();

        if (pdr_id != null) {
            // An exact, case-sensitive match against three PDR-ID values. A null PDR-ID is never a
            // letter model.
            if (pdr_id.equals("3") || pdr_id.equals("9") || pdr_id.equals("B")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get device sub category.
     * @return
     * <code>IjPrinter.IJ_DEVICE_CATEGORY_CS</code> or<br>
     * <code>IjPrinter.IJ_DEVICE_CATEGORY_JPEG_DIRECT</code> or<br>
     * <code>IjPrinter.IJ_DEVICE_CATEGORY_LF</code><br>
     */
    public int getIjDeviceCategory() {
        return mIjDeviceCategory;
    }

    /**
     * Get device nickname.
     * @return nickname string.<br><br>
     */
    public String getNickname() {
        return mNickname;
    }

    /**
     * Get Device ID string.
     *
     * @return Device ID string.<br><br>
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    public int getProtocolSearching() {
        return mProtocolSearching;
    }

    public int getProtocolGettingStatus() {
        return mProtocolGettingStatus;
    }

    public int getProtocolPrinting() {
        return mProtocolPrinting;
    }

    public int getProtocolScanning() {
        return mProtocolScanning;
    }

    /**
     * Returns print capability information in XML format.
     *
     * @return Print capability information in XML format.
     */
    public String getXmlCapPrint() {
        return mXmlCapPrint;
    }

    /**
     * Returns device capability information in XML format.
     *
     * @return device capability information in XML format.
     */
    public String getXmlCapDevice() {
        return mXmlCapDevice;
    }

    /**
     * Returns EIS capability information in XML format.
     *
     * @return EIS capability information in XML format.
     */
    public String getXmlCapEis() {
        return mXmlCapEis;
    }

    /**
     * Returns print configuration information in XML format.
     *
     * @return Print configuration information in XML format.
     */
    public String getXmlConfigPrint() {
        return mXmlConfPrint;
    }

    /**
     * Returns device configuration information in XML format.
     *
     * @return Device configuration information in XML format.
     */
    public String getXmlConfigDevice() {
        return mXmlConfDevice;
    }

    public String getXmlStatusPrint() {
        return mXmlStatusPrint;
    }

    public String getXmlStatusDevice() {
        return mXmlStatusDevice;
    }

    /**
     * Get connection type<br>
     * <code>CONNECTION_TYPE_INFRA(0)</code>, <code>CONNECTION_TYPE_AP(1)</code>, <code>CONNECTION_TYPE_WFD(2)</code> is defined.
     * @return Connection type.
     */
    public int getConnectionType() {
        return mConnectionType;
    }

    /**
     * Get Print Supported paper size.
     * @return Supported paper size IDs, or null when print capability is not parsed or has no size.
     */
    @SuppressWarnings("WeakerAccess")
    public Integer[] getSupportSizeList() {
        // Returns null when the print capability has not been parsed.
        if (mCapPrint == null) {
            return null;
        }

        ArrayList<Integer> result = new ArrayList<Integer>();

        for (final CLSSPaperSizeInfo sInfo : mCapPrint.sizeinfo) {
            result.add(sInfo.papersizeID);
        }
        // Returns null rather than an empty array when there are no sizes, so callers need to
        // check only for null.
        if (result.size() == 0) {
            return null;
        }
        return result.toArray(new Integer[result.size()]);
    }

    /**
     * Get {@linkplain CLSSCapabilityResponsePrint}.
     * @return {@link CLSSCapabilityResponsePrint}.
     */
    protected CLSSCapabilityResponsePrint getCapPrint() {
        return mCapPrint;
    }

    /**
     * Get {@linkplain CLSSConfigurationResponsePrint}.
     * @return {@link CLSSConfigurationResponsePrint}.
     */
    protected CLSSConfigurationResponsePrint getConfPrint() {
        return mConfPrint;
    }

    /**
     * Get {@linkplain CLSSCapabilityResponseDevice}.
     * @return {@link CLSSCapabilityResponseDevice}.
     */
    protected CLSSCapabilityResponseDevice getCapDevice() {
        return mCapDevice;
    }

    /**
     * Get {@linkplain CLSSConfigurationResponseDevice}.
     * @return {@link CLSSConfigurationResponseDevice}.
     */
    protected CLSSConfigurationResponseDevice getConfDevice() {
        return mConfDevice;
    }

    public void setIjDeviceCategory(int deviceCategory) {
        this.mIjDeviceCategory = deviceCategory;
    }

    public void setNickname(String nickName) {
        this.mNickname = nickName;
    }

    public void setProtocolSearching(int protocolSearching) {
        mProtocolSearching = protocolSearching;
    }

    public void setProtocolGettingStatus(int protocolGettingStatus) {
        mProtocolGettingStatus = protocolGettingStatus;
    }

    public void setProtocolPrinting(int protocolPrinting) {
        mProtocolPrinting = protocolPrinting;
    }

    public void setProtocolScanning(int protocolScanning) {
        mProtocolScanning = protocolScanning;
    }

    public void setDeviceId(String devId) {
        this.mDeviceId = devId;
    }

    public void setXmlCapPrint(String xmlCapPrint) {
        this.mXmlCapPrint = xmlCapPrint;
    }

    public void setXmlConfPrint(String xmlConfPrint) {
        this.mXmlConfPrint = xmlConfPrint;
    }

    public void setXmlCapDevice(String xmlCapDevice) {
        this.mXmlCapDevice = xmlCapDevice;
    }

    public void setXmlConfDevice(String xmlConfDevice) {
        this.mXmlConfDevice = xmlConfDevice;
    }

    public void setXmlStatusPrint(String xmlStatusPrint) {
        this.mXmlStatusPrint = xmlStatusPrint;
    }

    public void setXmlStatusDevice(String xmlStatusDevice) {
        this.mXmlStatusDevice = xmlStatusDevice;
    }

    public void setConnectionType(int connectionType) {
        this.mConnectionType = connectionType;
    }
    /**
     * Gets PLI Agreement.
     *
     * @return PLI Agreement of the printer.
     */
    public int getPliAgreement() {
        return mPliAgreement;
    }

    /**
     * Sets PLI Agreement.
     *
     * @param pliAgreement PLI Agreement of the printer.
     */
    public void setPliAgreement(int pliAgreement) {
        mPliAgreement = pliAgreement;
    }

    /**
     * Gets PLI Support Status.
     *
     * @return PLI Agreement support status of the printer.
     */
    public int getPliSupport() {
        return mPliSupport;
    }

    /**
     * Sets PLI Support Status.
     *
     * @param pliSupport PLI Agreement support status of the printer.
     */
    public void setPliSupport(int pliSupport) {
        mPliSupport = pliSupport;
    }

    /**
     * Gets whether the printer was set up using AP mode.
     *
     * @return AP mode setup state.
     */
    public int getSettingByApMode() {
        return mIsSettingByApMode;
    }

    /**
     * Sets whether the printer was set up using AP mode.
     *
     * @param setByAp AP mode setup state.
     */
    public void setSettingByApMode(int setByAp) {
        mIsSettingByApMode = setByAp;
    }

    /**
     * Get Model Code(PDR-ID).<br>
     * Priority <br>
     *      1st PDR-ID enclosed in capability device.<br>
     *      2nd PDR parsed from the device ID.<br>
     * @return PDR-ID.<br><br>
     */
    public String getPdrID() {
        // An empty PDR-ID in the capability counts as absent and falls through to the PDR field of
        // the device ID. The result is null when neither is available.
        if (mCapDevice != null && mCapDevice.pdrID != null &&
                !"".equals(mCapDevice.pdrID)) {
            return mCapDevice.pdrID;
        }
        return getDeviceId() != null ?
                Util.parseDeviceId(getDeviceId(), "PDR") :
                null;
    }

    /**
     * Set number of copies of [Photo] printouts.
     * @param copies Number of copies.
     */
    public void setImgPrintCopies (int copies){
        // In this class every [Photo] and [Document] setter throws UnsupportedOperationException,
        // and the matching getters at the end return the fixed value 1.
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the paper size of [Photo] printout.
     * @param papersize Paper size.
     */
    public void setImgPrintPaperSize(int papersize){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the paper media of [Photo] printout.
     * @param media Paper media.
     */
    public void setImgPrintMedia (int media){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the print area mode of [Photo] printout.
     * @param border Print area mode.
     */
    public void setImgPrintBorder (int border){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the color mode of [Photo] printout.
     * @param color Color mode.
     */
    public void setImgPrintColor (int color){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the Duplex print of [Photo] printout.
     * @param duplex Duplex print.
     */
    public void setImgPrintDuplex (int duplex){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the Auto setting of [Photo] printout.
     * @param mode Auto print setting.
     */
    public void setImgPrintAutoSetting (int mode){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the print quality of [Photo] printout.
     * @param quality Print quality.
     */
    public void setImgPrintQuality (int quality){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the input bin of [Photo] printout.
     * @param inputbin Input bin.
     */
    public void setImgPrintInputBin (int inputbin){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the paper gap of [Photo] printout.
     * @param papergap Paper gap.
     */
    public void setImgPrintPaperGap (int papergap){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the load mediatype of [Photo] printout.
     * @param loadmedia Load media type.
     */
    public void setImgPrintLoadMediaType  (int loadmedia){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the multi tray type of [Photo] printout.
     * @param multitype Multi tray type.
     */
    public void setImgPrintMultiTrayType  (int multitype){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the multi tray position of [Photo] printout.
     * @param multipos Multi tray position.
     */
    public void setImgPrintMultiTrayPos   (int multipos){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the image correction of [Photo] printout.
     * @param correction Image correction.
     */
    public void setImgImagecorrection     (int correction){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }
    /**
     * Set the sharpness of [Photo] printout.
     * @param sharpness Image sharpness.
     */
    public void setImgSharpness           (int sharpness){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }
    /**
     * Set the print scaling of [Photo] printout.
     * @param printscaling Borderless print method.
     */
    public void setImgPrintscaling        (int printscaling){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the borderless extension of [Photo] printout.
     * @param enlargeamount Amount of enlargement of the borderless print.
     */
    public void setImgBorderlessextension (int enlargeamount){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set number of copies of [Document] printouts.
     * @param copies Number of copies.
     */
    public void setDocPrintCopies(int copies){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the paper size of [Document] printout.
     * @param papersize Paper size.
     */
    public void setDocPrintPaperSize(int papersize){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the paper media of [Document] printout.
     * @param media Paper media.
     */
    public void setDocPrintMedia(int media){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the print area mode of [Document] printout.
     * @param border Print area mode.
     */
    public void setDocPrintBorder(int border){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the color mode of [Document] printout.
     * @param color Color mode.
     */
    public void setDocPrintColor(int color){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the Duplex print of [Document] printout.
     * @param duplex Duplex print.
     */
    public void setDocPrintDuplex(int duplex){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the Auto setting of [Document] printout.
     * @param mode Auto print setting.
     */
    public void setDocPrintAutoSetting(int mode){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the print quality of [Document] printout.
     * @param quality Print quality.
     */
    public void setDocPrintQuality(int quality){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the input bin of [Document] printout.
     * @param inputbin Input bin.
     */
    public void setDocPrintInputBin(int inputbin){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the paper gap of [Document] printout.
     * @param papergap Paper gap.
     */
    public void setDocPrintPaperGap(int papergap){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the load mediatype of [Document] printout.
     * @param loadmedia Load media type.
     */
    public void setDocPrintLoadMediaType(int loadmedia){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the image correction of [Document] printout.
     * @param correction Image correction.
     */
    public void setDocImagecorrection(int correction){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the sharpness of [Document] printout.
     * @param sharpness Image sharpness.
     */
    public void setDocSharpness(int sharpness){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the print scaling of [Document] printout.
     * @param printscaling Borderless print method.
     */
    public void setDocPrintscaling(int printscaling){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the borderless extension of [Document] printout.
     * @param enlargeamount Amount of enlargement of the borderless print.
     */
    public void setDocBorderlessextension(int enlargeamount){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Set the same size setting of [Document] printout.
     * @param samesize Same size printing setting.
     */
    public void setDocSameSize(int samesize){
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Get available Sizes settings.
     * @return List of sizes available on this printer.
     */
    public List<Integer> getAvailablePrintSizeSettings() {
        // Always throws in this class, like the size details getter below.
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Get available Sizes details.
     * @return List of sizes available on this printer.
     */
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Get HRI-ID.<br>
     * @return HRI-ID.<br><br>
     */
    public String getHriID() {
        // Requires the device capability to be parsed, because mCapDevice is read without a null
        // check. The same holds for every getter below that reads mCapDevice or getCapDevice().
        return mCapDevice.hriID;
    }

    /**
     * Get host environments.
     * @return Host environment flags.
     * @see CLSSCapabilityResponsePrint#host_environment
     */
    public int getHostEnvironment() {
        // Requires the print capability to be parsed, because mCapPrint is read without a null
        // check. The same holds for the other mCapPrint getters.
        return mCapPrint.host_environment;
    }

    /**
     * Get Support Disc Label print.
     * @return {@code true} or {@code false}.
     * @see CLSSCapabilityResponsePrint#isDiscLabelPrint
     */
    public boolean getSupportDiscLabelPrint() {
        return mCapPrint.isDiscLabelPrint;
    }

    /**
     * Gets the print format of the printer.
     * @return Print format.
     */
    public int getPrintFormat() {
        return mPrintFormat;
    }

    /**
     * Sets the print format of the printer.
     * @param format Printer format.
     */
    public void setPrintFormat(int format) {
        mPrintFormat = format;
    }

    /**
     * Is support bin info command.
     * @return {@code 2} or {@code 1}.
     */
    public int getBinInfoSetTable() {
        // Maps the flag to an int: true gives 2 and false gives 1.
        return mCapDevice.flg_bininfo_settable ? 2 : 1;
    }

    /**
     * Is support Set Time Command?
     * @see CLSSCapabilityResponsePrint#support_datetime
     */
    public int getSetTimeCommandCapability() {
        return mCapPrint.support_datetime;
    }

    /**
     * Is support Next Page Command?
     * @see CLSSCapabilityResponsePrint#nextpage
     */
    public int getNextPageCommandCapability() {
        return mCapPrint.nextpage;
    }

    /**
     * Is support Disc Device Guide Command?
     * @see CLSSCapabilityResponsePrint#device_side_guide
     */
    public int getDiscDeviceGuideCommandCapability() {
        return mCapPrint.device_side_guide;
    }

    /**
     * Is support Disc Print Preparation Command?
     * @see CLSSCapabilityResponsePrint#dvd_print_preparation
     */
    public int getDiscPrintPreparationCommandCapability() {
        return mCapPrint.dvd_print_preparation;
    }
    /**
     * Whether it is a connection method requiring handover processing or not.
     *
     * @return {@code true} when the connection type is neither CONNECTION_TYPE_INFRA nor CONNECTION_TYPE_AP,
     *     when the printer was set up by AP mode (value 2), or when the Wi-Fi AP changed on handover.
     */
    public boolean isHandoverNeededConnectionState() {
        // An unset connection type (-1) is neither INFRA nor AP, so it returns true. WFD (2)
        // returns true, and INFRA returns true when the AP-mode setup value is 2 or the AP changed
        // on handover.
        return (((getConnectionType() != CONNECTION_TYPE_INFRA) &&
                (getConnectionType() != CONNECTION_TYPE_AP)) ||
                getSettingByApMode() == 2 ||
                isWifiApChangedOnHandover());
    }

    /**
     * Has PLI Agreement.
     *
     * @return Value indicating whether the printer has PLI agreement.<br>
     *     {@code true}: Has PLI agreement.<br>
     *     {@code false}: Does not have PLI agreement.<br>
     */
    public boolean hasSelfPliAgreement() {
        // Only tests whether the device capability carries an agreement ID; it does not read the
        // agreement state.
        return (mCapDevice.pli_agreementID != null);
    }

    /**
     * Is PLI agreed.
     *
     * @return PLI agreement state.
     */
    public int isSelfPliAgreement() {
        // Requires the configuration device to be parsed, because mConfDevice is read without a
        // null check.
        return mConfDevice.pli_agreement;
    }

    /**
     * Whether the  printer has user registration information agreement.
     *
     * @return Value indicating whether the printer has user registration information agreement.<br>
     *     {@code true}: Has user registration agreement.<br>
     *     {@code false}: Does not have user registration agreement.<br>
     */
    public boolean hasWebserviceAgreement() {
        return (mCapDevice.webservice_agreement != null);
    }

    /**
     * Is user registration information agreed.
     *
     * @return user registration information agreement state.
     */
    public int isWebserviceAgreement() {
        return mConfDevice.webservice_agreement;
    }

    /**
     * Has Questionnaire state.
     *
     * @return Value indicating whether the printer has Questionnaire state.<br>
     *     {@code true}: Has Questionnaire state.<br>
     *     {@code false}: Does not have Questionnaire state.<br>
     */
    public boolean hasQuestionnaireState() {
        return (mCapDevice.questionnaire_state != null);
    }

    /**
     * Is user questionnaire rejected.
     */
    public boolean isQuestionnaireRejected() {
        return mIsQuestionnaireRejected;
    }

    /**
     * Get user questionnaire result
     */
    public String getQuestionnaireResult() {
        return mQuestionnaireResult;
    }

    /**
     * Set user questionnaire rejected.
     */
    public void setQuestionnaireReject(boolean isReject) {
        mIsQuestionnaireRejected = isReject;
    }

    /**
     * Set user questionnaire result
     */
    public void setQuestionnaireResult(@Nullable String result) {
        mQuestionnaireResult = result;
    }

    /**
     * Is state of the questionnaire.
     *
     * @return Questionnaire state.
     */
    public int isQuestionnaireState() {
        return mConfDevice.questionnaire_state;
    }

    /**
     * Set whether guide to download certificate page beforehand is finished.
     */
    public void setGuideToDownloadCertificatePage(boolean isGuideFinished) {
        mGuideToDownloadCertificatePage = isGuideFinished;
    }

    /**
     * set Cloud Regist Navigated
     */
    public void setCloudRegNavigated(boolean isScanFinished) {
        mCloudRegNavigated = isScanFinished;
    }

    /**
     * set Photo Print Navigated
     */
    public void setPhotoPrintNavigated(boolean value) {
        mIsPhotoPrintNavigated = value;
    }

    /**
     * get Cloud Regist Navigated
     */
    public boolean getCloudRegNavigated() {
        return mCloudRegNavigated;
    }
    /**
     * Is Photo Print Navigated finished?
     */
    public boolean isPhotoPrintNavigated() {
        return mIsPhotoPrintNavigated;
    }

    /**
     * Is guide to download certificate page beforehand finished?
     */
    public boolean isGuideToDownloadCertificatePage() {
        return mGuideToDownloadCertificatePage;
    }

    public void setWifiApChangedOnHandover(boolean isApChanged) {
        mIsWifiApChangedOnHandover = isApChanged;
    }

    public boolean isWifiApChangedOnHandover() {
        return mIsWifiApChangedOnHandover;
    }

    /**
     * Get PLI record type
     */
    public int getPliRecordType() {
        return mPliRecordType;
    }

    /**
     * Set PLI record type
     */
    public void setPliRecordType(int value) {
        mPliRecordType = value;
    }

    public int getPliQuestionnaireType() {
        return mPliQuestionnaireType;
    }

    public void setPliQuestionnaireType(int value) {
        mPliQuestionnaireType = value;
    }

    public int getPliAgreementType() {
        return mPliAgreementType;
    }

    public void setPliAgreementType(int value) {
        mPliAgreementType = value;
    }

    /**
     * support Media Detection Command?
     * @return CLSSCapabilityResponsePrint.media_detection Value
     * @see CLSSCapabilityResponsePrint#media_detection
     */
    public boolean supportsMediaDetectionCommand() {
        return this.mCapPrint.media_detection;
    }

    public boolean getWebManualSupport() {
        return getCapDevice().flg_web_manual;
    }

    public int getRemoteCertificationGuide() {
        // Same mapping as getBinInfoSetTable: true gives 2 and false gives 1.
        return getCapDevice().flg_remote_certificationguide ? 2 : 1;
    }

    public boolean getHasRemoteUi() {
        return getCapDevice().flg_remote_ui;
    }

    public boolean getNetworkSettingsSupport() {
        return getCapDevice().flg_network_settings;
    }

    public boolean getWirelessConnectButtonSupport() {
        return getCapDevice().flg_wireless_connect_button;
    }

    /**
     * Set Android App context.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Get Android App context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Set using interface data to the printer.
     * @param interfaceType {@link #INTERFACE_TYPE_WIFI} or {@link #INTERFACE_TYPE_USB}.
     *                      Other values are ignored.
     */
    public void setInterfaceType(int interfaceType) {
        // Any value other than 0 or 1 is ignored, and the previous interface type is kept.
        switch (interfaceType) {
            case INTERFACE_TYPE_WIFI:
            case INTERFACE_TYPE_USB:
                break;
            default:
                return;
        }

        mInterfaceType = interfaceType;
    }

    /**
     * Get using interface data to the printer.
     * @return The interface type set to the printer.
     * <ul>
     *     <li>{@link #INTERFACE_TYPE_WIFI}</li>
     *     <li>{@link #INTERFACE_TYPE_USB}</li>
     * </ul>
     */
    public int getInterfaceType() {
        return mInterfaceType;
    }

    /**
     * Get device serialnumber.
     * @return Device serialnumber string.<br><br>
     */
    public String getProductSerialnumber() {

        // The serial number of the capability device takes priority over the stored value.

        if (getCapDevice() != null &&
                getCapDevice().product_serialnumber != null &&
                !"".equals(getCapDevice().product_serialnumber)) {
            return getCapDevice().product_serialnumber;
        }
        // Also reached when the capability holds an empty string. The stored value may itself be
        // null.
        return product_serialnumber;
    }

    public void setProductSerialnumber(String productSerialNumber) {
        product_serialnumber = productSerialNumber;
    }

    public boolean getShowableWebviewSupport() {
        return getCapDevice().flg_showable_webview;
    }

    public boolean getPasswordSkipWifiSupport() {
        return getCapDevice().flg_password_skip_wifi;
    }

    public int getPasswordSkipWifiType() {
        return getCapDevice().password_skip_wifi_type;
    }

    public boolean getCommunicationBarSupport() {
        return getCapDevice().flg_communication_bar;
    }

    public boolean getBlemodeAutolaunchDirectmodeSupport() {
        return getCapDevice().flg_blemode_autolaunch_directmode;
    }

    public String getRemoteUiUrlParts(int position) {
        // position must be non-negative and the link array must be non-null. An index at or past
        // the end returns null; for example, length 2 with position 2 gives null.
        if (getCapDevice().remoteui_link.length <= position) {
            return null;
        }

        return getCapDevice().remoteui_link[position];
    }

    public String getRemoteUiUrlPartsByBle(int position) {
        // Same bounds rule as getRemoteUiUrlParts, applied to the typea array.
        if (getCapDevice().remoteui_link_typea.length <= position) {
            return null;
        }

        return getCapDevice().remoteui_link_typea[position];
    }

    public String getRemoteUiUrlPartsByWiFi(int position) {
        // Same bounds rule as getRemoteUiUrlParts, applied to the typeb array.
        if (getCapDevice().remoteui_link_typeb.length <= position) {
            return null;
        }

        return getCapDevice().remoteui_link_typeb[position];
    }

    /**
     * Collects Available Print Settings depending on print setting type from print capability.
     *
     * @param printSettingType Print setting type.
     * @return Available setting values of type, or null for undefined.
     */
    @Nullable
    public List<Integer> getAvailablePrintSettings(int printSettingType) {
        // Returns null when no print capability has been parsed.
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (capPrint == null) {
            return null;
        }

        int[] values;
        // Case labels are print setting type codes and are not in numeric order. Types 9, 17 to
        // 20, 27 and 28 are logged and return null, and unknown codes return null without logging.
        switch (printSettingType) {
            case 1:
                values = capPrint.availableSizeSettings;
                break;
            case 0:
                values = capPrint.availableMediaSettings;
                break;
            case 4:
                values = capPrint.availableColorSettings;
                break;
            case 3:
                values = capPrint.availableBorderSettings;
                break;
            case 2:
                values = capPrint.availableDuplexSettings;
                break;
            case 5:
                values = capPrint.availableQualitySettings;
                break;
            case 6:
                values = capPrint.availableInputBinSettings;
                break;
            case 7:
                values = capPrint.availablePaperGapSettings;
                break;
            case 8:
                values = capPrint.availableLoadMediaTypeSettings;
                break;
            case 9:
                Mes.e("cannot get this print setting type");
                return null;
            case 10:
                values = capPrint.availableMultiTrayTypeSettings;
                break;
            case 11:
                values = capPrint.availableMultiTrayPosSettings;
                break;
            case 12:
                values = capPrint.availableQualityDetailSettings;
                break;
            case 13:
                values = capPrint.availableCustomPapertypeSettings;
                break;
            case 14:
                values = capPrint.availablePrintPurposeSettings;
                break;
            case 15:
                values = capPrint.availablePrintColorModeIntentSettings;
                break;
            case 16:
                values = capPrint.availablePaperOrientSettings;
                break;
            case 17:
            case 18:
            case 19:
            case 20:
                Mes.e("cannot get this print setting type from capability : " + printSettingType);
                return null;
            case 21:
                values = capPrint.availableRollfitSettings;
                break;
            case 22:
                values = capPrint.availablePaperSaveSettings;
                break;
            case 23:
                values = capPrint.availableGrayscaleThroughModeSettings;
                break;
            case 24:
                values = capPrint.availableRotateSettings;
                break;
            case 25:
                values = capPrint.availableFitPageSettings;
                break;
            case 26:
                values = capPrint.availableRenderingResolutionSettings;
                break;
            case 27:
            case 28:
                Mes.e("cannot get this print setting type from capability : " + printSettingType);
                return null;
            case 29:
                values = capPrint.availablePhotoImagecorrectionSettings;
                break;
            case 30:
                values = capPrint.availablePhotoSharpnessSettings;
                break;
            case 31:
                values = capPrint.availablePrintscalingSettings;
                break;
            case 32:
                values = capPrint.availableBorderlessextensionSettings;
                break;
            default:
                return null;
        }

        // A null or empty array also yields null, so null means either an unsupported type or no
        // available values.
        return convertToList(values);
    }

    /**
     * Collects MarginWideRecommendPapertypes from print capability.
     *
     * @return MarginWideRecommendPapertypes or null for undefined.
     *
     * @see CLSSCapabilityResponsePrint#marginWideRecommendPapertype
     */

    public @Nullable List<Integer> getMarginWideRecommendPapertype() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (capPrint == null) {
            return null;
        }
        return convertToList(capPrint.marginWideRecommendPapertype);
    }

    /*
     * Parse Xml capability print if necessary. capsType must be 1 or 2.
     */
    protected int parseXmlCapPrintIfNecessary(int capsType) {
        // Returns -1 without parsing when no XML is stored or when capsType is neither 1 nor 2.
        if (getXmlCapPrint() == null || (capsType != 2 && capsType != 1)) {
            return -1;
        } else {
            // Once the flag is set, later calls return 0 without reparsing, even if setXmlCapPrint
            // has replaced the XML or capsType differs from the first call. A parse failure leaves
            // the flag false, so the next call tries again.
            if (!mXmlCapPrintParsed) {
                try {
                    mCapPrint = new CLSSCapabilityResponsePrint(
                            getXmlCapPrint(),
                            capsType);
                    mXmlCapPrintParsed = true;
                } catch (CLSS_Exception cex) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /*
     * Parse Xml capability device if necessary.
     */
    protected int parseXmlCapDeviceIfNecessary() {
        if (getXmlCapDevice() == null) {
            return -1;
        }

        // Same caching rule as the print capability: after one successful parse, later calls
        // return 0 and keep the existing mCapDevice.
        if (!mXmlCapDeviceParsed) {
            try {
                mCapDevice = new CLSSCapabilityResponseDevice(getXmlCapDevice());
                mXmlCapDeviceParsed = true;
            } catch (CLSS_Exception cex) {
                return -1;
            }
        }

        return 0;
    }

    /*
     * Parse Xml Capability Eis if necessary.
     */
    protected int parseXmlCapEisIfNecessary() {
        if (getXmlCapEis() == null) {
            return -1;
        }

        Mes.d("parse esi service" + getXmlCapEis());
        // The flag is set only after the constructor returns, so the parsed object and the flag
        // change together.
        if (!mXmlCapEisParsed) {
                mCapEis = new CLSSCapabilityResponseEis(getXmlCapEis());
                mXmlCapEisParsed = true;
        }

        return 0;
    }

    /*
     * Parse Xml configuration print if necessary. capsType must be 1 or 2.
     */
    protected int parseXmlConfPrintIfNecessary(int capsType) {
        String xmlConfPrint = getXmlConfigPrint();
        String xmlCapPrint = getXmlCapPrint();

        // Needs both the configuration XML and the capability print XML. If either is missing, or
        // capsType is outside 1 and 2, the method returns -1.
        if (xmlConfPrint == null || xmlCapPrint == null || (capsType != 2 && capsType != 1)) {
            return -1;
        } else {
            if (!mXmlConfPrintParsed) {
                try {
                    mConfPrint = new CLSSConfigurationResponsePrint(xmlConfPrint, xmlCapPrint, capsType);
                    mXmlConfPrintParsed = true;
                } catch (CLSS_Exception cex) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /*
     * Parse Xml configuration device if necessary.
     */
    protected int parseXmlConfDeviceIfNecessary() {
        if (getXmlConfigDevice() == null) {
            return -1;
        }

        // Same caching rule: once parsed, mConfDevice is kept until the flag is cleared elsewhere.
        if (!mXmlConfDeviceParsed) {
            try {
                mConfDevice = new CLSSConfigurationResponseDevice(getXmlConfigDevice());
                mXmlConfDeviceParsed = true;
            } catch (CLSS_Exception cex) {
                return -1;
            }
        }

        return 0;
    }


    /**
     * Fetches the print and device and configuration capabilities from the printer.
     *
     * @param supportEIS Do you want to fetch eis capabilities?
     *        {@code true}: Fetch all of print and device, configuration and eis capabilities (eis only when the service is available).
     *        {@code false}: Fetch only print and device and configuration capabilities.
     * @see PrintAndDeviceCapabilitiesFetcher
     * @return An integer value indicating success or failure to fetch the capabilities.
     * If failed to fetch, a negative value indicating a reason can be got.
     */
    @WorkerThread
    public int fetchCapabilities(boolean supportEIS) {
        // Built before the early return below. Nothing is fetched unless a capability is missing.
        PrintAndDeviceCapabilitiesFetcher fetcher =
                new PrintAndDeviceCapabilitiesFetcher(
                        mInterfaceType,
                        getProtocolGettingStatus());

        // Returns 0 without contacting the printer when every needed XML string is already
        // present. Presence is judged on the raw XML strings, not on the parsed objects.
        if (hasCapabilities(supportEIS)) {
            return 0;
        }

        int capPrintResult = 0;
        int capDeviceResult = 0;
        int capEisResult = 0;
        int confPrintResult = 0;
        int confDeviceResult = 0;

        // Each missing part is fetched over its own socket: open, fetch one type, close. If the
        // socket fails to open, that result is returned at once and later parts stay unfetched.
        // Parts fetched before it stay stored in their fields.
        if (!hasCapability(1)) {
            capPrintResult = fetcher.openSocket(getContext(), getIpAddress());
            if (capPrintResult == 0) {
                // The fetch result is kept but does not stop the sequence by itself. The XML is
                // still read from the fetcher and checked, and a non-zero result is reported only
                // at the end, after every remaining part has run.
                capPrintResult = fetcher.fetchCapability(1);
                // Closed right after the single fetch; the next part opens a fresh socket.
                fetcher.closeSocket();

                mXmlCapPrint = fetcher.getXmlCapPrint();
                // A response that fails checkResponseCommon is discarded, so hasCapability(1)
                // stays false and the next call fetches it again. The method returns -6 and skips
                // the remaining parts.
                if (!checkResponseCommon(mXmlCapPrint)) {
                    Mes.d("failure fetch mXmlCapPrint");
                    mXmlCapPrint = null;
                    return -6;
                }
            } else {
                return capPrintResult;
            }
        }

        if (!hasCapability(2)) {
            capDeviceResult = fetcher.openSocket(getContext(), getIpAddress());
            if (capDeviceResult == 0) {
                capDeviceResult = fetcher.fetchCapability(2);
                fetcher.closeSocket();
                mXmlCapDevice = fetcher.getXmlCapDevice();
                if (!checkResponseCommon(mXmlCapDevice)) {
                    Mes.d("failure fetch mXmlCapDevice");
                    mXmlCapDevice = null;
                    return -6;
                }
                // Device capability is the only part parsed here, because the EIS check below
                // calls mCapDevice.hasService. Print capability and both configurations stay
                // unparsed until their parse...IfNecessary methods run.
                parseXmlCapDeviceIfNecessary();
            } else {
                return capDeviceResult;
            }
        }

        boolean serviceEIS = false;
        if (supportEIS) {
            // Any exception counts as EIS unavailable. This includes a null mCapDevice, which
            // happens when the device XML was already present, so the fetch and parse above were
            // skipped, and nothing parsed it earlier.
            try {
                // service 10 is EIS, 2 means it is available
                serviceEIS = (mCapDevice.hasService(10) == 2);
            } catch (Exception e) {
                Mes.e("");
                serviceEIS = false;
            }
            Mes.d("eis service support = " + serviceEIS);
            // EIS is fetched only when supportEIS is true and the device reports the service.
            // Otherwise capEisResult stays 0 and mXmlCapEis is left as it is.
            if (serviceEIS && !hasCapability(4)) {
                capEisResult = fetcher.openSocket(getContext(), getIpAddress());
                if (capEisResult == 0) {
                    capEisResult = fetcher.fetchCapability(4);
                    fetcher.closeSocket();
                    mXmlCapEis = fetcher.getXmlCapEis();
                    if (!checkResponseCommon(mXmlCapEis)) {
                        Mes.d("failure fetch mXmlCapEis");
                        mXmlCapEis = null;
                        return -6;
                    }
                } else {
                    return capEisResult;
                }
            }
        }

        if (!hasCapability(8)) {
            confPrintResult = fetcher.openSocket(getContext(), getIpAddress());
            if (confPrintResult == 0) {
                confPrintResult = fetcher.fetchCapability(8);
                fetcher.closeSocket();
                mXmlConfPrint = fetcher.getXmlConfPrint();
                if (!checkResponseCommon(mXmlConfPrint)) {
                    Mes.d("failure fetch mXmlConfPrint");
                    mXmlConfPrint = null;
                    return -6;
                }
            } else {
                return confPrintResult;
            }
        }

        if (!hasCapability(16)) {
            confDeviceResult = fetcher.openSocket(getContext(), getIpAddress());
            if (confDeviceResult == 0) {
                confDeviceResult = fetcher.fetchCapability(16);
                fetcher.closeSocket();
                mXmlConfDevice = fetcher.getXmlConfDevice();
                if (!checkResponseCommon(mXmlConfDevice)) {
                    Mes.d("failure fetch mXmlConfDevice");
                    mXmlConfDevice = null;
                    return -6;
                }
            } else {
                return confDeviceResult;
            }
        }

        // Reports the first non-zero fetch result in fetch order: capability print, capability
        // device, EIS, configuration print, configuration device. For example, if print fetches
        // with 0, device with -3 and the rest with 0, the method returns -3 even though all five
        // XML strings were stored.
        if (capPrintResult != 0) {
            return capPrintResult;
        } else if (capDeviceResult != 0) {
            return capDeviceResult;
        } else if (capEisResult != 0) {
            return capEisResult;
        } else if (confPrintResult != 0) {
            return confPrintResult;
        } else if (confDeviceResult != 0) {
            return confDeviceResult;
        }

        Mes.v("all print and device capabilities were fetched.");
        return 0;
    }

    /**
     * Fetches the print and device and configuration capabilities from the printer, without eis capabilities.<br>
     * If the printer already has the capabilities, this method does not fetch anything and returns immediately.
     *
     * @see #fetchCapabilities(boolean)
     * @see PrintAndDeviceCapabilitiesFetcher
     *
     * @return An integer value indicating success or failure to fetch the capabilities.
     * If failed to fetch, a negative value indicating a reason can be got.
     */
    public int fetchCapabilities() {
        return fetchCapabilities(false);
    }

    /**
     * Checks response code contained in capability XML is OK or not.
     *
     * @param xml Target capability XML content.
     *
     * @return {@code true} is returned when the response code is 1, or the response detail is 3 or 4.
     * Otherwise, it returns {@code false}.
     */

    private boolean checkResponseCommon(String xml) {
        boolean result = false;
        // Any exception while reading the response, for example from malformed XML, leaves the
        // result false.
        try {
            CLSSResponseCommon response = new CLSSResponseCommon(xml);
            // Response 1 is accepted, and a detail of 3 or 4 is accepted whatever the response
            // code is. For example, response 0 with detail 4 gives true, response 1 with detail 0
            // gives true, and response 2 with detail 0 gives false.
            result = (response.response == 1);

            if (response.responseDetail == 3) {
                result = true;
            }
            if (response.responseDetail == 4) {
                result = true;
            }
        } catch (Exception e) {
            Mes.e("");
        }
        return result;
    }

    /**
     * Synchronously updates a specified configuration capability.<br>
     *
     * @param type Indicates which type of configuration capabilities can be specified.<br>
     *     When specify only configuration print capability for update, use {@code 8}<br>
     *     When specify only configuration device capability for update, use {@code 16}<br>
     *     Both configuration print and device capabilities for update, use {@code (8 | 16)}<br>
     *
     * @return {@code true} expresses that the all specified configurations are synchronized successfully.<br>
     *     Otherwise {@code false} is returned.<br>
     */
    public boolean updateConfigPrintDevice(int type) {

        // type is a bit mask, and at least one of 8 or 16 must be set, otherwise
        // IllegalArgumentException is thrown. Other bits are passed to fetchCapability unchanged.
        // For example, 24 (8 | 16) refreshes both configurations.
        if (((type & 16) == 0) && ((type & 8) == 0)) {
            Mes.e("");
            throw new IllegalArgumentException("type mismatch.");
        }

        PrintAndDeviceCapabilitiesFetcher fetcher = new PrintAndDeviceCapabilitiesFetcher(mInterfaceType, getProtocolGettingStatus());
        int result = fetcher.openSocket(getContext(), getIpAddress());
        if (result != 0) {
            return false;
        }

        // The socket is closed before the result is checked, so it is released on success and on
        // failure alike.
        result = fetcher.fetchCapability(type);

        fetcher.closeSocket();

        if (result != 0) {
            return false;
        }

        try {
            // Set service type for using data.
            int service = 1;
            // The service value becomes the capsType for the configuration print parser. It is 2
            // for the JPEG Direct category and 1 for every other category, including
            // UNDEFINED_VALUE.
            if (getIjDeviceCategory() == IjPrinter.IJ_DEVICE_CATEGORY_JPEG_DIRECT) {
                service = 2;
            }

            // The device configuration is replaced first. If the print configuration parse then
            // throws, the device part stays updated while the method returns false. The *Parsed
            // flags are not touched here, because these objects are assigned directly.
            if ((type & 16) != 0) {
                mXmlConfDevice = fetcher.getXmlConfDevice();
                mConfDevice = new CLSSConfigurationResponseDevice(mXmlConfDevice);
            }
            if ((type & 8) != 0) {
                mXmlConfPrint = fetcher.getXmlConfPrint();
                // Parsing the new print configuration uses the stored capability print XML
                // alongside it.
                mConfPrint = new CLSSConfigurationResponsePrint(mXmlConfPrint, mXmlCapPrint, service);
            }

        } catch (CLSS_Exception clssEx) {
            Mes.e("");
            return false;
        }

        return true;
    }

    /**
     * Immediately return whether the printer has the capabilities.
     *
     * @param isCheckedEis Do you want to check the eis capability?
     *        {@code true}: Check all of print and device capabilities and moreover eis if EIS service is available.
     *        {@code false}: Does not check eis capability.
     *
     * @return {@code true} indicates all of print and device and configuration capabilities (and eis if EIS service is available) are loaded.
     *     Otherwise, this method returns {@code false}.
     */
    public boolean hasCapabilities(boolean isCheckedEis) {
        boolean result = false;
        boolean serviceEIS = false;

        // All four XML strings must be present. EIS is also required only when isCheckedEis is
        // true and the device reports the service. For example, with all four present,
        // isCheckedEis true, the service reported and mXmlCapEis null, the result is false.
        if (hasCapability(1) &&
                hasCapability(2) &&
                hasCapability(8) &&
                hasCapability(16)) {
            result = true;
            if(isCheckedEis){
                try {
                    // As in fetchCapabilities, a null or failing mCapDevice counts as no EIS, so
                    // the result then rests on the four parts alone.
                    serviceEIS = (mCapDevice.hasService(10) == 2);
                } catch (Exception e) {
                    Mes.e("");
                    serviceEIS = false;
                }
                if(serviceEIS){
                    result = hasCapability(4);
                }
            }
        }
        return result;
    }

    public boolean hasCapabilities() {
        return hasCapabilities(false);
    }

    /**
     * Immediately return whether if specified capability is already loaded.<br>
     *
     * @param type Indicates which type of capability is checked.<br>
     *     {@code 1}: capability print<br>
     *     {@code 2}: capability device<br>
     *     {@code 4}: capability eis<br>
     *     {@code 8}: configuration print<br>
     *     {@code 16}: configuration device<br>
     *     {@code 32}: always {@code false}<br>
     *
     * @return If specified capability is loaded, {@code true} is returned else {@code false} returned.
     */
    public boolean hasCapability(int type) {
        boolean result = false;
        // Checks only whether the raw XML string is non-null, not whether it has been parsed.
        // Takes a single flag: a combined mask such as 3 throws IllegalArgumentException.
        switch (type) {
            case 1:
                result = (mXmlCapPrint != null);
                break;
            case 2:
                result = (mXmlCapDevice != null);
                break;
            case 4:
                result = (mXmlCapEis != null);
                break;
            case 8:
                result = (mXmlConfPrint != null);
                break;
            case 16:
                result = (mXmlConfDevice != null);
                break;
            case 32:
                result = false;
                break;

            default:
                throw new IllegalArgumentException("unknown type was specified.");
        }
        return result;
    }

    @Override
    public void save(SharedPreferences preferences) {
        // Base fields are written first, then this class's fields through PrinterPreferencesUtil,
        // both into the same preferences.
        super.save(preferences);
        PrinterPreferencesUtil.save(preferences, this);
    }

    /**
     * Apply default settings contained in configuration device.<br>
     * Not supported by this class.
     */
    public int applyDefaultDeviceSettings() {
        // Always throws in this class, like applyDefaultFunctionSettings.
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Apply default settings contained in configuration print.<br>
     * Not supported by this class.
     */
    public int applyDefaultFunctionSettings() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }

    /**
     * Reads the device sub category stored in preferences.
     *
     * @param prefs SharedPreferences holding the printer information.
     *
     * @return Stored device sub category, or {@code 1} when the stored value is not positive.
     */
    public static int getIjDeviceCategory(@NonNull SharedPreferences prefs) {
        // A stored value of 0 or below maps to 1, and a missing key also gives 1. For example,
        // stored -1 gives 1 and stored 3 gives 3.
        if (prefs.getInt(PREF_IJ_DEVICE_CATEGORY, IJ_DEVICE_CATEGORY_CS) > 0) {
            return prefs.getInt(PREF_IJ_DEVICE_CATEGORY, IJ_DEVICE_CATEGORY_CS);
        } else {
            return IJ_DEVICE_CATEGORY_CS;
        }
    }
    /**
     * Update IP address of Printer instance of which IP address cannot be reachable.
     *
     * @param broadcastIp Broadcast ip address.
     *                    when null, "255.255.255.255" (or the address setting, when set) is used.
     * @see IpResolver
     * @return
     *   0 : succeeded<br>
     *   -1 : failed<br>
     */
    public int updateIpAddress(String broadcastIp) {

        // USB printers are never re-resolved over the network. This returns -1 at once and leaves
        // the IP address unchanged.
        if (INTERFACE_TYPE_USB == mInterfaceType) {
            return -1;
        }

        SearchPrinter s;
        final String DEFAULT_BROADCAST_IP = Util.getFallbackBroadcastAddress(); // broadcast, or the address setting

        // A searching protocol of 1 selects SNMP. Every other value, including the in-memory -1
        // and the stored default 0, selects BJNP.
        if (getProtocolSearching() == ProtocolType.SNMP) {
            s = new SnmpSearch((broadcastIp == null) ? DEFAULT_BROADCAST_IP : broadcastIp);
        } else {
            s = new BjnpSearch((broadcastIp == null) ? DEFAULT_BROADCAST_IP : broadcastIp);
        }

        String mac = getMacAddress();
        // The primary MAC is always a target. Each alternate address is added only when it is set
        // and not equal to it; the comparison is case-sensitive. getMacAddress must not be null
        // whenever any alternate is set, because equals is called on it.
        IpResolver resolver = (new IpResolver()).addTarget(mac);
        if (null != getWfdMacAddress()) {
            if (!mac.equals(getWfdMacAddress())) {
                resolver.addTarget(getWfdMacAddress());
            }
        }
        if (null != getWiredMacAddress()) {
            if (!mac.equals(getWiredMacAddress())) {
                resolver.addTarget(getWiredMacAddress());
            }
        }
        if (null != getWirelessMacAddress()) {
            if (!mac.equals(getWirelessMacAddress())) {
                resolver.addTarget(getWirelessMacAddress());
            }
        }
        if (null != getWirelessApMacAddress()) {
            if (!mac.equals(getWirelessApMacAddress())) {
                resolver.addTarget(getWirelessApMacAddress());
            }
        }
        resolver.addModule(s);
        Printer result = resolver.resolve();
        // The IP address is replaced only when a resolved printer carries an address. Otherwise
        // the old address stays and -1 is returned.
        if (result != null && result.getIpAddress() != null) {
            setIpAddress(result.getIpAddress());
            return 0;
        }
        return -1;
    }

    /**
     * Sets MAC address for several interfaces.
     *
     * @param dev Device information parsed from XML.
     */
    public void setMacAddresses(@NonNull CLSSStatusResponseDevice dev) {
        // Empty strings become null, so the getters and the null checks in updateIpAddress treat
        // them as absent. All five fields of dev must be non-null, because equals is called on
        // each.
        mWiredMacAddress    = (!dev.macAddressWired.equals(""))    ? dev.macAddressWired : null;
        mWirelessMacAddress = (!dev.macAddressWireless.equals("")) ? dev.macAddressWireless : null;
        mWirelessApMacAddress = (!dev.macAddressAPmode.equals("")) ? dev.macAddressAPmode : null;
        mWfdMacAddress      = (!dev.macAddressWFD.equals(""))      ? dev.macAddressWFD : null;
        mBluetoothAddress = (!dev.bluetoothAddress.equals("")) ? dev.bluetoothAddress : null;
    }

    /**
     * Gets wired LAN MAC address.
     *
     * @return MAC address (nullable)
     */
    public String getWiredMacAddress() {
        return mWiredMacAddress;
    }

    /**
     * Gets wireless LAN MAC address.
     *
     * @return MAC address (nullable)
     */
    public String getWirelessMacAddress() {
        return mWirelessMacAddress;
    }

    /**
     * Gets wireless LAN(AP mode) MAC address.
     *
     * @return MAC address (nullable)
     */
    public String getWirelessApMacAddress() {
        return mWirelessApMacAddress;
    }

    /**
     * Gets Wi-Fi Direct MAC address.
     *
     * @return MAC address (nullable)
     */
    public String getWfdMacAddress() {
        return mWfdMacAddress;
    }

    /**
     * Get bluetooth address.
     *
     * @return Bluetooth address <code>null</code> when unknown or unused.
     *
     */
    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    /**
     * Sets wired MAC address.
     *
     * @param wiredMacAddress MAC address. (Null when inapplicable.)
     */
    public void setWiredMacAddress(String wiredMacAddress) {
        mWiredMacAddress = wiredMacAddress;
    }

    /**
     * Sets wireless MAC address.
     *
     * @param wirelessMacAddress MAC address. (Null when inapplicable.)
     */
    public void setWirelessMacAddress(String wirelessMacAddress) {
        mWirelessMacAddress = wirelessMacAddress;
    }
    /**
     * Sets wireless(AP Mode) MAC address.
     *
     * @param wirelessApMacAddress MAC address. (Null when inapplicable.)
     */
    public void setWirelessApMacAddress(String wirelessApMacAddress) {
        mWirelessApMacAddress = wirelessApMacAddress;
    }

    /**
     * Sets Wi-Fi Direct MAC address.
     *
     * @param wfdMacAddress MAC address. (Null when inapplicable.)
     */
    public void setWfdMacAddress(String wfdMacAddress) {
        mWfdMacAddress = wfdMacAddress;
    }

    /**
     * Set Bluetooth Address.
     * @param address The address of Printer.
     */
    public void setBluetoothAddress(String address) {
        mBluetoothAddress = address;
    }

    /**
     * Sets connected apparatus name.
     *
     * @param connectedApparatusName SSID of connected network.
     */
    public void setConnectedApparatusName(String connectedApparatusName) {
        mConnectedApparatusName = connectedApparatusName;
    }

    /**
     * Get connected apparatus name.
     *
     * @return Connected apparatus name.<br><br>
     */
    public String getConnectedApparatusName() {
        return mConnectedApparatusName;
    }

    /**
     * Get whether this printer is supported 'Ikkyu'.<br>
     * <br>
     */
    public boolean isSupportIkkyu() {
        // Returns false when the EIS capability has not been parsed. Otherwise it returns true if
        // either flag is set.
        if (mCapEis == null) {
            return false;
        }
        return mCapEis.ikkyu || mCapEis.ikkyuSky;
    }

    /**
     * Get binary form MAC address.
     * @return MAC address in binary form.
     */
    public byte[] getMacAddressBinary() {
        return Util.getMacAddressBinary(getMacAddress());
    }

    /**
     * Parses a serial number from the member of {@link #mDeviceId}.
     *
     * @return
     * <p>the byte array of a serial number if device id is correct</p>
     * <p>empty array of 9 bytes if serial number is not contained to device ID.</p>
     * <p>null if device ID is null or the format of serial number is illegal.</p>
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public byte[] parseSerialNumber() {
        if (mDeviceId == null) {
            Mes.e("Device ID is null.");
            return null;
        }
        // Takes the text after the first "PSE:" up to the next ";". For example,
        // "MDL:X;PSE:ABC123456;" gives "ABC123456".
        String[] val = mDeviceId.split("PSE:");
        if (val.length < 2) {
            Mes.e("Serial number is not contained into the device ID.");
            // A missing "PSE:" returns a nine-byte array rather than null. This also covers "PSE:"
            // at the very end, because split drops trailing empty strings and leaves one element.
            return new byte[9];
        }
        String[] pse = val[1].split(";");
        // The serial must be exactly nine characters. "PSE:ABC;" gives length 3 and returns null.
        // "PSE:;" gives an empty array from split and also returns null.
        if (pse.length < 1 || pse[0].length() != 9) {
            Mes.e("The format of serial number is illegal.");
            return null;
        }
        return pse[0].getBytes(CoreSpec.DEFAULT_CHARSET);
    }

    /**
     * Is Print executed?
     * {@code true} Print has completed once.
     * {@code false} Print has not been completed once.
     */
    public boolean isPrintExecuted() {
        return mIsPrintExecuted;
    }

    /**
     * Set Print executed
     */
    public void setPrintExecuted(boolean value) {
        mIsPrintExecuted = value;
    }

    /**
     * Is the BSSID of the connected AP same as the MAC address of this printer?
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isSameAsConnectedAP(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        String bssid = NetworkUtil.getConnectedBSSID(context);
        // The BSSID is compared with the printer MAC without regard to case. A null BSSID gives
        // false.
        return (bssid != null && bssid.equalsIgnoreCase(getMacAddress()));
    }

    /**
     * Updates connected apparatus name.
     *
     * @param context <code>Context</code> instance in the environment of UI Application.<br>
     *
     * @return Whether the operation of updating connected apparatus name was performed.
     *         {@code true} Operation of updating connected apparatus was performed.<br>
     *         {@code false} Operation of updating connected apparatus was not performed.<br>
     */
    public boolean updateConnectedApparatusName(Context context) {
        if (context == null) {
            return false;
        }
        // Returns true while leaving the stored name unchanged.
        if (getConnectionType() == CONNECTION_TYPE_WFD) {
            // SSID is not recorded for Wi-Fi Direct connections.
            return true;
        }
        String ssid = NetworkUtil.getConnectedSSID(context);
        // A null SSID leaves the stored name as it was and returns false.
        if (ssid == null) {
            return false;
        }
        setConnectedApparatusName(ssid);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on two things only: the MAC address compared without regard to case,
        // and whether the connection types are compatible.
        if (o == null || !(o instanceof IjPrinter)) {
            return false;
        }

        //IjPrinter is equal, only if its MAC is the same
        if (!getMacAddress().equalsIgnoreCase(((Printer)o).getMacAddress())) {
            return false;
        }

        //Unless connection types match, they are not equal when one of them is "Wifi-Direct".
        int otherConnType = ((IjPrinter)o).getConnectionType();
        // Same MAC with connection types INFRA (0) and AP (1) compares equal, while WFD (2) equals
        // only WFD. The unset value -1 counts as non-WFD, so the relation splits printers into a
        // WFD group and a non-WFD group and stays transitive.
        return (getConnectionType() == otherConnType) ||
                ((getConnectionType() != CONNECTION_TYPE_WFD)
                        &&
                        (otherConnType != CONNECTION_TYPE_WFD));
    }

    @Override
    public int hashCode() {
        // The +1 only separates WFD from non-WFD, matching equals. INFRA and AP instances that
        // compare equal get the same offset.
        return super.hashCode() + ((getConnectionType() == CONNECTION_TYPE_WFD) ? 1 : 0);
    }

    /**
     * Get status of the printer. Must not be called on the main thread.
     * @return Status object.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public PrinterStatus getStatus() {
        // Looper.myLooper() is null on threads without a looper, and such threads pass this check.
        // Only the main thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }

        PrinterStatusMonitor monitor =
                new PrinterStatusMonitor(mContext, getInterfaceType(), getIpAddress(), getProtocolGettingStatus());
        return monitor.getStatus();
    }

    /**
     * Turn off printer.
     * @see #getStatus()
     * @return The result of command request.
     */
    @SuppressWarnings("WeakerAccess")
    public int shutdown() {
        // Same main-thread rule as getStatus, because the monitor talks to the printer
        // synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }

        PrinterStatusMonitor monitor =
                new PrinterStatusMonitor(mContext, getInterfaceType(), getIpAddress(), getProtocolGettingStatus());
        return monitor.shutdown();
    }

    public boolean hasNavigatedToCanonIdRegistration() {
        return mHasNavigatedToCanonIdRegistration;
    }

    public void setHasNavigatedToCanonIdRegistration(boolean hasNavigated) {
        mHasNavigatedToCanonIdRegistration = hasNavigated;
    }

    public boolean hasHostApplication(final int appType) {
        // Needs both the parsed object and the raw XML, since the XML is passed back into the
        // query.
        return (mCapPrint != null && mXmlCapPrint != null && mCapPrint.hasHostApplication(appType, mXmlCapPrint));
    }

    /**
     * Converts int-array to list.
     *
     * @param src Target integer-array.
     *
     * @return Converted object, or null when the array is null or empty.
     */
    @Nullable
    private List<Integer> convertToList(@Nullable int[] src) {
        // An empty array is treated like null, so callers never receive an empty list.
        if (src == null || src.length == 0) {
            return null;
        }

        List<Integer> result = new ArrayList<>();
        for (int val : src) {
            result.add(val);
        }
        return result;
    }

    /**
     * Calculates the hash of this object.<br>
     *
     * @return Device hash.
     */
    public String getDeviceHash() {
        // Device Hash = MD5( ModelName + "_" + MacAddress )
        String original = getModelName() + "_" + getMacAddress();
        MessageDigest digest = null;
        try {
            // Returns null only when the runtime provides no MD5 implementation.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // getBytes() with no argument uses the platform default charset.
        digest.update(original.getBytes());
        StringBuilder deviceHash = new StringBuilder();
        // -- Return HEX Data character string.
        for (final byte b : digest.digest()) {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, so -1 becomes
            // "ff" and 10 becomes "0a". The 16 digest bytes give a 32-character string.
            deviceHash.append(String.format("%1$02x", b & 0xff));
        }

        return deviceHash.toString();
    }

    // ----------
    // default print settings

    @SuppressWarnings("unused")
    public int getImgPrintAutoSetting() { return 1; }
    /**
     * Fixed at 1 in this class, whatever the printer capability reports.
     */
    @SuppressWarnings("unused")
    public int getImgPrintBorder() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintColor() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintCopies() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintDuplex() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintMedia() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintPaperSize() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintQuality() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintInputBin() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintLoadMediaType() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintPaperGap() { return 1; }
    @SuppressWarnings("unused")
    public int getImgPrintscaling() { return 1; }
    @SuppressWarnings("unused")
    public int getImgBorderlessextension() { return 1; }
    @SuppressWarnings("unused")
    public int getImgSharpness() { return 1; }
    @SuppressWarnings("unused")
    public int getImgImagecorrection() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintAutoSetting() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintBorder() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintColor() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintCopies() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintDuplex() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintMedia() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintPaperSize() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintQuality() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintInputBin() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintLoadMediaType() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintPaperGap() { return 1; }
    @SuppressWarnings("unused")
    public int getDocSharpness() { return 1; }
    @SuppressWarnings("unused")
    public int getDocBorderlessextension() { return 1; }
    @SuppressWarnings("unused")
    public int getDocPrintscaling() { return 1; }
    @SuppressWarnings("unused")
    public int getDocImagecorrection() { return 1; }
    @SuppressWarnings("unused")
    public int getDocSameSize() { return 1; }

    /**
     * Every method receives the printer instance, so one static module can serve all printers.
     */
    public interface FunctionModule {

        List<SettingItem> getSettings(IjPrinter printerModel, Context context, int jobServiceType);

        List<SettingItem> getSettings(IjPrinter printerModel, Context context, int jobServiceType, boolean isPrinterRegistered);

        Class<?> getSettingClass(IjPrinter printerModel, int jobServiceType);

        Class<?> getFunctionClass(IjPrinter printerModel, int feature);

        List<FunctionItem> getFunctions(IjPrinter printerModel, Context context);

        boolean supports(IjPrinter printerModel, int feature);
    }
}
