package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

/**
 * Stand-in for the maker's native parser of device capability replies: fills the fields from
 * the reply's values ({@link CLSSXml}); the services the printer offers are the items of its
 * &lt;services&gt; list.
 */
@Implements(CLSSCapabilityResponseDevice.class)
public class ShadowCLSSCapabilityResponseDevice {

    /** Service state returned for a service the printer offers / does not offer. */
    private static final int SERVICE_AVAILABLE = 2;
    private static final int SERVICE_NOT_AVAILABLE = 1;

    @RealObject
    private CLSSCapabilityResponseDevice realObject;

    @Implementation
    protected int WrapperCLSSParseCapabilityResponseDevice(String xml) {
        try {
            CLSSXml.fill(CLSSXml.body(CLSSXml.parse(xml), "response"), realObject);
            return 0;
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponseDeviceHasService(String xml, int service) {
        try {
            CLSSXml.Node services = CLSSXml.body(CLSSXml.parse(xml), "response").child("services");
            if (services != null) {
                for (CLSSXml.Node item : services.children) {
                    if (item.text.trim().equals(String.valueOf(service))) {
                        return SERVICE_AVAILABLE;
                    }
                }
            }
            return SERVICE_NOT_AVAILABLE;
        } catch (CLSS_Exception e) {
            return -1;
        }
    }
}
