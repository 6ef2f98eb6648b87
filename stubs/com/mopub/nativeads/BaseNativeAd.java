/* Stand-in for the MoPub SDK (not served here): the content of a native ad. */
package com.mopub.nativeads;

public abstract class BaseNativeAd {
}
