package jp.co.fenrovex.bsd.ad.sdk.core.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;

/**
 * Turns a printer's print capability (CLSS XML) into JSON: one array of setting values per
 * setting the printer offers, e.g. {"papersize":[4,5],"media":[0,1],...}.
 */
public class IvecToJson {

    /** JSON names of the CS settings and their fields in the capability. */
    private static final String[] CS_NAMES = {"media", "papersize", "duplex", "border", "color", "quality",
            "inputbin", "papergap", "loadmediatype", "multitraytype", "multitraypos", "colormodeintent",
            "imagecorrection", "sharpness", "printscaling", "borderlessextension"};

    /** JSON names of the LF settings. */
    private static final String[] LF_NAMES = {"media", "papersize", "border", "color", "quality", "inputbin",
            "printpurpose", "colormodeintent", "paperorient", "rollfit", "papersave", "grayscalethroughmode",
            "rotate", "fitpage", "resolution"};

    private IvecToJson() {
    }

    /**
     * @param printer printer whose capability has been fetched
     * @param devType 0 CS, 1 LF
     * @return the JSON text, or null when the printer has no print capability
     * @throws CLSS_Exception when the capability cannot be read for that device type
     */
    public static String getAvailableSettingsList(IjPrinter printer, int devType) throws CLSS_Exception {
        if (printer == null || printer.getXmlCapPrint() == null) {
            return null;
        }
        if (devType != 0 && devType != 1) {
            throw new CLSS_Exception("unknown device type " + devType);
        }
        CLSSCapabilityResponsePrint cap = new CLSSCapabilityResponsePrint(printer.getXmlCapPrint(), devType == 0 ? 1 : 2);
        String[] names = devType == 0 ? CS_NAMES : LF_NAMES;
        int[][] lists = devType == 0
                ? new int[][]{cap.availableMediaSettings, cap.availableSizeSettings, cap.availableDuplexSettings,
                        cap.availableBorderSettings, cap.availableColorSettings, cap.availableQualitySettings,
                        cap.availableInputBinSettings, cap.availablePaperGapSettings, cap.availableLoadMediaTypeSettings,
                        cap.availableMultiTrayTypeSettings, cap.availableMultiTrayPosSettings,
                        cap.availablePrintColorModeIntentSettings, cap.availablePhotoImagecorrectionSettings,
                        cap.availablePhotoSharpnessSettings, cap.availablePrintscalingSettings,
                        cap.availableBorderlessextensionSettings}
                : new int[][]{cap.availableMediaSettings, cap.availableSizeSettings, cap.availableBorderSettings,
                        cap.availableColorSettings, cap.availableQualitySettings, cap.availableInputBinSettings,
                        cap.availablePrintPurposeSettings, cap.availablePrintColorModeIntentSettings,
                        cap.availablePaperOrientSettings, cap.availableRollfitSettings, cap.availablePaperSaveSettings,
                        cap.availableGrayscaleThroughModeSettings, cap.availableRotateSettings,
                        cap.availableFitPageSettings, cap.availableRenderingResolutionSettings};
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < names.length; i++) {
                if (lists[i] == null || lists[i].length == 0) {
                    continue;
                }
                JSONArray values = new JSONArray();
                for (int v : lists[i]) {
                    values.put(v);
                }
                json.put(names[i], values);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new CLSS_Exception(e.toString());
        }
    }
}
