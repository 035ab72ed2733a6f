package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One input bin of a print capability: its id (setting value), bin number, margins and custom size ranges.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSInputbinInfo {
    @SaveDevice(key = "inputbinid")
    public int inputbinid;
    @SaveDevice(key = "inputbin")
    public int inputbin;
    @SaveDevice(key = "margin_border")
    public long[] margin_border;
    @SaveDevice(key = "margin_borderless")
    public int[] margin_borderless;
    @SaveDevice(key = "papersize_custom_width")
    public long[] papersize_custom_width;
    @SaveDevice(key = "papersize_custom_height_recommended")
    public long[] papersize_custom_height_recommended;

    public CLSSInputbinInfo() {
    }

    public int getInputbinid() {
        return inputbinid;
    }

    public int getInputbin() {
        return inputbin;
    }

    public long[] getMargin_border() {
        return margin_border;
    }

    public int[] getMargin_borderless() {
        return margin_borderless;
    }

    public long[] getPapersize_custom_width() {
        return papersize_custom_width;
    }

    public long[] getPapersize_custom_height_recommended() {
        return papersize_custom_height_recommended;
    }
}
