package jp.co.fenrovex.bsd.ad.sdk.core.job;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the job factories. Job ids are unique in the process, whichever factory hands them out.
 */
public class JobFactory {

    private static final AtomicInteger sNextJobId = new AtomicInteger(1);

    private final Context mContext;

    protected JobFactory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        mContext = context;
    }

    protected int assignJobId() {
        return sNextJobId.getAndIncrement();
    }

    protected Context getContext() {
        return mContext;
    }
}
