/* Stand-in for the DU ad SDK's native ad callbacks (not in the tree). */
package com.calvanor.nill;

public interface DuAdListener {
    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);

    void onError(DuNativeAd ad, AdError error);
}
