/*
 * Compares servers by scoreRecord so that sorting puts the highest score first.
 */
package co.mellevel.lib.net;

import java.util.Comparator;

import co.mellevel.lib.model.ServerInfo;

/**
 * Orders servers by score, larger values first.
 */
class ScoreComparator implements Comparator<ServerInfo> {
    @Override
    public int compare(ServerInfo info1, ServerInfo info2) {
        // Equal scores return 0, keeping their relative order under a stable sort.
        if (info1.scoreRecord > info2.scoreRecord) return -1;
        else if (info1.scoreRecord < info2.scoreRecord) return 1;
        else return 0;
    }
}
