/* Stand-in for the DU SDK's ad event reports (not in the tree): each goes to ToolStatsCore as a behaviour record. */
package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.stats.ToolStatsCore;

public class StatsReporter {
    public static void report(Context c, String key, TaskRecord record) {
        send(c, key + " sid=" + record.sid + " id=" + record.id);
    }

    public static void reportError(Context c, TaskRecord record, String error) {
        send(c, "error sid=" + record.sid + " id=" + record.id + " " + error);
    }

    public static void reportImpression(Context c, int position, String impressionType) {
        send(c, "show pos=" + position + " type=" + impressionType);
    }

    public static void reportClick(Context c, int position, String impressionType) {
        send(c, "click pos=" + position + " type=" + impressionType);
    }

    public static void reportPlacementEvent(Context c, int sid, String placementId, int position) {
        send(c, "placement sid=" + sid + " fbid=" + placementId + " pos=" + position);
    }

    private static void send(Context c, String record) {
        ToolStatsCore.getInstance(c).reportEvent("behavior", record, 1);
    }
}
