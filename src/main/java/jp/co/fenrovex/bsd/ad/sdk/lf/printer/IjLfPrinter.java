package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.lf.util.LfSettingUtil;

/**
 * IjLfPrinter class.
 * This class contains printer information related L Format. <br>
 * IjLfPrinter inherits IjPrinter.
 * @see jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter IjPrinter
 * @see jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager PrinterManager
 * @see LfPrintSettings LfPrintSettings
 */
public class IjLfPrinter extends IjPrinter {
    /**
     * The constant UNKNOWN_VERSION
     */
    private static final int UNKNOWN_VERSION = 0;
    /**
     * The constant PREF_PRINTER_SDK_VERSION.
     */
    private static final String PREF_PRINTER_SDK_VERSION = "sdk_version";

    /**
     * The constant PREF_IMG_PRINT_SETTINGS.
     */
    private static final String PREF_IMG_PRINT_SETTINGS = "img_";
    /**
     * The constant PREF_DOC_PRINT_SETTINGS.
     */
    private static final String PREF_DOC_PRINT_SETTINGS = "doc_";

    /**
     * The LfPrintSettings for printing photo.
     */
    @SaveFunction(key = PREF_IMG_PRINT_SETTINGS)
    private LfPrintSettings mImgPrintSettings = new LfPrintSettings();

    /**
     * The LfPrintSettings for printing document.
     */
    @SaveFunction(key = PREF_DOC_PRINT_SETTINGS)
    private LfPrintSettings mDocPrintSettings = new LfPrintSettings();

    /**
     * Instantiates a new Ij lf printer.
     */
    public IjLfPrinter(){
        // device category: L Format
        setIjDeviceCategory(IJ_DEVICE_CATEGORY_LF);
    }

    /**
     * Instantiates a new Ij lf printer from decoded capability data.
     * @param capability             the ij printer capability data
     * @param observablePropertyName the observable property name
     * @param observableProperty     the observable property
     * @throws IllegalArgumentException the illegal argument exception
     */
    public IjLfPrinter(IjPrinterCapabilityData capability, String observablePropertyName, String observableProperty) throws IllegalArgumentException{
        if(capability == null){
            throw new IllegalArgumentException("invalid parameter");
        }

        setIjDeviceCategory(IJ_DEVICE_CATEGORY_LF);

        DeliveryPrinterInfo deliveryPrinterInfo;
        try {
            deliveryPrinterInfo = new DeliveryPrinterInfo()
                    .setDencodeParms(capability.data, capability.parms, observablePropertyName, observableProperty)
                    .excecuteDecode();
        } catch (CLSS_Exception e) {
            // Decode failures are reported the same way as a null capability.
            throw new IllegalArgumentException("invalid parameter");
        }

        setMacAddress(deliveryPrinterInfo.mMacAddress);
        setDeviceId(deliveryPrinterInfo.mDeviceId);
        // The model name is taken from the MDL field of the decoded device ID.
        setModelName(Util.parseDeviceId(deliveryPrinterInfo.mDeviceId, "MDL"));
        setNickname(deliveryPrinterInfo.mNickname);
        setProtocolSearching(deliveryPrinterInfo.mProtocolSearching);
        setProtocolGettingStatus(deliveryPrinterInfo.mProtocolGettingstatus);
        setProtocolPrinting(deliveryPrinterInfo.mProtocolPrinting);
        setProtocolScanning(deliveryPrinterInfo.mProtocolScanning);

        // The XML strings must be set before the parse calls below, which read them.
        setXmlCapPrint(deliveryPrinterInfo.mXmlCapPrint);
        setXmlCapDevice(deliveryPrinterInfo.mXmlCapDevice);
        setXmlConfPrint(deliveryPrinterInfo.mXmlConfPrint);
        setXmlConfDevice(deliveryPrinterInfo.mXmlConfDevice);

        parseXmlCapPrintIfNecessary(2);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();

        parseXmlConfPrintIfNecessary(2);
        parseXmlConfDeviceIfNecessary();
    }

    /**
     * Load setting information of IjLfPrinter from SharedPreferences.<br>
     *
     * @param sharedPreferences The shared preferences.
     */
    @Override
    public void load(SharedPreferences sharedPreferences) {
        super.load(sharedPreferences);
        PrinterPreferencesUtil.load(sharedPreferences, this);

        // Converts the capability data and settings saved by an older SDK
        convertObsoletePreferences(sharedPreferences);
    }

    /**
     * Changes from old SDK's capability data and settings to new SDK
     * @param sharedPreferences instance of SharedPrefrences
     */
    private void convertObsoletePreferences(SharedPreferences sharedPreferences) {
        // A missing key reads as 0 and, like any value other than 2500, causes a re-parse and
        // re-save. Only a stored 2500 skips the work.
        int version = sharedPreferences.getInt(PREF_PRINTER_SDK_VERSION, UNKNOWN_VERSION);
        if (version == CoreSpec.SDK_VERSION) {
            // Do nothing because "version" which has saved is same this SDK version
            return;
        }

        // The result code is ignored, so the version is marked as 2500 even when the printer is
        // reported as not supported.
        parseCapabilities();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes in the background. The version key is written before the printer's own
        // fields are saved.
        editor.putInt(PREF_PRINTER_SDK_VERSION, CoreSpec.SDK_VERSION);
        editor.apply();

        PrinterPreferencesUtil.save(sharedPreferences, this);
    }

