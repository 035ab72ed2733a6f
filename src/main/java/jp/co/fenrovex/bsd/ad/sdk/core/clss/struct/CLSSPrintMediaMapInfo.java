package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One entry of the media map of a print capability: a media type and the paper sizes it comes in.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSPrintMediaMapInfo {
    @SaveDevice(key = "mediatypeID")
    public int mediatypeID;
    @SaveDevice(key = "papersizeID")
    public int[] papersizeID;

    public CLSSPrintMediaMapInfo() {
    }

    /** Resets every field to "not given". */
    public void init() {
        mediatypeID = 0;
        papersizeID = null;
    }
}
