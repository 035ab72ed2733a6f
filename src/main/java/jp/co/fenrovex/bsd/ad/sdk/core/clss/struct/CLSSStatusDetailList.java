package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The detail items of a status reply.
 */
public class CLSSStatusDetailList {
    public int listNum;
    public CLSSStatusDetailListInfo[] statusDatailListInfo;
}
