/*
 * Data access contract for cached stat events: batch insert, batch delete and bounded read.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface EventDao {

    void insert(StatEvent... events);

    void delete(StatEvent... events);

    List<StatEvent> getEvents(int limit);
}
