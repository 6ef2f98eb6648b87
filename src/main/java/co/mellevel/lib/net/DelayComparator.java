package co.mellevel.lib.net;

import java.util.Comparator;

import co.mellevel.lib.model.ServerInfo;

/**
 * Orders servers by delay value, larger values first.
 */
class DelayComparator implements Comparator<ServerInfo> {
    @Override
    public int compare(ServerInfo info1, ServerInfo info2) {
        if (info1.ping > info2.ping) return -1;
        else if (info1.ping < info2.ping) return 1;
        else return 0;
    }
}
