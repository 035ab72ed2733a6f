package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One media type of a print capability.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSMediaInfo {
    @SaveDevice(key = "mediatypeID")
    public int mediatypeID;

    public CLSSMediaInfo() {
    }
}
