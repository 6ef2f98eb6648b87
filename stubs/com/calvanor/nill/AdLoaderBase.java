/* Stand-in for the DU SDK's base of its native ad caches (not in the tree): the state they share and what each implements. */
package com.calvanor.nill;

import android.content.Context;

public abstract class AdLoaderBase {
    protected final Context context;
    protected final int sid;
    protected final long timeout;
    protected DuAdDataCallBack listener;
    protected int type;
    protected int position;
    protected volatile boolean loading;
    protected volatile boolean failed;
    protected volatile boolean requested;

    public AdLoaderBase(Context context, int sid, long timeout) {
        this.context = context;
        this.sid = sid;
        this.timeout = timeout;
    }

    public abstract Object getAds();

    public abstract int getCachedCount();

    public abstract void clearAds();

    public void refresh(boolean force) {
    }
}
