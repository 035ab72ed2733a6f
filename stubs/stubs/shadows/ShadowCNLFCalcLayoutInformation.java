/*
 * Stands in for the maker's native CNLF layout library, the native
 * WrapperCNLFCalcLayoutInformation of jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation,
 * which cannot be had. It computes the large-format layout in Java. Lengths are in 1/100 mm.
 *
 * - Resolution: CNLFPrintsettings.dpi, or 300 when 0. Margin on each side: maxMargin, or 3 mm
 *   when 0; negative (beyond the paper edge) when borderless is 2.
 * - Turning: rotateManual 1 turns the image by 90 degrees (rotate 1); otherwise, with
 *   autoRotateSet, a landscape image is turned onto the portrait paper or roll (rotate 3) for a
 *   fixed size or roll fit; else rotate 2. paperOrient is 2 for a landscape image, 1 otherwise.
 * - Fixed size: the paper of paperSize (dimensions from CNLFGetPrintAreaFixedSize); the print area
 *   is the paper less the margins; fitpage 1.
 * - Roll fit: the paper is the roll (rollPaperWidth) and as long as the image needs when its
 *   width fills the roll less the margins; size 81 (custom), fitpage 1, rollfit 1.
 * - Actual size: the image at its resolution plus the margins (the roll's width on a roll bin);
 *   size 81, fitpage 2.
 * An unknown paper size or a missing roll width throws, which CNLFCalcLayoutInformation reports as
 * CLSS_Exception; an image without pixels returns -1.
 */
package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFGetPrintAreaFixedSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFMargin;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;

@Implements(value = CNLFCalcLayoutInformation.class, isInAndroidSdk = false)
public class ShadowCNLFCalcLayoutInformation {

    static final long DEFAULT_DPI = 300;
    static final long DEFAULT_MARGIN = 300;
    static final long HUNDREDTH_MM_PER_INCH = 2540;
    static final int PAPER_SIZE_CUSTOM = 81;

    @Implementation
    protected static int WrapperCNLFCalcLayoutInformation(CNLFPrintsettings input, CNLFLayoutInformation output) {
        if (input.imagePixelWidth <= 0 || input.imagePixelHeight <= 0) {
            return -1;
        }
        long dpi = input.dpi > 0 ? input.dpi : DEFAULT_DPI;
        long margin = input.maxMargin > 0 ? input.maxMargin : DEFAULT_MARGIN;
        if (input.borderless == 2) {
            margin = -margin;
        }

        boolean landscape = input.imagePixelWidth > input.imagePixelHeight;
        int rotate = 2;
        if (input.rotateManual == 1) {
            rotate = 1;
        } else if (input.autoRotateSet && landscape
                && input.paperSizeType != CNLF_Define.CNLF_PAPERSIZE_TYPE_ACTUAL) {
            rotate = 3;
        }
        long imageWidth = rotate == 2 ? input.imagePixelWidth : input.imagePixelHeight;
        long imageHeight = rotate == 2 ? input.imagePixelHeight : input.imagePixelWidth;

        switch (input.paperSizeType) {
            case CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT:
                if (input.rollPaperWidth <= 0) {
                    throw new IllegalArgumentException("roll fit without a roll width");
                }
                output.paperSize = PAPER_SIZE_CUSTOM;
                output.customPaperWidth = input.rollPaperWidth;
                output.printAreaWidth = input.rollPaperWidth - 2 * margin;
                output.printAreaHeight = output.printAreaWidth * imageHeight / imageWidth;
                output.customPaperHeight = output.printAreaHeight + 2 * margin;
                output.fitpage = 1;
                output.rollfit = 1;
                break;
            case CNLF_Define.CNLF_PAPERSIZE_TYPE_ACTUAL:
                output.paperSize = PAPER_SIZE_CUSTOM;
                output.printAreaWidth = imageWidth * HUNDREDTH_MM_PER_INCH / dpi;
                output.printAreaHeight = imageHeight * HUNDREDTH_MM_PER_INCH / dpi;
                output.customPaperWidth = output.printAreaWidth + 2 * margin;
                if (input.inputbinType == CNLF_Define.CNLF_INPUTBIN_TYPE_ROLL && input.rollPaperWidth > 0) {
                    output.customPaperWidth = input.rollPaperWidth;
                }
                output.customPaperHeight = output.printAreaHeight + 2 * margin;
                output.fitpage = 2;
                output.rollfit = 2;
                break;
            default:
                long[] paper = paperSize(input.paperSize);
                output.paperSize = input.paperSize;
                output.customPaperWidth = paper[0];
                output.customPaperHeight = paper[1];
                output.printAreaWidth = paper[0] - 2 * margin;
                output.printAreaHeight = paper[1] - 2 * margin;
                output.fitpage = 1;
                output.rollfit = 2;
                break;
        }
        output.printAreaLeft = (int) margin;
        output.printAreaTop = (int) margin;
        output.rotate = rotate;
        output.paperOrient = landscape ? 2 : 1;
        return 0;
    }

    /** The paper's {width, height}: its print area without margins at one pixel per 1/100 mm. */
    private static long[] paperSize(int paperSize) {
        CNLFMargin noMargin = new CNLFMargin();
        CNLFFixedSizePrintInformation info = new CNLFFixedSizePrintInformation();
        info.set(paperSize, noMargin, HUNDREDTH_MM_PER_INCH);
        CNLFPrintareaSize size = new CNLFPrintareaSize();
        try {
            CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(info, size);
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        if (size.printAreaPixelWidth <= 0 || size.printAreaPixelHeight <= 0) {
            throw new IllegalArgumentException("unknown paper size " + paperSize);
        }
        return new long[] {size.printAreaPixelWidth, size.printAreaPixelHeight};
    }
}
