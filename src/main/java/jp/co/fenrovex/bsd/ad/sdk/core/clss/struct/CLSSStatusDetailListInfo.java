package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One detail item of a status reply.
 */
public class CLSSStatusDetailListInfo {
    public String itemId;
    public int severity;
    public String summary;
    public String errorCode;
}
