/*
 * Supplies the delete statement that EventDaoImpl runs: each event removes the stat_cache row
 * whose id equals its own. An event therefore needs the id it was read back with to match its row.
 */
package co.mellevel.lib.stat;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter<StatEvent> {
    final EventDaoImpl dao;

    EventDeleteAdapter(EventDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    public String createQuery() {
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
    }

    public void bind(SupportSQLiteStatement stmt, StatEvent value) {
        stmt.bindLong(1, value.id);
    }
}
