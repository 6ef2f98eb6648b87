/* Stand-in for the DU SDK's ad callbacks (not in the tree). */
package com.calvanor.nill;

public interface DuAdDataCallBack {
    void onAdClick();

    void onAdError(AdError error);
}
