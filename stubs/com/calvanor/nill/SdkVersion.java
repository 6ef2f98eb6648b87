/* Stand-in for the DU SDK's version constant (not in the tree), the version its "svn" parameter names. */
package com.calvanor.nill;

public class SdkVersion {
    public static final String VERSION = "1.2.0";
}
