package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One ink of a status reply.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSInkInfo {
    @SaveDevice(key = "model")
    public String model;
    @SaveDevice(key = "color")
    public String color;
    @SaveDevice(key = "inkstatus")
    public int inkstatus;
    @SaveDevice(key = "level")
    public int level;
    @SaveDevice(key = "order")
    public int order;

    public CLSSInkInfo() {
    }
}
