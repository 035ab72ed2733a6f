package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * CNLF layout result. Lengths are in 1/100 mm.
 */
public class CNLFLayoutInformation {

    /** CLSS paper size id (81 for a custom size). */
    public int paperSize;

    /** 1 the image is fitted to the print area, 2 printed at its actual size. */
    public int fitpage;

    /** 1 turned by the rotation setting, 2 not turned, 3 turned by the layout. */
    public int rotate;

    /** 1 roll fit, 2 not. */
    public int rollfit;

    /** 1 portrait, 2 landscape. */
    public int paperOrient;

    public long customPaperWidth;
    public long customPaperHeight;

    public int printAreaLeft;
    public int printAreaTop;
    public long printAreaWidth;
    public long printAreaHeight;
}
