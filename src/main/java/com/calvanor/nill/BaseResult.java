/*
 * Holds a labelled result, the sid it belongs to and a message, all set through the constructor.
 */
package com.calvanor.nill;

public class BaseResult {
    public String label;
    public int sid;
    public String message;


    public BaseResult(String label, int sid, String message) {
        this.label = label;
        this.sid = sid;
        this.message = message;
    }
}
