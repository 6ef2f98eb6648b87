/* Stand-in for the MoPub SDK (not served here): the renderer for static native ads. */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
