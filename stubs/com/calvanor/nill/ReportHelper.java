/* Stand-in for the DU SDK's report helper (not in the tree): the user agent its HTTP client sends, the system's. */
package com.calvanor.nill;

public class ReportHelper {
    public static String userAgent = System.getProperty("http.agent");
}
