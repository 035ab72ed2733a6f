package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * CNLF (large-format layout) constants.
 */
public class CNLF_Define {

    /** Input bin kinds (CNLFPrintsettings.inputbinType). */
    public static final int CNLF_INPUTBIN_TYPE_NONE = 0;
    public static final int CNLF_INPUTBIN_TYPE_CUT = 1;
    public static final int CNLF_INPUTBIN_TYPE_ROLL = 2;

    /** How the paper size is chosen (CNLFPrintsettings.paperSizeType). */
    public static final int CNLF_PAPERSIZE_TYPE_FIXED = 0;
    public static final int CNLF_PAPERSIZE_TYPE_ROLLFIT = 1;
    public static final int CNLF_PAPERSIZE_TYPE_ACTUAL = 2;
}
