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
     * the given resolution (e.g. A4 with 3 mm margins at 600 dpi gives 4818 x 6874).
     *
     * @param input  paper size, margins and dpi
     * @param output the print area in pixels
     * @throws CLSS_Exception for a paper size without known dimensions or a resolution below 1
     */
    public static void cnlfGetPrintAreaFixedSize(CNLFFixedSizePrintInformation input, CNLFPrintareaSize output)
            throws CLSS_Exception {
        if (input.paperSize == 61438 || input.paperSize == 61439) {
            // roll fit and actual size have no fixed paper, so no fixed print area either
            output.printAreaPixelWidth = 0;
            output.printAreaPixelHeight = 0;
            return;
        }
        long[] paper = getPaperSize(input.paperSize);
        if (paper == null) {
            throw new CLSS_Exception("unknown paper size " + input.paperSize);
        }
        if (input.dpi <= 0) {
            throw new CLSS_Exception("invalid dpi " + input.dpi);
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
