/*
 * Holds what a printer offers for printing: arrays of setting values, a few single values, and
 * tables of paper sizes, media and input bins. The parsing constructor goes parse, then the
 * response body, then the section for the caps type, then fill. Any CLSS_Exception from these
 * steps reaches the caller, so no object is made from a bad reply. The no-arg constructor leaves
 * every field null, 0 or false. hasHostApplication reads its own XML argument instead of the
 * host_application field.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobCapabilityInfo;

/**
 * Print capability reply: the values of its section for one caps type (1 CS, 2 LF; see
 * {@link CLSSXml}). The available...Settings arrays hold the setting values the printer offers.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSCapabilityResponsePrint {
    @SaveDevice(key = "availableSizeSettings")
    public int[] availableSizeSettings;
    @SaveDevice(key = "availableMediaSettings")
    public int[] availableMediaSettings;
    @SaveDevice(key = "availableColorSettings")
    public int[] availableColorSettings;
    @SaveDevice(key = "availableBorderSettings")
    public int[] availableBorderSettings;
    @SaveDevice(key = "availableDuplexSettings")
    public int[] availableDuplexSettings;
    @SaveDevice(key = "availableQualitySettings")
    public int[] availableQualitySettings;
    @SaveDevice(key = "availableInputBinSettings")
    public int[] availableInputBinSettings;
    @SaveDevice(key = "availablePaperGapSettings")
    public int[] availablePaperGapSettings;
    @SaveDevice(key = "availableLoadMediaTypeSettings")
    public int[] availableLoadMediaTypeSettings;
    @SaveDevice(key = "availableMultiTrayTypeSettings")
    public int[] availableMultiTrayTypeSettings;
    @SaveDevice(key = "availableMultiTrayPosSettings")
    public int[] availableMultiTrayPosSettings;
    @SaveDevice(key = "availableQualityDetailSettings")
    public int[] availableQualityDetailSettings;
    @SaveDevice(key = "availableCustomPapertypeSettings")
    public int[] availableCustomPapertypeSettings;
    @SaveDevice(key = "availablePrintPurposeSettings")
    public int[] availablePrintPurposeSettings;
    @SaveDevice(key = "availablePrintColorModeIntentSettings")
    public int[] availablePrintColorModeIntentSettings;
    @SaveDevice(key = "availablePaperOrientSettings")
    public int[] availablePaperOrientSettings;
    @SaveDevice(key = "availableRollfitSettings")
    public int[] availableRollfitSettings;
    @SaveDevice(key = "availablePaperSaveSettings")
    public int[] availablePaperSaveSettings;
    @SaveDevice(key = "availableGrayscaleThroughModeSettings")
    public int[] availableGrayscaleThroughModeSettings;
    @SaveDevice(key = "availableRotateSettings")
    public int[] availableRotateSettings;
    @SaveDevice(key = "availableFitPageSettings")
    public int[] availableFitPageSettings;
    @SaveDevice(key = "availableRenderingResolutionSettings")
    public int[] availableRenderingResolutionSettings;
    @SaveDevice(key = "availablePhotoImagecorrectionSettings")
    public int[] availablePhotoImagecorrectionSettings;
    @SaveDevice(key = "availablePhotoSharpnessSettings")
    public int[] availablePhotoSharpnessSettings;
    @SaveDevice(key = "availablePrintscalingSettings")
    public int[] availablePrintscalingSettings;
    @SaveDevice(key = "availableBorderlessextensionSettings")
    public int[] availableBorderlessextensionSettings;
    /**
     * An array like the available...Settings fields, but with its own key that is not prefixed by
     * "available".
     */
    @SaveDevice(key = "marginWideRecommendPapertype")
    public int[] marginWideRecommendPapertype;
    /**
     * A single int, unlike host_application below, which is an array.
     */
    @SaveDevice(key = "host_environment")
    public int host_environment;
    @SaveDevice(key = "host_application")
    public int[] host_application;
    @SaveDevice(key = "isDiscLabelPrint")
    public boolean isDiscLabelPrint;
    @SaveDevice(key = "support_datetime")
    public int support_datetime;
    @SaveDevice(key = "nextpage")
    public int nextpage;
    @SaveDevice(key = "device_side_guide")
    public int device_side_guide;
    @SaveDevice(key = "dvd_print_preparation")
    public int dvd_print_preparation;
    @SaveDevice(key = "media_detection")
    public boolean media_detection;
    /**
     * Structured tables stored with the printer like the plain settings: one entry per paper size,
     * media type and input bin.
     */
    @SaveDevice(key = "sizeinfo")
    public CLSSPaperSizeInfo[] sizeinfo;
    @SaveDevice(key = "mediainfo")
    public CLSSMediaInfo[] mediainfo;
    @SaveDevice(key = "inputbininfo")
    public CLSSInputbinInfo[] inputbininfo;
    /**
     * A single struct rather than an array.
     */
    @SaveDevice(key = "setJobCapabilityInfo")
    public CLSSSetJobCapabilityInfo setJobCapabilityInfo;

    /**
     * @param capsType 1 CS, 2 LF; a reply without that section is rejected
     */
    public CLSSCapabilityResponsePrint(String xml, int capsType) throws CLSS_Exception {
        // The section step fails the whole constructor when the reply has no block for capsType,
        // so the caller must be ready for CLSS_Exception.
        CLSSXml.fill(CLSSXml.section(CLSSXml.body(CLSSXml.parse(xml), "response"), capsType), this);
    }

    /**
     * Fields stay at their Java defaults, so the arrays and tables are null until they are
     * assigned.
     */
    public CLSSCapabilityResponsePrint() {
    }

    /**
     * Whether the capability XML lists that host application.
     */
    public boolean hasHostApplication(int appType, String xml) {
        try {
            // Searches from the response body, not from the caps-type section the constructor
            // reads. A reply with no host_application node gives false.
            CLSSXml.Node list = CLSSXml.body(CLSSXml.parse(xml), "response").find("host_application");
            if (list == null) {
                return false;
            }
            for (CLSSXml.Node item : list.children) {
                // Each child's trimmed text is compared with the decimal form of appType. For
                // example, appType 3 matches a child whose text is " 3 ".
                if (item.text.trim().equals(String.valueOf(appType))) {
                    return true;
                }
            }
        } catch (CLSS_Exception e) {
            // An unreadable XML string counts as not listing the application; the exception does
            // not reach the caller.
            return false;
        }
        return false;
    }
}
