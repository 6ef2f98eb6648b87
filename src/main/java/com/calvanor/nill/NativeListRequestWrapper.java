/*
 * Presents a native ad list request through the INativeListRequest interface. The constructor
 * builds a NativeListRequestImpl from the context, type id and count, and every interface method
 * forwards straight to it, so callers work only with the interface.
 */
package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.list.AdListArrivalListener;
import com.calvanor.nill.list.cache.INativeListRequest;

public final class NativeListRequestWrapper implements INativeListRequest {

    /**
     * Set once in the constructor and never reassigned, so each forwarding call reaches the same
     * NativeListRequestImpl.
     */
    private INativeListRequest delegate;

    public NativeListRequestWrapper(Context context, int typeId, int count) {
        this.delegate = new NativeListRequestImpl(context, typeId, count);
    }

    @Override
    public final void setListener(AdListArrivalListener listener) {
        delegate.setListener(listener);
    }

    @Override
    public final void fillList() {
        delegate.fillList();
    }

    @Override
    public final void loadList() {
        delegate.loadList();
    }

    @Override
    public final void clearCache() {
        delegate.clearCache();
    }

    @Override
    public final void destroy() {
        delegate.destroy();
    }
}
