/*
 * Holds the values of one print status reply. These are scalar status fields, parallel arrays for
 * the detail items (itemId, severity, summary, errorCode, reset together with listNum), bin arrays
 * and ink arrays. init returns an instance to the same state a new one starts in, so it can be
 * reused for the next reply.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Values of a print status reply. The item and ink arrays are parallel.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSStatusPrintInfo {
    @SaveDevice(key = "status")
    public int status;
    @SaveDevice(key = "statusDetail")
    public int statusDetail;
    @SaveDevice(key = "support_codeID")
    public String support_codeID;
    @SaveDevice(key = "jobID")
    public String jobID;
    @SaveDevice(key = "uuid")
    public String uuid;
    @SaveDevice(key = "complete_impression")
    public int complete_impression;
    @SaveDevice(key = "bininfo_number")
    public int[] bininfo_number;
    @SaveDevice(key = "bininfo_current_papersize_width")
    public long[] bininfo_current_papersize_width;
    @SaveDevice(key = "listNum")
    public int listNum;
    @SaveDevice(key = "itemId")
    public String[] itemId;
    @SaveDevice(key = "severity")
    public int[] severity;
    @SaveDevice(key = "summary")
    public String[] summary;
    @SaveDevice(key = "errorCode")
    public String[] errorCode;
    @SaveDevice(key = "inkinfo_model")
    public String[] inkinfo_model;
    @SaveDevice(key = "inkinfo_color")
    public String[] inkinfo_color;
    @SaveDevice(key = "inkinfo_inkstatus")
    public int[] inkinfo_inkstatus;
    @SaveDevice(key = "inkinfo_level")
    public int[] inkinfo_level;
    @SaveDevice(key = "inkinfo_order")
    public int[] inkinfo_order;

    /**
     * Java defaults already equal what init sets: 0 for the numbers and null for the strings and
     * arrays.
     */
    public CLSSStatusPrintInfo() {
    }

    /** Resets every field to "not given". */
    public void init() {
        // A status of 0 after init cannot be told apart from a reply that really reported 0.
        status = 0;
        statusDetail = 0;
        support_codeID = null;
        jobID = null;
        uuid = null;
        complete_impression = 0;
        // Arrays are nulled, not emptied, so a reader must check for null before taking a length
        // or indexing.
        bininfo_number = null;
        bininfo_current_papersize_width = null;
        listNum = 0;
        itemId = null;
        severity = null;
        summary = null;
        errorCode = null;
        inkinfo_model = null;
        inkinfo_color = null;
        inkinfo_inkstatus = null;
        inkinfo_level = null;
        inkinfo_order = null;
    }
}
