/*
 * Logging hook with an empty body, so every call is discarded.
 */
package app.vpn.util;

public class DebugLog {
    public static void log(String tag, String text) {
    }
}
