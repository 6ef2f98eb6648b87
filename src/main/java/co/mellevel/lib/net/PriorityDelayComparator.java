package co.mellevel.lib.net;

import java.util.Comparator;

import co.mellevel.lib.model.ServerInfo;

/**
 * Puts priority servers first, then orders by delay value, larger values first.
 */
class PriorityDelayComparator implements Comparator<ServerInfo> {
    @Override
    public int compare(ServerInfo info1, ServerInfo info2) {
        if (info1.preferred == info2.preferred) {
            if (info1.ping > info2.ping) return -1;
            else if (info1.ping < info2.ping) return 1;
            else return 0;
        } else {
            return info1.preferred ? -1 : 1;
        }
    }
}
