/*
 * Upgrade step that discards an old `conn` table and creates `conns` with the same columns and
 * constraints as createAllTables, so validateMigration accepts it. Rows in `conn` are dropped, not
 * copied, and stat_cache is left as it is.
 */
package co.mellevel.lib.stat;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class StatMigration extends Migration {

    StatMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS 'conn'");
        // IF NOT EXISTS leaves an existing conns table untouched.
        database.execSQL("CREATE TABLE IF NOT EXISTS 'conns' ('server_ip' TEXT NOT NULL, 'score' INTEGER NOT NULL, 'server_attribute' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip'))");
    }
}
