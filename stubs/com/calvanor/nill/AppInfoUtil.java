/* Stand-in for the DU SDK's app set-up lookups (not in the tree): a sid's Facebook placement id from DuAdNetwork.init. */
package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.base.DuAdNetwork;

public class AppInfoUtil {
    private static final AppInfoUtil instance = new AppInfoUtil();

    public static AppInfoUtil getInstance(Context context) {
        return instance;
    }

    public String getPlacementId(int sid) {
        return DuAdNetwork.getFbPlacementId(sid);
    }
}
