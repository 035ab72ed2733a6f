package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

/**
 * Stand-in for the maker's native parser of print status replies: fills the fields from the
 * reply's values ({@link CLSSXml}). Returns 0, or 1 when a job token is given and the reply's
 * job (its uuid) is another one.
 */
@Implements(CLSSStatusResponsePrint.class)
public class ShadowCLSSStatusResponsePrint {

    @RealObject
    private CLSSStatusResponsePrint realObject;

    @Implementation
    protected int WrapperCLSSParseStatusResponsePrint(String xml, String jobToken, int capsType) {
        try {
            CLSSXml.Node response = CLSSXml.body(CLSSXml.parse(xml), "response");
            CLSSXml.fill(response, realObject);
            if (realObject.itemId != null && realObject.listNum > realObject.itemId.length) {
                realObject.listNum = realObject.itemId.length;
            }
            return (jobToken != null && !jobToken.equals(realObject.uuid)) ? 1 : 0;
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
