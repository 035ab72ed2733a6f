package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * CNLF layout input. Lengths are in 1/100 mm, the image in pixels.
 */
public class CNLFPrintsettings {

    /** Image size in pixels. */
    public long imagePixelWidth;
    public long imagePixelHeight;

    /** Border setting: 1 with border, 2 borderless. */
    public int borderless;

    /** CNLF_Define.CNLF_INPUTBIN_TYPE_*. */
    public int inputbinType;

    /** CNLF_Define.CNLF_PAPERSIZE_TYPE_*. */
    public int paperSizeType;

    /** CLSS paper size id, for CNLF_PAPERSIZE_TYPE_FIXED. */
    public int paperSize;

    /** Image rotation setting (1 rotate 90 degrees, 2 none). */
    public int rotateManual;

    /** Lets the layout turn the image when that fits the paper better. */
    public boolean autoRotateSet;

    /** Width of the loaded roll, for CNLF_PAPERSIZE_TYPE_ROLLFIT. */
    public long rollPaperWidth;

    /** Image resolution; 0 means 300. */
    public long dpi;

    /** Margin on each side; 0 means the default margin. */
    public long maxMargin;
}
