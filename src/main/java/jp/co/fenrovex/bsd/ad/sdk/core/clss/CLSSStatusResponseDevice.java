package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * Device status reply: the printer's other addresses ("" when it has none).
 */
public class CLSSStatusResponseDevice {
    public String macAddressWired = "";
    public String macAddressWireless = "";
    public String macAddressAPmode = "";
    public String macAddressWFD = "";
    public String bluetoothAddress = "";

}
