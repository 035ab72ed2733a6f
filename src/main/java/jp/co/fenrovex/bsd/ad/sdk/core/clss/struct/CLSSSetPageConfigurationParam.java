package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of the SetPageConfiguration command (written as its child elements by CLSSMakeCommand).
 * A value never set is left out of the command.
 */
public class CLSSSetPageConfigurationParam {
    private String jobID;
    private Integer nextPage;
    private Integer preparation;

    public CLSSSetPageConfigurationParam() {
    }

    public void setjobID(String jobID) {
        this.jobID = jobID;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public void setPreraration(int preparation) {
        this.preparation = preparation;
    }
}
