/*
 * Implements EventDao over the stat_cache table. Writes go through EventInsertAdapter and
 * EventDeleteAdapter, and reads are mapped to StatEvent by hand. FlushToDbTask stores pending
 * events in one insert, and SendAndFlushTask reads them back in batches, sends them and deletes
 * them by id.
 */
package co.mellevel.lib.stat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public EventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EventInsertAdapter(this, database);
        this.deletionAdapter = new EventDeleteAdapter(this, database);
    }

    /**
     * One transaction per call: either every event is stored or, if an exception escapes, none
     * are.
     */
    public void insert(StatEvent... events) {
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(events);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void delete(StatEvent... events) {
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(events);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public List<StatEvent> getEvents(final int limit) {
        // The limit is a bound parameter so callers can shrink the batch; SendAndFlushTask starts
        // at 500 and halves it after running out of memory.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM stat_cache LIMIT ?", 1);
        int _argIndex = 1;
        _sql.bindLong(_argIndex, limit);

        Cursor _cursor = this.database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
            final int _cursorIndexOfEventValue = _cursor.getColumnIndexOrThrow("event_value");
            final List<StatEvent> _result = new ArrayList<StatEvent>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StatEvent _item;
                _item = new StatEvent();
                // The stored row id is carried back so that EventDeleteAdapter can later remove
                // exactly this row.
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.eventId = _cursor.getString(_cursorIndexOfEventId);
                _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);

                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }
}
