/* Stand-in for the DU SDK's build flags (not in the tree): a release build. */
package com.calvanor.nill;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
