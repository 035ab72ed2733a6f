package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;

/**
 * A CS printer: IjPrinter with photo (img) and document (doc) print settings, read from the
 * CS section (caps type 1) of its capability and configuration.
 */
public class IjCsPrinter extends IjPrinter {

    private static final String PREF_IMG_PRINT_SETTINGS = "img_";
    private static final String PREF_DOC_PRINT_SETTINGS = "doc_";

    /** Caps type of the CS section of the print capability and configuration. */
    private static final int CAPS_TYPE_CS = 1;

    /** Setting value meaning "not specified". */
    private static final int NOT_SPECIFIED = 65535;

    /**
     * Print setting types (as in getAvailablePrintSettings) of the settings in the order of
     * {@link #values(CsPrintSettings)}.
     */
    private static final int[] SETTING_TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 15, 29, 30, 31, 32};

    @SaveFunction(key = PREF_IMG_PRINT_SETTINGS)
    private CsPrintSettings mImgPrintSettings = new CsPrintSettings();

    @SaveFunction(key = PREF_DOC_PRINT_SETTINGS)
    private CsPrintSettings mDocPrintSettings = new CsPrintSettings();

    public IjCsPrinter() {
        setIjDeviceCategory(IJ_DEVICE_CATEGORY_CS);
    }

    @Override
    public void load(SharedPreferences sharedPreferences) {
        super.load(sharedPreferences);
        PrinterPreferencesUtil.load(sharedPreferences, this);
    }

    public CsPrintSettings getImgPrintSettings() {
        return mImgPrintSettings;
    }

    public CsPrintSettings getDocPrintSettings() {
        return mDocPrintSettings;
    }

    /**
     * Parses the stored capability and configuration XML again (CS section).
     *
     * @return 0, or -5 when the printer has no CS section or a part is missing
     */
    public int parseCapabilities() {
        setProtocols();

        mXmlCapEisParsed = false;
        mXmlConfDeviceParsed = false;
        mXmlCapDeviceParsed = false;
        mXmlConfPrintParsed = false;
        mXmlCapPrintParsed = false;

        parseXmlCapPrintIfNecessary(CAPS_TYPE_CS);
        parseXmlCapDeviceIfNecessary();
        parseXmlCapEisIfNecessary();
        parseXmlConfPrintIfNecessary(CAPS_TYPE_CS);
        parseXmlConfDeviceIfNecessary();

        if (mXmlCapPrintParsed && mXmlConfPrintParsed && mXmlCapDeviceParsed && mXmlConfDeviceParsed) {
            return 0;
        }
        Mes.e("CS not supported");
        return -5;
    }

    private void setProtocols() {
        if (getDeviceId() != null) {
            setProtocolPrinting(CsProtocolType.getProtocolPrinting(getDeviceId()));
            setProtocolScanning(CsProtocolType.getProtocolScanning(getDeviceId()));
        }
    }

    @Override
    public int applyDefaultDeviceSettings() {
        CLSSConfigurationResponseDevice conf = getConfDevice();
        if (conf != null) {
            setPliAgreement(conf.pli_agreement);
        }
        try {
            setPliSupport(CLSSUtility.hasPLI(getDeviceId()));
        } catch (CLSS_Exception e) {
            // pli support flag is left unchanged
        }
        return 0;
    }

    public int applyDefaultImgPrintSettings() {
        return applyDefaultPrintSettings(mImgPrintSettings);
    }

    public int applyDefaultDocPrintSettings() {
        return applyDefaultPrintSettings(mDocPrintSettings);
    }

    /**
     * Each setting takes the printer's configured value when the capability offers it, else
     * the first value offered, else 65535; copies become 1.
     *
     * @return 0, or -1 when capability or configuration is missing
     */
    private int applyDefaultPrintSettings(CsPrintSettings settings) {
        parseXmlCapPrintIfNecessary(CAPS_TYPE_CS);
        parseXmlConfPrintIfNecessary(CAPS_TYPE_CS);
        CLSSConfigurationResponsePrint conf = getConfPrint();
        if (conf == null || getCapPrint() == null) {
            return -1;
        }
        int[] configured = {conf.mediatype, conf.papersize, conf.duplexprint, conf.borderlessprint, conf.colormode,
                conf.printquality, conf.inputbin, conf.papergap, conf.loadmediatype, conf.multitraytype,
                conf.multitraypos, conf.printcolormodeintent, conf.photoimagecorrection, conf.photosharpness,
                conf.printscaling, conf.borderlessextension};
        int[] values = new int[SETTING_TYPES.length];
        for (int i = 0; i < SETTING_TYPES.length; i++) {
            List<Integer> available = getAvailablePrintSettings(SETTING_TYPES[i]);
            if (available == null) {
                values[i] = NOT_SPECIFIED;
            } else if (available.contains(configured[i])) {
                values[i] = configured[i];
            } else {
                values[i] = available.get(0);
            }
        }
        settings.setMedia(values[0]);
        settings.setSize(values[1]);
        settings.setDuplex(values[2]);
        settings.setBorder(values[3]);
        settings.setColor(values[4]);
        settings.setQuality(values[5]);
        settings.setInputBin(values[6]);
        settings.setPaperGap(values[7]);
        settings.setLoadMediaType(values[8]);
        settings.setMultiTrayType(values[9]);
        settings.setMultiTrayPos(values[10]);
        settings.setColorModeIntent(values[11]);
        settings.setImagecorrection(values[12]);
        settings.setSharpness(values[13]);
        settings.setPrintscaling(values[14]);
        settings.setBorderlessextension(values[15]);
        settings.setCopies(1);
        return 0;
    }

    private static int[] values(CsPrintSettings s) {
        return new int[]{s.getMedia(), s.getSize(), s.getDuplex(), s.getBorder(), s.getColor(), s.getQuality(),
                s.getInputBin(), s.getPaperGap(), s.getLoadMediaType(), s.getMultiTrayType(), s.getMultiTrayPos(),
                s.getPrintColorModeIntent(), s.getImagecorrection(), s.getSharpness(), s.getPrintscaling(),
                s.getBorderlessextension()};
    }

    /**
     * Whether the printer takes these settings: each value is one the capability offers or
     * 65535 (not specified), and at least one copy is asked for.
     */
    public boolean isPrintableSettings(CsPrintSettings settings) {
        if (settings == null || getCapPrint() == null || settings.getCopies() < 1) {
            return false;
        }
        int[] values = values(settings);
        for (int i = 0; i < SETTING_TYPES.length; i++) {
            if (values[i] == NOT_SPECIFIED) {
                continue;
            }
            List<Integer> available = getAvailablePrintSettings(SETTING_TYPES[i]);
            if (available == null || !available.contains(values[i])) {
                Mes.d("setting type " + SETTING_TYPES[i] + " cannot be " + values[i]);
                return false;
            }
        }
        return true;
    }

    /**
     * The paper sizes of the capability with their printable areas (empty when none).
     */
    @Override
    public List<CLSSPaperSizeInfo> getAvailablePrintSizeDetails() {
        CLSSCapabilityResponsePrint capPrint = getCapPrint();
        if (capPrint == null || capPrint.sizeinfo == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(capPrint.sizeinfo);
    }
}
