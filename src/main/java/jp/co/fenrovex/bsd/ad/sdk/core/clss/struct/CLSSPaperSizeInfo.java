package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One paper size of a print capability: printable areas and margins (top, left, bottom, right) per layout, and the input bins that take it.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSPaperSizeInfo {
    @SaveDevice(key = "papersizeID")
    public int papersizeID;
    @SaveDevice(key = "borderprintWidth")
    public int borderprintWidth;
    @SaveDevice(key = "borderprintLength")
    public int borderprintLength;
    @SaveDevice(key = "borderlessprintWidth")
    public int borderlessprintWidth;
    @SaveDevice(key = "borderlessprintLength")
    public int borderlessprintLength;
    @SaveDevice(key = "duplexprintWidth")
    public int duplexprintWidth;
    @SaveDevice(key = "duplexprintLength")
    public int duplexprintLength;
    @SaveDevice(key = "marginBorder")
    public int[] marginBorder;
    @SaveDevice(key = "marginBorderless")
    public int[] marginBorderless;
    @SaveDevice(key = "marginDuplex")
    public int[] marginDuplex;
    @SaveDevice(key = "availableinputbin")
    public int[] availableinputbin;

    public CLSSPaperSizeInfo() {
    }

    public int[] getAvailableinputbin() {
        return availableinputbin;
    }
}