    /**
     * Apply default device settings parsed from Capability and settings earlier.<br>
     * @return A result code
     */
    @Override
    public int applyDefaultDeviceSettings() {
        CLSSConfigurationResponseDevice conf = getConfDevice();
        if (conf != null) {
            setPliAgreement(conf.pli_agreement);
        }
        //set pli support flag
        try {
            setPliSupport(CLSSUtility.hasPLI(getDeviceId()));
        }catch (CLSS_Exception e){
            // pli support flag is left unchanged
        }

        setWiredMacAddress(null);
        setSettingByApMode(1);
        setConnectedApparatusName(null);
        return 0;
    }

    /**
     * Apply default function settings parsed from Capability and settings earlier.<br>
     * @return A result code
     */
    @Override
    public int applyDefaultFunctionSettings() {
        int res = applyDefaultImgPrintSettings();
        // Doc settings are applied only if image settings succeeded; otherwise they are left
        // untouched and -1 is returned.
        return  (res == 0)? applyDefaultDocPrintSettings(): -1;
    }

    /**
     * Apply default image print settings.
     * @return A result code
     */
    public int applyDefaultImgPrintSettings() {
        return applyDefaultPrintSettings(true);
    }

    /**
     * Apply default doc print settings.
     * @return A result code
     */
    public int applyDefaultDocPrintSettings() {
        return applyDefaultPrintSettings(false);
    }

    private int applyDefaultPrintSettings(boolean isImg) {
        CLSSConfigurationResponsePrint conf = getConfPrint();
        CLSSCapabilityResponsePrint cap = getCapPrint();
        // Returns -1 before touching either settings object when configuration or capability is
        // missing or has no sizes or media.
        if(conf == null || cap == null
                || cap.sizeinfo == null || cap.mediainfo == null
                || cap.sizeinfo.length == 0 || cap.mediainfo.length == 0
                ){
            return -1;
        }

        LfPrintSettings settings = isImg? mImgPrintSettings:mDocPrintSettings;

        //	set defalt copies , size, bin
        settings.setCopies(1);
        settings.setSize(conf.papersize);
        settings.setBorder(1);
        settings.setColor(1);
        settings.setInputBin(39);
        // 65535 marks an unset size. The check above guarantees sizeinfo has a first entry.
        if(settings.getSize() == 65535){
            // no paper size configured: fall back to the first supported size
            settings.setSize(cap.sizeinfo[0].papersizeID);
        }

        try{
            if(settings.getBorder() != 65535) settings.setBorder(1);
            if(settings.getColor() != 65535) settings.setColor(1);
        }catch(Exception e){
            Mes.e(e.toString());
            // if setting err , mark border and color as not supported
            settings.setBorder(65535);
            settings.setColor(65535);
        }
        return 0;
    }


