/* Stand-in for the DU SDK's base of its ad pools (not in the tree): the state its pools share and what each implements. */
package com.calvanor.nill;

import android.content.Context;

public abstract class AdBaseLoader {
    protected final Context context;
    protected final int sid;
    protected final long maxWaitTime;
    protected final String itemType;
    protected DuAdDataCallBack listener;
    protected volatile boolean loading;
    protected volatile boolean started;
    protected volatile boolean done;
    protected volatile boolean failed;
    protected volatile boolean cancelled;
    protected volatile boolean needsRefill;

    public AdBaseLoader(Context context, int sid, long maxWaitTime, String itemType) {
        this.context = context;
        this.sid = sid;
        this.maxWaitTime = maxWaitTime;
        this.itemType = itemType;
    }

    public abstract int countValidAds();

    public abstract Object nextAd();

    public abstract int getCapacity();

    public void refresh(boolean force) {
    }

    public void onConnectivityChanged(boolean connected) {
    }

    public void clearCache() {
    }
}
