package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrintMediaMap;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

/**
 * Stand-in for the maker's native parser of the media map of a print capability: entry
 * {@code index} of the reply's &lt;mediamap&gt; list ({@link CLSSXml}). -1 when there is none.
 */
@Implements(CLSSCapabilityResponsePrintMediaMap.class)
public class ShadowCLSSCapabilityResponsePrintMediaMap {

    @RealObject
    private CLSSCapabilityResponsePrintMediaMap realObject;

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaMap(String xml, int index) {
        try {
            CLSSXml.Node map = CLSSXml.body(CLSSXml.parse(xml), "response").find("mediamap");
            if (map == null || index < 0 || index >= map.children.size()) {
                return -1;
            }
            CLSSXml.fill(map.children.get(index), realObject);
            return 0;
        } catch (CLSS_Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
