/*
 * Offers a static log entry point whose body is empty, so calls produce no output.
 */
package co.mellevel.lib.ad.base;

public class AdLog {

    public static void log(String msg) {
    }

}
