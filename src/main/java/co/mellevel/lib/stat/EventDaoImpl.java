package co.mellevel.lib.stat;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
    private final a.p.g database;

    private final a.p.c_2 insertionAdapter;

    private final a.p.b_2 deletionAdapter;

    public EventDaoImpl(a.p.g database) {
        this.database = database;
        this.insertionAdapter = new EventInsertAdapter(this, database);
        this.deletionAdapter = new EventDeleteAdapter(this, database);
    }

    public void insert(StatEvent... events) {
        this.database.b();
        try {
            this.insertionAdapter.a(events);
            this.database.j();
        } finally {
            this.database.d();
        }
    }

    public void delete(StatEvent... events) {
        this.database.b();
        try {
            this.deletionAdapter.a(events);
            this.database.j();
        } finally {
            this.database.d();
        }
    }

    public List<StatEvent> getEvents(final int limit) {
        final a.p.j _sql = a.p.j.a("SELECT * FROM stat_cache LIMIT ?", 1);
        int _argIndex = 1;
        _sql.a(_argIndex, limit);

        Cursor _cursor = this.database.a(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
            final int _cursorIndexOfEventValue = _cursor.getColumnIndexOrThrow("event_value");
            final List<StatEvent> _result = new ArrayList<StatEvent>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final StatEvent _item;
                _item = new StatEvent();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.eventId = _cursor.getString(_cursorIndexOfEventId);
                _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);

                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.b();
        }
    }
}
