/* Stand-in for the DU ad SDK's load error (its classes are not in the tree): an error code and message. */
package com.calvanor.nill;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError IMPRESSION_LIMIT_ERROR = new AdError(1002, "Impression limit");
    public static final AdError UNKNOW_ERROR = new AdError(3001, "Unknown error");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode) {
        this(errorCode, null);
    }

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
