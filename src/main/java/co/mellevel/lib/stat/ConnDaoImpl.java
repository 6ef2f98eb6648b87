/*
 * Implements ConnDao over a RoomDatabase, handing writes to ConnInsertAdapter and
 * ConnDeleteAdapter and mapping rows of the conns table to ConnRecord by hand. Each write runs
 * inside its own transaction. Each read acquires a pooled query and walks a cursor, and a finally
 * block closes the cursor and releases the query on every path.
 */
package co.mellevel.lib.stat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class ConnDaoImpl implements ConnDao {
    private final RoomDatabase database;

    /**
     * Built once per DAO and reused; it prepares its statement from ConnInsertAdapter's query.
     */
    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public ConnDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new ConnInsertAdapter(this, database);
        this.deletionAdapter = new ConnDeleteAdapter(this, database);
    }

    /**
     * All records go in under one transaction, so a failure on any record leaves none written:
     * endTransaction rolls back unless setTransactionSuccessful was reached.
     */
    public void insert(ConnRecord... record) {
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(record);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes each record by its server IP in one transaction. A record with no matching row
     * deletes nothing and raises no error.
     */
    public void delete(ConnRecord... records) {
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(records);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public List<ConnRecord> getAll() {
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM conns", 0);
        Cursor _cursor = this.database.query(_sql);
        try {
            // Column positions are looked up once before the loop, and getColumnIndexOrThrow fails
            // at once if the result lacks any of the five columns.
            final int _cursorIndexOfServerIp = _cursor.getColumnIndexOrThrow("server_ip");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("score");
            final int _cursorIndexOfServerAttribute = _cursor.getColumnIndexOrThrow("server_attribute");
            final int _cursorIndexOfConnTimes = _cursor.getColumnIndexOrThrow("conn_times");
            final int _cursorIndexOfChanged = _cursor.getColumnIndexOrThrow("is_changed");
            // Sized to the row count; an empty table gives an empty list, not null.
            final List<ConnRecord> _result = new ArrayList<ConnRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ConnRecord _item;
                _item = new ConnRecord();
                _item.serverIp = _cursor.getString(_cursorIndexOfServerIp);
                _item.score = _cursor.getInt(_cursorIndexOfScore);
                _item.serverAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
                _item.connTimes = _cursor.getInt(_cursorIndexOfConnTimes);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfChanged);
                // is_changed is stored as an integer, so any nonzero value reads as true, matching
                // the 1 or 0 the insert adapter writes.
                _item.changed = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }

    public ConnRecord findByServerIp(String serverIP) {
        // IS instead of = lets a null argument match rows whose server_ip is NULL.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM conns WHERE server_ip IS ?", 1);
        if (serverIP == null) {
            _sql.bindNull(1);
        } else {
            _sql.bindString(1, serverIP);
        }
        Cursor _cursor = this.database.query(_sql);
        try {
            final int _cursorIndexOfServerIp = _cursor.getColumnIndexOrThrow("server_ip");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("score");
            final int _cursorIndexOfServerAttribute = _cursor.getColumnIndexOrThrow("server_attribute");
            final int _cursorIndexOfConnTimes = _cursor.getColumnIndexOrThrow("conn_times");
            final int _cursorIndexOfChanged = _cursor.getColumnIndexOrThrow("is_changed");
            final ConnRecord _result;
            // Only the first matching row is read; with no match the method returns null.
            if (_cursor.moveToFirst()) {
                _result = new ConnRecord();
                _result.serverIp = _cursor.getString(_cursorIndexOfServerIp);
                _result.score = _cursor.getInt(_cursorIndexOfScore);
                _result.serverAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
                _result.connTimes = _cursor.getInt(_cursorIndexOfConnTimes);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfChanged);
                _result.changed = _tmp != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }
}
