/*
 * Orders ServerInfo values by rank, highest first; equal ranks compare as 0, so a stable sort
 * keeps their order.
 */
package co.mellevel.lib.server;

import java.util.Comparator;

import co.mellevel.lib.model.ServerInfo;

final class DescendingComparator implements Comparator<ServerInfo> {
    @Override
    public int compare(ServerInfo first, ServerInfo second) {
        if(first.rank > second.rank) {
            return -1;
        } else {
            return first.rank < second.rank ? 1 : 0;
        }
    }
}
