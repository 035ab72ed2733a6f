package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

/**
 * Stand-in for the maker's native parser of print configuration replies, in the form callers
 * use: (configuration XML, capability XML, caps type). The settings are read from the section
 * of that caps type ({@link CLSSXml}); the capability must offer that section too.
 */
@Implements(CLSSConfigurationResponsePrint.class)
public class ShadowCLSSConfigurationResponsePrint {

    @RealObject
    private CLSSConfigurationResponsePrint realObject;

    @Implementation
    protected int WrapperCLSSParseConfigurationResponsePrint(String xml, String capabilityXml, int capsType) {
        try {
            CLSSXml.Node section = CLSSXml.section(CLSSXml.body(CLSSXml.parse(xml), "response"), capsType);
            if (capabilityXml != null) {
                CLSSXml.section(CLSSXml.body(CLSSXml.parse(capabilityXml), "response"), capsType);
            }
            realObject.init();
            CLSSXml.fill(section, realObject);
            return 0;
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
