/* Stand-in for the DU SDK's stats uploader (not in the tree; no stats server): records go to the log, tag ToolStatsCore. */
package com.calvanor.nill.stats;

import android.content.Context;
import android.util.Log;

public class ToolStatsCore {
    private static final ToolStatsCore instance = new ToolStatsCore();

    public static ToolStatsCore getInstance(Context context) {
        return instance;
    }

    public void reportEvent(String type, String record, int priority) {
        Log.i("ToolStatsCore", type + " " + record);
    }

    public void saveRecord(String type, String channel, String records) {
        Log.i("ToolStatsCore", type + "/" + channel + " " + records);
    }
}
