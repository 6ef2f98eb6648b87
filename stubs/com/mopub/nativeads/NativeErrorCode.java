/* Stand-in for the MoPub SDK (not served here): a native load error. */
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL(0);

    private final int code;

    NativeErrorCode(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
