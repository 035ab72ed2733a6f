package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Input of the fixed-size print area: a CLSS paper size, its margins and the resolution.
 */
public class CNLFFixedSizePrintInformation {

    public int paperSize;

    public CNLFMargin margin;

    public long dpi;

    public void set(int paperSize, CNLFMargin margin, long dpi) {
        this.paperSize = paperSize;
        this.margin = margin;
        this.dpi = dpi;
    }
}
