/* Stand-in for the DU SDK's ad list request (not in the tree; no DU server): it keeps its listener and no list arrives. */
package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.list.AdListArrivalListener;
import com.calvanor.nill.list.cache.INativeListRequest;

public class NativeListRequestImpl implements INativeListRequest {
    private AdListArrivalListener listener;

    public NativeListRequestImpl(Context context, int typeId, int count) {
    }

    @Override
    public void setListener(AdListArrivalListener listener) {
        this.listener = listener;
    }

    @Override
    public void fillList() {
    }

    @Override
    public void loadList() {
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
