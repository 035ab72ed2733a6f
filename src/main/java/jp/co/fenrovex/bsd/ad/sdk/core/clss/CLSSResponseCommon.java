/*
 * Reads the attributes every reply carries from its response element, so the reply can be matched
 * to its command and its result codes checked. Parsing errors propagate as CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * The head of any CLSS reply (the attributes of its &lt;response&gt;, see {@link CLSSXml}).
 */
public class CLSSResponseCommon {
    public int operationID;
    public int ijoperationID;
    public int serviceType;
    public int response;
    public int responseDetail;
    public String jobID;

    public CLSSResponseCommon(String xml) throws CLSS_Exception {
        CLSSXml.Node body = CLSSXml.body(CLSSXml.parse(xml), "response");
        operationID = body.intAttr("operationID", -1);
        // intAttr defaults to -1, so a reply with no operationID, or a negative one, is rejected
        // rather than read as 0.
        if (operationID < 0) {
            throw new CLSS_Exception("no operationID");
        }
        // Optional attributes fall back to 0 when absent.
        ijoperationID = body.intAttr("ijoperationID", 0);
        serviceType = body.intAttr("serviceType", 0);
        response = body.intAttr("response", 0);
        responseDetail = body.intAttr("responseDetail", 0);
        jobID = body.attr("jobID");
    }
}
