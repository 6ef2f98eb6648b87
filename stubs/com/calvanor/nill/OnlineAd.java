/* Stand-in for the DU SDK's online native ad (not in the tree): one Request, valid while the Request is. */
package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.entity.strategy.NativeAd;

public class OnlineAd implements NativeAd {
    private final Request request;

    public OnlineAd(Context context, Request request, DuAdDataCallBack callBack, String itemType) {
        this.request = request;
    }

    public OnlineAd(Context context, Request request, DuAdDataCallBack callBack, int position) {
        this.request = request;
    }

    @Override
    public boolean isValid() {
        return request.isValid();
    }
}
