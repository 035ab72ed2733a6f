package jp.co.fenrovex.bsd.ad.sdk.print;

import java.util.List;

/**
 * 印刷JOB生成時のプロパティ.
 */
public class PrintProperties {

    /** Kept as given: pages appended to the caller's list later reach the job. */
    private final List<PrintFile> mPrintFiles;

    private boolean mIsFastMode = false;

    private int mTotalPage;

    public PrintProperties(List<PrintFile> printFiles) {
        mPrintFiles = printFiles;
    }

    public List<PrintFile> getPrintFiles() {
        return mPrintFiles;
    }

    /**
     * In fast mode the job starts with the pages it has and waits for the rest, up to the total.
     */
    public void setIsFastMode(boolean isFastMode) {
        mIsFastMode = isFastMode;
    }

    public boolean getIsFastMode() {
        return mIsFastMode;
    }

    public void setTotalPage(int totalPage) {
        mTotalPage = totalPage;
    }

    public int getTotalPage() {
        return mTotalPage;
    }
}
