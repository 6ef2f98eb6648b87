/*
 * Supplies the delete statement that ConnDaoImpl runs: each record removes the conns row whose
 * server_ip equals its own, bound as the single parameter.
 */
package co.mellevel.lib.stat;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class ConnDeleteAdapter extends EntityDeletionOrUpdateAdapter<ConnRecord> {
    final ConnDaoImpl dao;

    ConnDeleteAdapter(ConnDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    public String createQuery() {
        return "DELETE FROM `conns` WHERE `server_ip` = ?";
    }

    public void bind(SupportSQLiteStatement stmt, ConnRecord value) {
        // A null IP is bound as NULL, and with = in the query such a record matches no row.
        if (value.serverIp == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.serverIp);
        }
    }
}
