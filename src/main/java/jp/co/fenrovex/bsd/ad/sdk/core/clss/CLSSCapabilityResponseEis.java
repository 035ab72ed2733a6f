/*
 * Reads an EIS capability reply into two flags that are stored with the printer under the keys
 * ikkyu and ikkyuSky.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * EIS capability reply. A reply that cannot be read leaves both flags false.
 */
public class CLSSCapabilityResponseEis {
    @SaveDevice(key = "ikkyu")
    public boolean ikkyu;
    @SaveDevice(key = "ikkyuSky")
    public boolean ikkyuSky;

    public CLSSCapabilityResponseEis(String xml) {
        try {
            CLSSXml.fill(CLSSXml.body(CLSSXml.parse(xml), "response"), this);
        } catch (CLSS_Exception e) {
            // Both flags are reset here, so neither stays true from whatever CLSSXml.fill set
            // before it threw.
            ikkyu = false;
            ikkyuSky = false;
            Mes.e(e.toString());
        }
    }

    /**
     * Leaves both flags false until they are assigned directly.
     */
    public CLSSCapabilityResponseEis() {
    }
}
