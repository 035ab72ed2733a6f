/*
 * Holds a device capability reply as public fields whose names equal the reply's element names, so
 * CLSSXml.fill can set them by reflection: booleans become true for text "1" or "true", and arrays
 * take one <item> per element. Each @SaveDevice key repeats its field name, but the two are
 * separate strings, so renaming a field changes the element it reads while the saved key stays the
 * same.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Values of a device capability reply.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSCapabilityDeviceInfo {
    @SaveDevice(key = "pdrID")
    public String pdrID;
    @SaveDevice(key = "hriID")
    public String hriID;
    @SaveDevice(key = "product_serialnumber")
    public String product_serialnumber;
    /**
     * Any text other than "1" or "true", including empty text, reads as false, so a flag sent as
     * "0" and a flag left at its default look the same.
     */
    @SaveDevice(key = "flg_bininfo_settable")
    public boolean flg_bininfo_settable;
    @SaveDevice(key = "flg_web_manual")
    public boolean flg_web_manual;
    @SaveDevice(key = "flg_remote_certificationguide")
    public boolean flg_remote_certificationguide;
    @SaveDevice(key = "flg_remote_ui")
    public boolean flg_remote_ui;
    @SaveDevice(key = "flg_network_settings")
    public boolean flg_network_settings;
    @SaveDevice(key = "flg_wireless_connect_button")
    public boolean flg_wireless_connect_button;
    @SaveDevice(key = "flg_showable_webview")
    public boolean flg_showable_webview;
    @SaveDevice(key = "flg_password_skip_wifi")
    public boolean flg_password_skip_wifi;
    @SaveDevice(key = "flg_communication_bar")
    public boolean flg_communication_bar;
    @SaveDevice(key = "flg_blemode_autolaunch_directmode")
    public boolean flg_blemode_autolaunch_directmode;
    @SaveDevice(key = "flg_hdd")
    public boolean flg_hdd;
    /**
     * Non-numeric text makes Integer.parseInt fail, and fill then throws CLSS_Exception naming
     * this element.
     */
    @SaveDevice(key = "password_skip_wifi_type")
    public int password_skip_wifi_type;
    /**
     * Null means the element was absent; an element with no <item> children gives a zero-length
     * array instead.
     */
    @SaveDevice(key = "remoteui_link")
    public String[] remoteui_link;
    @SaveDevice(key = "remoteui_link_typea")
    public String[] remoteui_link_typea;
    @SaveDevice(key = "remoteui_link_typeb")
    public String[] remoteui_link_typeb;
    @SaveDevice(key = "pli_agreementID")
    public String pli_agreementID;
    @SaveDevice(key = "webservice_agreement")
    public String webservice_agreement;
    @SaveDevice(key = "questionnaire_state")
    public String questionnaire_state;

    public CLSSCapabilityDeviceInfo() {
    }

    /** Resets every field to "not given". */
    public void init() {
        // Fill sets only the fields whose elements appear, so call this before reusing an object
        // for another reply, or values from the earlier reply survive.
        pdrID = null;
        hriID = null;
        product_serialnumber = null;
        flg_bininfo_settable = false;
        flg_web_manual = false;
        flg_remote_certificationguide = false;
        flg_remote_ui = false;
        flg_network_settings = false;
        flg_wireless_connect_button = false;
        flg_showable_webview = false;
        flg_password_skip_wifi = false;
        flg_communication_bar = false;
        flg_blemode_autolaunch_directmode = false;
        flg_hdd = false;
        password_skip_wifi_type = 0;
        remoteui_link = null;
        remoteui_link_typea = null;
        remoteui_link_typeb = null;
        pli_agreementID = null;
        webservice_agreement = null;
        questionnaire_state = null;
    }
}
