package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * What SetJobConfiguration accepts: jobcopies[0] is the highest copy count, 0xffff = not supported.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSSetJobCapabilityInfo {
    @SaveDevice(key = "jobcopies")
    public int[] jobcopies;

    public CLSSSetJobCapabilityInfo() {
    }
}
