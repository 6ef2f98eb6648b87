/* Stand-in for the DU ad SDK's load error (its classes are not in the tree): an error code. */
package com.calvanor.nill;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
