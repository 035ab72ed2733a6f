package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Print area in pixels.
 */
public class CNLFPrintareaSize {

    public long printAreaPixelWidth;
    public long printAreaPixelHeight;
}
