/*
 * Upgrades the database schema from version 1 to 2 by creating the conn table, keyed on server_ip
 * and port together, plus a unique index over the same pair.
 */
package co.mellevel.lib.stat;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class StatMigration1To2 extends Migration {
    StatMigration1To2(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    public void migrate(SupportSQLiteDatabase database) {
        // IF NOT EXISTS makes this statement do nothing when the table is already there.
        database.execSQL("CREATE TABLE IF NOT EXISTS 'conn' ('server_ip' TEXT NOT NULL, 'port' INTEGER NOT NULL, 'protocol' TEXT, 'score' INTEGER NOT NULL, 'server_area' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip', 'port'))");
        database.execSQL("CREATE UNIQUE INDEX 'index_conn_server_ip_port' ON 'conn' ('server_ip', 'port')");
    }
}
