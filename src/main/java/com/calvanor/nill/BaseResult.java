/*
 * Holds a labelled result, a numeric code and a message, all set through the constructor.
 */
package com.calvanor.nill;

public class BaseResult {
    public String label;
    public int code;
    public String message;


    public BaseResult(String label, int code, String message) {
        this.label = label;
        this.code = code;
        this.message = message;
    }
}
