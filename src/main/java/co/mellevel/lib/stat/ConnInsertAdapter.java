/*
 * Supplies the insert statement that ConnDaoImpl runs, binding a ConnRecord's five fields in the
 * order of the column list.
 */
package co.mellevel.lib.stat;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class ConnInsertAdapter extends EntityInsertionAdapter<ConnRecord> {
    final ConnDaoImpl dao;

    ConnInsertAdapter(ConnDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    public String createQuery() {
        // OR REPLACE makes a record that conflicts with an existing row on a unique constraint
        // replace that row instead of failing the batch.
        return "INSERT OR REPLACE INTO `conns`(`server_ip`,`score`,`server_attribute`,`conn_times`,`is_changed`) VALUES (?,?,?,?,?)";
    }

    public void bind(SupportSQLiteStatement stmt, ConnRecord value) {
        if (value.serverIp == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.serverIp);
        }
        stmt.bindLong(2, (long) value.score);
        if (value.serverAttribute == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.serverAttribute);
        }
        stmt.bindLong(4, (long) value.connTimes);
        // SQLite has no boolean type, so changed is written as 1 or 0, and ConnDaoImpl reads it
        // back with != 0.
        int _tmp = value.changed ? 1 : 0;
        stmt.bindLong(5, (long) _tmp);
    }
}
