/* Stand-in for the MoPub SDK (not served here): the SDK's set-up, an ad unit id. */
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
