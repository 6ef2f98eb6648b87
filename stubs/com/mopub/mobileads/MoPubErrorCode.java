/* Stand-in for the MoPub SDK (not served here): a full-screen load error. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL(0);

    private final int code;

    MoPubErrorCode(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
