/*
 * Supplies the insert statement that EventDaoImpl runs, binding an event's id, eventId and
 * eventValue in the order of the column list.
 */
package co.mellevel.lib.stat;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class EventInsertAdapter extends EntityInsertionAdapter<StatEvent> {
    final EventDaoImpl dao;

    EventInsertAdapter(EventDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    public String createQuery() {
        // nullif turns an id of 0 into NULL, so an event whose id was never set does not store 0.
        // OR IGNORE skips an event that breaks a constraint instead of failing the whole batch.
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
    }

    public void bind(SupportSQLiteStatement stmt, StatEvent value) {
        stmt.bindLong(1, value.id);
        if (value.eventId == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.eventId);
        }

        if (value.eventValue == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.eventValue);
        }

    }
}
