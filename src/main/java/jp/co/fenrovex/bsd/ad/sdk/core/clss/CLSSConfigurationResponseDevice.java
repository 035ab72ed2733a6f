/*
 * Reads a device configuration reply into three agreement and questionnaire values that are stored
 * with the printer. Parse errors throw CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Device configuration reply.
 */
public class CLSSConfigurationResponseDevice {
    @SaveDevice(key = "pli_agreement")
    public int pli_agreement;
    @SaveDevice(key = "webservice_agreement")
    public int webservice_agreement;
    @SaveDevice(key = "questionnaire_state")
    public int questionnaire_state;

    public CLSSConfigurationResponseDevice(String xml) throws CLSS_Exception {
        CLSSXml.fill(CLSSXml.body(CLSSXml.parse(xml), "response"), this);
    }

    /**
     * All three values stay 0 until they are assigned.
     */
    public CLSSConfigurationResponseDevice() {
    }
}
