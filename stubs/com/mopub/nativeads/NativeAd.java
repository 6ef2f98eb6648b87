/*
 * Stand-in for the MoPub SDK's loaded native ad (not served here): prepare(view) logs the impression; a click on
 * the prepared view goes to the listener and is counted.
 */
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    private final BaseNativeAd baseNativeAd;
    private MoPubNativeEventListener listener;
    private boolean destroyed;
    public int clicks;

    public NativeAd(BaseNativeAd baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    public void prepare(View view) {
        view.setOnClickListener(v -> {
            clicks++;
            if (listener != null) {
                listener.onClick(v);
            }
        });
        if (listener != null) {
            listener.onImpression(view);
        }
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
