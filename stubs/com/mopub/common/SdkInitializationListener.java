/* Stand-in for the MoPub SDK (not served here): told when the SDK is ready. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