    /**
     * Returns image print settings.
     * @return A LfPrintSettings instance.
     */
    public LfPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    /**
     * Returns doc print settings.
     * @return A LfPrintSettings instance.
     */
    public LfPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }

    /**
     * Parses the stored capability and configuration XML Strings again.<br>
     * Internals of PrinterCapabilities, PrinterConfigurations... will be filled correctly.<br>
     *
     * @return A result code. (0 is success, -5 if the printer is not supported)
     */
    public int parseCapabilities() {
        setProtocols();

        // Clearing every parsed flag forces all stored XML strings to be parsed again, even ones
        // already parsed. setProtocols runs first so the printing protocol comes from the current
        // device ID.
        mXmlCapEisParsed = false;
        mXmlConfDeviceParsed = false;
        mXmlCapDeviceParsed = false;
        mXmlConfPrintParsed = false;
        mXmlCapPrintParsed = false;

        parseXmlCapPrintIfNecessary(2);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();

        parseXmlConfPrintIfNecessary(2);
        parseXmlConfDeviceIfNecessary();

        boolean inputBinSupport = false;
        boolean mediaSupport = false;

        // Support needs parsed print capability that offers input bin 39 and media 27, plus device
        // capability. Every other path returns -5.
        if (mXmlCapPrintParsed && getCapPrint().availableInputBinSettings != null) {
            for (int i : getCapPrint().availableInputBinSettings) {
                if (i == 39) {
                    inputBinSupport = true;
                    break;
                }
            }

            for (int i : getCapPrint().availableMediaSettings) {
                if (i == 27) {
                    mediaSupport = true;
                    break;
                }
            }

            if (getCapDevice() == null) {
                return -5;
            }
            // Empty or missing pdrID and hriID are replaced with "0" in the shared capability
            // object itself. This happens before the final check, so it sticks even when -5 is
            // returned.
            if(getCapDevice().pdrID == null || getCapDevice().pdrID.equals("")){
                getCapDevice().pdrID = "0";
            }
            if(getCapDevice().hriID == null || getCapDevice().hriID.equals("")){
                getCapDevice().hriID = "0";
            }
        }else{
            Mes.e("LFP Not Support");
            return -5;
        }
        // Success needs all four print and device XMLs parsed. The EIS parse result is not
        // required.
        if (mXmlCapPrintParsed && mXmlConfPrintParsed
                && mXmlCapDeviceParsed && mXmlConfDeviceParsed
                && inputBinSupport && mediaSupport) {
            return 0;
        }
        return -5;
    }

    /**
     * Gets the current paper width of the given input bin from the printer status.
     * @param inputBinNumber input bin number
     * @return paper width, or 0 if it is not available
     */
    @WorkerThread
    public long getPaperSizeWidth(int inputBinNumber) {
        // This performs a status request over the network, so it must not run on the main thread.
        LfpStatusMonitor statusMonitor = new LfpStatusMonitor(this.getIpAddress(), this.getProtocolGettingStatus(), -1);
        statusMonitor.getStatus();
        CLSSStatusResponsePrint statusResponse = statusMonitor.getStatusPrintResponse();
        long unknownWidth = 0;
        // 0 is returned when there is no response, no bin info, or no matching bin. Callers treat
        // a result of 0 or less as unavailable.
        if (statusResponse == null){
            return unknownWidth;
        }
        if (statusResponse != null && statusResponse.bininfo_number != null){
            int i = 0;
            for (i = 0; i < statusResponse.bininfo_number.length; i++) {
                if (statusResponse.bininfo_number[i] == inputBinNumber) break;
            }
            if(i == statusResponse.bininfo_number.length) {
                Mes.d("");
                return unknownWidth;
            }
            // bininfo_number and bininfo_current_papersize_width are parallel arrays indexed by
            // the same i.
            return statusResponse.bininfo_current_papersize_width[i];
        }
        return unknownWidth;
    }

    /**
     * Obtains the printer status from the printer specified by the stored IP address.
     * @return The returned StatusResponsePrint has copy of CLSSStatusResponsePrint
     */
    @WorkerThread
    public CLSSStatusResponsePrint getStatusResponsePrint() {

        LfpStatusMonitor statusMonitor = new LfpStatusMonitor(this.getIpAddress(), this.getProtocolGettingStatus());
        statusMonitor.getStatus();

        return statusMonitor.getStatusPrintResponse();
    }

    /**
     * Set default resolution.
     * @param settings to set resolution
     */
    public void setResolution(@NonNull LfPrintSettings settings) {
        // Resolution is always 1, whatever the capability reports.
        settings.setResolution(1);
    }

    /**
     * Sets the roll paper width from the printer status when a roll input bin is selected.
     * @param setting LfSettings
     * @return {@code true} if Roll Paper Width set successfully or not needed.
     * {@code false} otherwise.
     */
    public boolean setRollPaperWidthIfNeed(@NonNull LfPrintSettings setting) {
        long rollPaperWidth;
        // Only bins 39 and 40 need a roll width. Any other bin returns true without changing the
        // setting.
        if(setting.getInputBin() == 39
                || setting.getInputBin() == 40) {
            int i = 0;
            for (i = 0; i < getCapPrint().inputbininfo.length; i++) {
                if (getCapPrint().inputbininfo[i].getInputbinid() == setting.getInputBin()) break;
            }
            if(i == getCapPrint().inputbininfo.length) {
                Mes.d("");
                return false;
            }
            // The status is looked up by the input bin number, not by the input bin id that the
            // setting holds. This triggers a network status request.
            rollPaperWidth = getPaperSizeWidth(getCapPrint().inputbininfo[i].getInputbin());
            if (rollPaperWidth <= 0) {
                return false;
            }
            setting.setRollPaperWidth(rollPaperWidth);
        }
        return true;
    }

    /**
     * Returns available print size ID list.<br>
     *
     * @return The available print size list
     */
    @Nullable
    @Override
    public List<Integer> getAvailablePrintSizeSettings() {
        CLSSCapabilityResponsePrint responsePrint = getCapPrint();
        return convertToList(responsePrint != null ? responsePrint.availableSizeSettings : null);
    }

    /**
     * convert array into List.
     * if input set is null or empty return null
     * @param ids  set to convert In array type
     * @return List objct if it succeed at converting, otherwise null.
     */
    private List<Integer> convertToList(@Nullable int[] ids) {
        // Empty input gives null, not an empty list, so callers must check for null.
        if (ids == null || ids.length == 0) return null;
        List<Integer> idList = new ArrayList<Integer>();
        for(int id : ids) {
            idList.add(id);
        }
        return idList;
    }

    /**
     * Set protocol type for communication specified in LfProtocolType
     * @see LfProtocolType#getProtocolPrinting(String)
     */
    private void setProtocols() {
        setProtocolPrinting(LfProtocolType.getProtocolPrinting(getDeviceId()));
    }

    /**
     * Returns the detailed printer status.
     * Must not be called on the main thread.
     * @return detailed printer status
     */
    @Nullable
    @Override
    public PrinterStatus getStatus() {
        // Status is fetched over the network, so main-thread calls are rejected with
        // IllegalStateException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }

        LfpStatusMonitor statusMonitor =
                new LfpStatusMonitor(this.getIpAddress(), this.getProtocolGettingStatus());

        return statusMonitor.getStatus();
    }

    public LfSettingList getAvailablePrintSettings(Context context, int settingType, boolean isImg){
        // 65535 selects the current stored setting; the second extra size entry is not offered.
        return getAvailablePrintSettings(context, settingType, isImg, 65535, false);
    }

    public boolean hasCapabilityCopies(){
        return mCapPrint.setJobCapabilityInfo.jobcopies[0] != 0xffff;
    }

    public boolean hasHdd(){
        return mCapDevice.flg_hdd;
    }

    /**
     * Get available print settings lf setting list.
     * @param context instance of Context
     *
     * @param settingType Setting type which you want to get
     * @param isImg Set true if this function is executed in case of picture file.<br> Set false if document.
     * @param selectedClssId id to select, or 65535 to select the current setting
     * @param extObAgreementFlag set true to offer the second extra size entry for documents
     *
     * @return instance of LfSettingList that has information about setting.
     * In case it failed to get LfSettingList, return null.
     */
    public LfSettingList getAvailablePrintSettings(Context context, int settingType, boolean isImg, int selectedClssId, boolean extObAgreementFlag){
        if(getCapPrint() == null) return null;

        LfSettingList settingList = new LfSettingList(settingType);

        ArrayList<Integer> ids = getSettingList(settingType, isImg);
        if(ids == null) return null;

        if(settingType == CoreSpec.TYPE_SIZE) {
            // ROLL_FIT_EXPAND always goes first in a size list, and ACTUAL_SIZE goes second only
            // for documents with the flag set. The list_pscale resource is expected to hold strings
            // for these in the same leading positions.
            ids.add(0, LfSettingUtil.ROLL_FIT_EXPAND);

            if(!isImg && extObAgreementFlag) {
                ids.add(1, LfSettingUtil.ACTUAL_SIZE);
            }
        }

        LfPrintSettings lfSetting;
        if(isImg) lfSetting = getImgPrintSettings();
        else lfSetting = getDocPrintSettings();

        try{
            switch(settingType) {
                case CoreSpec.TYPE_SIZE:
                    // size
                    if(selectedClssId == 65535) {
                        selectedClssId = lfSetting.getSize();
                    }
                    break;
                case CoreSpec.TYPE_INPUT_BIN:
                    // input bin
                    if(selectedClssId == 65535) {
                        selectedClssId = lfSetting.getInputBin();
                    } else {
                        // An explicit selectedClssId is not used as the selection for input bins;
                        // it is recomputed from the stored size and bin. The helper also narrows
                        // ids in place, so only bins usable with the stored size get UI strings
                        // below.
                        selectedClssId = getDefaultInputBinSettingLf(lfSetting.getSize(), lfSetting.getInputBin(),ids);
                    }
                    break;
                case CoreSpec.TYPE_BORDER:
                    // border
                    if(selectedClssId == 65535) {
                        selectedClssId = lfSetting.getBorder();
                    } else {
                        // As with input bins, the explicit id is replaced by the stored border,
                        // adjusted for the stored bin. If that bin has no borderless margin, ids
                        // is cut down to bordered only.
                        selectedClssId = getDefaultBorderSettingLf(lfSetting.getInputBin(), lfSetting.getBorder(),ids);
                    }
                    break;
                case CoreSpec.TYPE_COLOR:
                    // color
                    if(selectedClssId == 65535) {
                        selectedClssId = lfSetting.getColor();
                    }
                    break;
                default:
                    selectedClssId = -1;
            }
        }catch(Exception e){
            Mes.e(e.toString());
            return null;
        }

        ArrayList<String> uiSettings = new ArrayList<>();
        String[] uiSettingsOrg = null;
        switch(settingType) {
            case CoreSpec.TYPE_SIZE:
                uiSettingsOrg = LfSettingUtil.getStringList(context, "list_pscale");
                break;
            case CoreSpec.TYPE_INPUT_BIN:
                uiSettingsOrg = LfSettingUtil.getStringList(context, "list_pinputbin");
                break;
            case CoreSpec.TYPE_BORDER:
                uiSettingsOrg = LfSettingUtil.getStringList(context, "list_pborder");
                break;
            case CoreSpec.TYPE_COLOR:
                uiSettingsOrg = LfSettingUtil.getStringList(context, "list_pmono");
                break;
        }
        int i = 0, j = 0;

        boolean isSelected = false;
        String selectedSetting = null;
        if(settingType == CoreSpec.TYPE_SIZE) {
            selectedSetting = uiSettingsOrg[i];
            uiSettings.add(selectedSetting);
            j++;
            if(!isImg && extObAgreementFlag) {
                selectedSetting = uiSettingsOrg[i + 1];
                uiSettings.add(selectedSetting);
                j++;
            }
        }

        // Starting at j skips the one or two extra size ids inserted at the front, since their
        // strings were already taken directly from list_pscale.
        for(i = j; i < ids.size(); i++) {
            String uiStr = null;
            try {
                uiStr = LfSettingUtil.convertClssid2Uistring(context, settingType, ids.get(i), isImg);
            }catch(Exception e){
                Mes.e("");
                continue;
            }
            if(uiStr != null) {
                uiSettings.add(uiStr);

                if(ids.get(i) == selectedClssId) {
                    isSelected = true;
                    // selectedId is an index into uiStrings, not into ids. Ids whose conversion
                    // throws or yields null are skipped, so the two lists can drift apart; j
                    // counts only the strings actually added.
                    settingList.selectedId = j;
                }
                j++;
            }
        }

        settingList.uiStrings = uiSettings;


        if(settingType == CoreSpec.TYPE_SIZE) {
            // The extra size ids are never matched in the loop, because it starts past them. Their
            // selection is fixed here to their fixed positions 0 and 1.
            if(selectedClssId == LfSettingUtil.ROLL_FIT_EXPAND) {
                settingList.selectedId = 0;
                isSelected = true;
            }else if(selectedClssId == LfSettingUtil.ACTUAL_SIZE) {
                settingList.selectedId = 1;
                isSelected = true;
            }
        }

        // error handling
        if(settingList.uiStrings.size() == 0 ||  !isSelected){
            Mes.e("err : type = " + settingType + "list num = " + settingList.uiStrings.size());
            settingList = null;
        }
        return settingList;

    }

    /**
     * Gets setting list.
     * @param settingType Setting type which you want to get
     * @param isImg isImg or isPdf
     * @return return setting list, or null if it is empty or not available
     */
    private ArrayList<Integer> getSettingList(int settingType, boolean isImg){
        CLSSCapabilityResponsePrint printCap = getCapPrint();
        if(printCap == null) return null;

        ArrayList<Integer> ids = new ArrayList<>();
        switch(settingType) {
            case CoreSpec.TYPE_SIZE:
                for(int i = 0; i < printCap.sizeinfo.length; i++) {
                    ids.add(printCap.sizeinfo[i].papersizeID);
                }
                break;
            case CoreSpec.TYPE_INPUT_BIN:
                for(int i = 0; i < printCap.availableInputBinSettings.length; i++) {
                    ids.add(printCap.availableInputBinSettings[i]);
                }
                break;
            case CoreSpec.TYPE_BORDER:
                // Border always offers 1 and 2, whatever the capability reports.
                ids.add(1);
                ids.add(2);
                break;
            case CoreSpec.TYPE_COLOR:
                for(int i = 0; i < printCap.availableColorSettings.length; i++) {
                    ids.add(printCap.availableColorSettings[i]);
                }
                break;
            // Unknown setting types give null, so getAvailablePrintSettings returns null for them
            // before its own switch.
            default:
                ids = null;
                break;
        }

        // An empty list is returned as null. Each call returns a new list, which callers may
        // change freely.
        if(ids != null && ids.size() == 0) ids = null;

        return ids;
    }

    /**
     * Obtain index of CapPrint sizeinfo for a paper size
     * @param papersize_clss paper size clss
     * @return index in sizeinfo
     * @throws Exception the paper size is not in sizeinfo
     */
    private int getSizeID(int papersize_clss) throws Exception{
        int index = 0;
        for( index = 0; index < getCapPrint().sizeinfo.length; index++) {
            if(getCapPrint().sizeinfo[index].papersizeID == papersize_clss) break;
        }

        // Reaching the end means the size id is not in sizeinfo, so an exception is thrown.
        if(index == getCapPrint().sizeinfo.length) {								/* err setting */
            throw new Exception();
        }
        return index;
    }

    /**
     * Return number of copies
     * @return number of copies
     */
    @Override
    public int getImgPrintCopies() {
        return getImgPrintSettings().getCopies();
    }

    /**
     * Return paper size
     * @return paper size
     */
    @Override
    public int getImgPrintPaperSize() {
        return getImgPrintSettings().getSize();
    }

    /**
     * Return border
     * @return border
     */
    @Override
    public int getImgPrintBorder() {
        return getImgPrintSettings().getBorder();
    }

    /**
     * Return color
     * @return color
     */
    @Override
    public int getImgPrintColor() {
        return getImgPrintSettings().getColor();
    }

    /**
     * Return quality
     * @return quality
     */
    @Override
    public int getImgPrintQuality() {
        return getImgPrintSettings().getQuality();
    }

    /**
     * Return input bin
     * @return input bin
     */
    @Override
    public int getImgPrintInputBin() {
        return getImgPrintSettings().getInputBin();
    }

    /**
     * Set number of copies.
     * @param copies Number of copies
     */
    @Override
    public void setImgPrintCopies(int copies) {
        getImgPrintSettings().setCopies(copies);
    }

    /**
     * Set paper size.
     * @param size paper size
     */
    @Override
    public void setImgPrintPaperSize(int size) {
        getImgPrintSettings().setSize(size);
    }

    /**
     * Set border.
     * @param border border
     */
    @Override
    public void setImgPrintBorder(int border) {
        getImgPrintSettings().setBorder(border);
    }

    /**
     * Set color.
     * @param color color
     */
    @Override
    public void setImgPrintColor(int color) {
        getImgPrintSettings().setColor(color);
    }

    /**
     * Set quality.
     * @param quality quality
     */
    @Override
    public void setImgPrintQuality(int quality) {
        getImgPrintSettings().setQuality(quality);
    }

    /**
     * Set input bin.
     * @param inputbin input bin
     */
    @Override
    public void setImgPrintInputBin(int inputbin) {
        getImgPrintSettings().setInputBin(inputbin);
    }

    /**
     * Return number of copies
     * @return number of copies
     */
    @Override
    public int getDocPrintCopies() {
        return getDocPrintSettings().getCopies();
    }

    /**
     * Return paper size
     * @return paper size
     */
    @Override
    public int getDocPrintPaperSize() {
        return getDocPrintSettings().getSize();
    }

    /**
     * Return border
     * @return border
     */
    @Override
    public int getDocPrintBorder() {
        return getDocPrintSettings().getBorder();
    }

    /**
     * Return color
     * @return color
     */
    @Override
    public int getDocPrintColor() {
        return getDocPrintSettings().getColor();
    }

    /**
     * Return quality
     * @return quality
     */
    @Override
    public int getDocPrintQuality() {
        return getDocPrintSettings().getQuality();
    }

    /**
     * Return input bin
     * @return input bin
     */
    @Override
    public int getDocPrintInputBin() {
        return getDocPrintSettings().getInputBin();
    }

    /**
     * Set number of copies.
     * @param copies Number of copies
     */
    @Override
    public void setDocPrintCopies(int copies) {
        getDocPrintSettings().setCopies(copies);
    }

    /**
     * Set paper size.
     * @param size paper size
     */
    @Override
    public void setDocPrintPaperSize(int size) {
        getDocPrintSettings().setSize(size);
    }

    /**
     * Set border.
     * @param border border
     */
    @Override
    public void setDocPrintBorder(int border) {
        getDocPrintSettings().setBorder(border);
    }

    /**
     * Set color.
     * @param color color
     */
    @Override
    public void setDocPrintColor(int color) {
        getDocPrintSettings().setColor(color);
    }

    /**
     * Set quality.
     * @param quality quality
     */
    @Override
    public void setDocPrintQuality(int quality) {
        getDocPrintSettings().setQuality(quality);
    }

    /**
     * Set input bin.
     * @param inputbin input bin
     */
    @Override
    public void setDocPrintInputBin(int inputbin) {
        getDocPrintSettings().setInputBin(inputbin);
    }

    /**
     * Return cap input bin margin_border
     *
     * @param i_inputbin_index the i inputbin index
     * @return long [ ]
     */
    public long[] getCapInputBinMarginBorder(int i_inputbin_index){
        // The index is a position in inputbininfo, from 0 to getCapInputBinLength() - 1, not an
        // input bin id.
        return getCapPrint().inputbininfo[i_inputbin_index].getMargin_border();
    }

    /**
     * Return cap input bin margin_borderless
     *
     * @param i_inputbin_index the i inputbin index
     * @return int [ ]
     */
    public int[] getCapInputBinMarginBorderless(int i_inputbin_index){
        return getCapPrint().inputbininfo[i_inputbin_index].getMargin_borderless();
    }

    /**
     * Return cap input bin
     *
     * @param i_inputbin_index the i inputbin index
     * @return input bin
     */
    public int getCapInputBin(int i_inputbin_index){
        return getCapPrint().inputbininfo[i_inputbin_index].getInputbin();
    }

    /**
     * Return cap input bin id
     *
     * @param i_inputbin_index the i inputbin index
     * @return input bin id
     */
    public int getCapInputBinId(int i_inputbin_index){
        return  getCapPrint().inputbininfo[i_inputbin_index].getInputbinid();
    }

    /**
     * Return input bin length
     * @return input bin length
     */
    public int getCapInputBinLength() {return getCapPrint().inputbininfo.length;}

    /**
     * Return paper size custom width
     *
     * @param i_inputbin_index the i inputbin index
     * @return long [ ]
     */
    public long[] getCapPaperSizeCustomWidth(int i_inputbin_index){
        return getCapPrint().inputbininfo[i_inputbin_index].getPapersize_custom_width();
    }

    /**
     * Return cap caper size custom height recommented
     *
     * @param i_inputbin_index the i inputbin index
     * @return long [ ]
     */
    public long[] getCapPaperSizeCustomHeightRecommented(int i_inputbin_index){
        return getCapPrint().inputbininfo[i_inputbin_index].getPapersize_custom_height_recommended();
    }

    @Override
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        // Empty when the print capability was not parsed, as in IjCsPrinter.
        if (capPrint == null || capPrint.sizeinfo == null) {
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size view backed by the capability array. Writes through it
        // change the capability, and add or remove throws.
        return Arrays.asList(capPrint.sizeinfo);
    }

    /**
     * Apply trimming size boolean.
     * This method sets the image paper size, checks it against the available settings,
     * fixes conflicting input bin settings and saves the printer.
     * @param applicationContext Application Context
     * @param ijLfPrinter        the ij lf printer
     * @param papersize          same with CLSS Paper Size ID
     * @return if this method successfully updates settings, returns true; otherwise returns false.
     * @see IjLfPrinter#getAvailablePrintSettings(Context, int, boolean)
     */
    public static boolean applyTrimmingSize(Context applicationContext, IjLfPrinter ijLfPrinter, int papersize) {
        // Throws for a null argument or a negative size instead of returning false.
        if(applicationContext == null || ijLfPrinter == null || papersize < 0) {
            throw new IllegalArgumentException();
        }

        // The previous size is restored if the new one is rejected. The printer is saved only on
        // success.
        int backupPaperSize = ijLfPrinter.getImgPrintPaperSize();

        // Set controlling Paper size
        ijLfPrinter.setImgPrintPaperSize(papersize);

        // check the paper size against the available size settings
        LfSettingList imgSettingSize = ijLfPrinter.getAvailablePrintSettings(applicationContext, CoreSpec.TYPE_SIZE, true);
        if(imgSettingSize == null) {
            // restore the paper size settings
            ijLfPrinter.setImgPrintPaperSize(backupPaperSize);
            return false;
        }

        ijLfPrinter.fixInputbinConflictedSettings();

        PrinterManager printerManager = new PrinterManager(applicationContext);
        printerManager.savePrinter(ijLfPrinter);
        return true;
    }

    /**
     * Change inputBin settings to match the current paper size.
     * Postcondition - inputbin sections for img and doc printsettings are updated
     */
    public void fixInputbinConflictedSettings() {
        int imgSize = getImgPrintPaperSize();											/* get inputbin in image settings */
        int imgBin = getImgPrintInputBin();
        // A bin of 65535 is left as it is. If the helper throws, the bin is kept. Each call builds
        // a new id list that is discarded afterwards.
        if(imgBin != 65535) {
            try {
                setImgPrintInputBin(getDefaultInputBinSettingLf(imgSize, imgBin, getSettingList(CoreSpec.TYPE_INPUT_BIN, true)));
            }catch(Exception e) {
                Mes.e("");
            }
        }

        int docSize = getDocPrintPaperSize();											/* get inputbin in doc settings */
        int docBin = getDocPrintInputBin();
        if(docBin != 65535) {
            try {
                setDocPrintInputBin(getDefaultInputBinSettingLf(docSize, docBin, getSettingList(CoreSpec.TYPE_INPUT_BIN, false)));
            }catch(Exception e) {
                Mes.e("");
            }
        }
    }

    /**
     * Adjust inputBin selectable based on paper size.
     * If the set inputBin is not available for the paper size, ROLL_01 is used.
     * @param paperSize  clss paper size id set
     * @param inputBinId set inputBinId
     * @param idList     generated list of usable inputBin
     * @return bin number which passed papersize checking
     * @throws Exception the exception
     */
    private int getDefaultInputBinSettingLf(int paperSize, int inputBinId, ArrayList<Integer> idList) throws Exception{
        if(idList == null) {
            throw new Exception("input idList is null");
        }

        // For ACTUAL_SIZE the bin is kept as given and idList is left untouched.
        if(paperSize == LfSettingUtil.ACTUAL_SIZE) {
            return inputBinId;
        }

        if(paperSize == LfSettingUtil.ROLL_FIT_EXPAND) {
            // only the roll input bins are allowed
            if(inputBinId != 39 && inputBinId != 40) {
                inputBinId = 39;
                Mes.d("InputbinId change ROLL_01");
            }

            // Integer.valueOf makes this call remove(Object), which drops the value 37 from the
            // list; a plain int would call remove(int) and delete whatever sits at index 37.
            idList.remove(Integer.valueOf(37));
        } else {
            /* normal mode */
            int sizeID = getSizeID(paperSize);

            int[] availableInputBin = getCapPrint().sizeinfo[sizeID].getAvailableinputbin();
            CLSSInputbinInfo[] inputbininfos = getCapPrint().inputbininfo;

            int bin = CLSSUtility.CLSSConvertInputbinId2Inputbin(inputbininfos, inputBinId);
            // 65535 from the conversion means inputBinId is not in inputbininfo.
            if(bin == 65535){
                throw new Exception("setting bin is not available");
            }

            boolean binAvailable = false;
            for(int i : availableInputBin) {
                if(i == bin) {
                    binAvailable = true;
                    break;
                }
            }
            // A bin that the size does not allow falls back to 39. The fallback is not checked
            // against the list rebuilt below.
            if(!binAvailable) {
                inputBinId = 39;
            }

            //Make into selectable inputBin list
            idList.clear();
            for(int i : availableInputBin) {
                if(i == 65535) break;
                int id = CLSSUtility.CLSSConvertInputbin2InputbinId(inputbininfos, i);
                if(id == 65535) break;
                idList.add(Integer.valueOf(id));
            }
        }

        Mes.d("idList inputbin : " + idList);
        return inputBinId;
    }

    /**
     * Adjust border selectable based on input bin.
     * If the input bin does not support borderless printing, bordered is used.
     * @param inputBinId set inputBinId
     * @param borderType set border type setting
     * @param idList     generated list of usable border type
     * @return borderType(border, borderless)
     * @throws Exception when request border type cannot be applied
     */
    private int getDefaultBorderSettingLf(int inputBinId, int borderType, @NonNull ArrayList<Integer> idList) throws Exception{
        if(idList == null) {
            throw new Exception("input idList is null");
        }

        CLSSInputbinInfo[] inputbininfos = getCapPrint().inputbininfo;
        int index = CLSSUtility.CLSSSearchInputbinInfoIndexByInputbinId(inputbininfos, inputBinId);
        // 65535 from the search means the bin id is not in inputbininfo.
        if(index == 65535) {
            throw new Exception("setting bin is not available");
        }

        // A zero first borderless margin means the bin cannot print borderless. Border is forced
        // to 1, and 1 is the only choice left in idList.
        if(inputbininfos[index].getMargin_borderless()[0] == 0) {
            borderType = 1;
            idList.clear();
            idList.add(0, 1);
            Mes.d("Borderless turn OFF");
        }

        return borderType;
    }

    /**
     * Update media list.
     * LFP does not implement this function
     *
     * @return always 0
     */
    @WorkerThread
    public int updateMediaList() {
        // LFP media list will never be update.
        return 0;
    }

    /**
     * Inner class for ArrayList which includes displayed name array
     * Holds the selectable settings shown in UI and the selected one.
     * In expected use, use getSelectedCLSSid to return selected setting
     */
    public static class LfSettingList {
        /**
         * The Setting type.
         */
        public int type;

        /**
         * The Strings.
         */
        public ArrayList<String> uiStrings;
        /**
         * The Selected id.
         */
        public int selectedId;

        /**
         * Instantiates a new Lf setting list.
         *
         * @param setting_type the setting type
         */
        public LfSettingList(int setting_type){
            type = setting_type;
            uiStrings = new ArrayList<>();
            // selectedId stays -1 until getAvailablePrintSettings finds a match.
            selectedId = -1;
        }

        /**
         * Get selected UI string string.
         * @return selected String
         */
        public String getSelectedUIString(){
            String uiString = null;
            try {
                // An out-of-range selectedId, including -1, gives the string "error" instead of an
                // exception.
                uiString = uiStrings.get(selectedId);
            }catch(Exception e)	{
                Mes.e(e.toString());
                uiString = "error";
            }
            return uiString;
        }

        /**
         * Get selected clss id clssid int.
         * Convert selecteted setting to match clssID
         * @param context instance of Context
         * @param isImg isImg or isPdf
         * @return selected clssId, return 65535 unless context exists
         */
        public int getSelectedCLSSid(Context context, boolean isImg){
            String uiString;
            int id = 65535;
            // 65535 is also returned when the conversion throws.
            if(context == null) return id;											/* err */

            // Unlike getSelectedUIString, this lookup is outside the try, so an out-of-range
            // selectedId throws here.
            uiString = uiStrings.get(selectedId);
            Mes.d(uiString);

            try {
                id = LfSettingUtil.convertUistring2Clssid(context, type, uiString , isImg);
            }catch(Exception e){
                Mes.e("");
            }
            Mes.d("id " + id);
            return id;
        }

        /**
         * Only use for comparing list in setting list function in UI
         * @param o set to compare
         * @return true if same. false if not
         */
        @Override
        public boolean equals(Object o) {
            if ( !(o instanceof LfSettingList)) {
                return false;
            }
            LfSettingList other = (LfSettingList) o;
            // Only selectedId and the strings are compared; type is ignored. A list with null
            // strings equals nothing, itself included.
            if(other.uiStrings == null || uiStrings == null) return false;
            if(other.selectedId != selectedId) return false;
            if(other.uiStrings.size() != uiStrings.size()) return false;
            for(int i = 0; i < uiStrings.size(); i++){
                if(!uiStrings.get(i).equals(other.uiStrings.get(i))) return false;
            }
            return true;
        }

        /**
         * Returns a hash code value for the object.
         */
        @Override
        public int hashCode() {
            // This XORs the same two fields that equals compares, so equal lists always hash
            // alike.
            return uiStrings != null ? uiStrings.hashCode() ^ selectedId : -1 ^ selectedId;
        }
    }
}
