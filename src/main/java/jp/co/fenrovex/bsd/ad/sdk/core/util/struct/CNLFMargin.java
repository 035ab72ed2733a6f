package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Margins in 1/100 mm (negative for borderless printing beyond the paper edge).
 */
public class CNLFMargin {

    public long topMargin;
    public long bottomMargin;
    public long leftMargin;
    public long rightMargin;

    public void set(long top, long bottom, long left, long right) {
        topMargin = top;
        bottomMargin = bottom;
        leftMargin = left;
        rightMargin = right;
    }
}
