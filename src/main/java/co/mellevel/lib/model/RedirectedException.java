/*
 * An IOException with no message or cause, told apart from other I/O failures only by its type.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RedirectedException extends IOException {
    public RedirectedException() {
    }
}
