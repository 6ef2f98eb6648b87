/* Stand-in for the DU SDK's app state check (not in the tree): the app is active while its process is in the foreground. */
package com.calvanor.nill;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class AppStateHelper {
    public static boolean isAppActive(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }
}
