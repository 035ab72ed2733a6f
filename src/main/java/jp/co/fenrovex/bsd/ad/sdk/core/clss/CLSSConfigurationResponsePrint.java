package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class CLSSConfigurationResponsePrint extends CLSSPrintSettingsInfo {
    /**
     * @param xml Configurationレスポンス（Print）のXML文字列
     * @param sectionID 取得するセクション種別
     * @param mediaIndex 取得する用紙情報のインデックス（用紙情報のみ）
     */
    private native int WrapperCLSSParseConfigurationResponsePrint(String xml, String sectionID, int mediaIndex);

    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
    public String xml = null;

    /**
     * Callers pass the print capability XML and the caps type (1 CS, 2 LF) in the native's
     * sectionID and mediaIndex places: the settings are read from that section of the
     * configuration, as far as the capability offers the section.
     *
     * @param xml Configurationレスポンス（Print）のXML文字列
     * @param sectionID Capabilityレスポンス（Print）のXML文字列
     * @param mediaIndex capsType (1: CS, 2: LF)
     * @throws CLSS_Exception
     */
    public CLSSConfigurationResponsePrint(final String xml, final String sectionID, final int mediaIndex) throws CLSS_Exception {
        int result = 0;

        this.xml = xml;

        try {
            // Parses the requested section into inherited fields. mediaIndex selects the entry
            // only for media sections. A negative result is only logged.
            result = WrapperCLSSParseConfigurationResponsePrint(xml, sectionID, mediaIndex);

            if (result < 0) {
                Mes.e("");
            }

        } catch (final UnsatisfiedLinkError e) {
            throw new CLSS_Exception(STR_ERROR);
        } catch (Exception e) {
            super.init();
            throw new CLSS_Exception(e.toString());
        }
    }

    /**
     * Parses nothing and leaves xml null.
     */
    public CLSSConfigurationResponsePrint() {
    }
}
