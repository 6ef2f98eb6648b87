/*
 * Defines the SQLite schema for a stat event cache table and a server connection table, and hooks
 * it into Room's open helper. createAllTables builds both tables plus the master row that holds
 * the schema identity hash, and dropAllTables removes the two data tables. onCreate and onOpen
 * forward to the callbacks registered on the shared database object; onOpen notifies that object
 * first. validateMigration checks the tables on disk against the expected shape after an upgrade
 * and throws on any difference.
 */
package co.mellevel.lib.stat;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

class StatDatabaseCallback extends RoomOpenHelper.Delegate {
    /**
     * Owner whose onOpened hook and callbacks list are used; the list is fetched again on each
     * loop step, not held.
     */
    final StatRoomDatabase_Impl database;

    /**
     * The version is passed to the Room delegate base unchanged.
     */
    StatDatabaseCallback(StatRoomDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase db) {
        // id autoincrements and must not be null, while both event columns may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        // server_ip is the primary key, so there is one row per address; score, conn_times and
        // is_changed are non-null integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single identity row; Room compares this hash on open, so it
        // must change together with the table definitions here.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1acd8e4b91254d95496d3d9ed81e1bf0\")");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the data tables are dropped; room_master_table stays.
        db.execSQL("DROP TABLE IF EXISTS `stat_cache`");
        db.execSQL("DROP TABLE IF EXISTS `conns`");
    }

    @Override
    protected void onCreate(SupportSQLiteDatabase db) {
        // The null check covers a database with no registered callbacks.
        if (this.database.callbacks() != null) {
            int _size = this.database.callbacks().size();

            for(int _i = 0; _i < _size; ++_i) {
                this.database.callbacks().get(_i).onCreate(db);
            }
        }

    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        // The database is marked opened before user callbacks run, so they see it ready.
        this.database.onOpened(db);
        if (this.database.callbacks() != null) {
            int _size = this.database.callbacks().size();

            for(int _i = 0; _i < _size; ++_i) {
                this.database.callbacks().get(_i).onOpen(db);
            }
        }

    }

    @Override
    protected void validateMigration(SupportSQLiteDatabase db) {
        // Column arguments are name, type, notNull and primary key position: id is non-null and
        // the first key column, while the event columns are nullable and not keys.
        HashMap<String, TableInfo.Column> _columnsStatCache = new HashMap<>(3);
        _columnsStatCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0));
        HashSet<TableInfo.ForeignKey> _foreignKeysStatCache = new HashSet<>(0);
        HashSet<TableInfo.Index> _indicesStatCache = new HashSet<>(0);
        TableInfo _infoStatCache = new TableInfo("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        // Reads the live table definition; equals compares columns, foreign keys and indices.
        TableInfo _existingStatCache = TableInfo.read(db, "stat_cache");
        // stat_cache is checked first, and conns is checked only if it matched.
        if (!_infoStatCache.equals(_existingStatCache)) {
            throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatEvent).\n"
                    + " Expected:\n" + _infoStatCache + "\n"
                    + " Found:\n" + _existingStatCache);
        } else {
            HashMap<String, TableInfo.Column> _columnsConns = new HashMap<>(5);
            _columnsConns.put("server_ip", new TableInfo.Column("server_ip", "TEXT", true, 1));
            _columnsConns.put("score", new TableInfo.Column("score", "INTEGER", true, 0));
            _columnsConns.put("server_attribute", new TableInfo.Column("server_attribute", "TEXT", false, 0));
            _columnsConns.put("conn_times", new TableInfo.Column("conn_times", "INTEGER", true, 0));
            _columnsConns.put("is_changed", new TableInfo.Column("is_changed", "INTEGER", true, 0));
            HashSet<TableInfo.ForeignKey> _foreignKeysConns = new HashSet<>(0);
            HashSet<TableInfo.Index> _indicesConns = new HashSet<>(0);
            TableInfo _infoConns = new TableInfo("conns", _columnsConns, _foreignKeysConns, _indicesConns);
            TableInfo _existingConns = TableInfo.read(db, "conns");
            // A difference, such as score without NOT NULL, aborts the open, and the message shows
            // both the expected and found shapes.
            if (!_infoConns.equals(_existingConns)) {
                throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.ConnRecord).\n"
                        + " Expected:\n" + _infoConns + "\n"
                        + " Found:\n" + _existingConns);
            }
        }
    }
}
