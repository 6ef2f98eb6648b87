/* Stand-in for the DU SDK's debug log (not in the tree). */
package com.calvanor.nill;

import android.util.Log;

public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
