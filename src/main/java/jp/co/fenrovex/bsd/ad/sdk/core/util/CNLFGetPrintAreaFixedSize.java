package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;

/**
 * class for CNLF print area of a fixed paper size.
 */
public class CNLFGetPrintAreaFixedSize {

    /** 1/100 mm per inch. */
    private static final long HUNDREDTH_MM_PER_INCH = 2540;

    /**
     * @return {width, height} of a CLSS paper size in 1/100 mm, portrait, or null when unknown
     */
    private static long[] getPaperSize(int paperSize) {
        switch (paperSize) {
            case 4:
                // A4
                return new long[] {21000, 29700};
            case 23:
                // A2
                return new long[] {42000, 59400};
            default:
                return null;
        }
    }

    /**
     * Calculates the print area of a fixed paper size in pixels: the paper less its margins, at
     * the given resolution (e.g. A4 with 3 mm margins at 600 dpi gives 4818 x 6874). As with the
     * other CNLF calls, a size it cannot lay out (no known dimensions, or a resolution below 1) is
     * only logged; the print area is then 0 x 0.
     *
     * @param input  paper size, margins and dpi
     * @param output the print area in pixels
     * @throws CLSS_Exception when input or output is missing
     */
    public static void cnlfGetPrintAreaFixedSize(CNLFFixedSizePrintInformation input, CNLFPrintareaSize output)
            throws CLSS_Exception {
        if (input == null || output == null) {
            throw new CLSS_Exception("no print information");
        }
        long[] paper = getPaperSize(input.paperSize);
        if (paper == null || input.dpi <= 0) {
            Mes.e("paper size " + input.paperSize + ", dpi " + input.dpi);
            output.printAreaPixelWidth = 0;
            output.printAreaPixelHeight = 0;
            return;
        }
        long width = paper[0];
        long height = paper[1];
        if (input.margin != null) {
            width -= input.margin.leftMargin + input.margin.rightMargin;
            height -= input.margin.topMargin + input.margin.bottomMargin;
        }
        output.printAreaPixelWidth = width * input.dpi / HUNDREDTH_MM_PER_INCH;
        output.printAreaPixelHeight = height * input.dpi / HUNDREDTH_MM_PER_INCH;
    }
}
