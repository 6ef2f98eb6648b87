package co.mellevel.lib.stat;

import java.util.HashMap;
import java.util.HashSet;

class StatDatabaseCallback extends a.p.i.a_2 {
    final StatRoomDatabase_Impl database;

    StatDatabaseCallback(StatRoomDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void a(a.q.a.b_2 db) {
        db.b("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        db.b("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1acd8e4b91254d95496d3d9ed81e1bf0\")");
    }

    @Override
    public void b(a.q.a.b_2 db) {
        db.b("DROP TABLE IF EXISTS `stat_cache`");
        db.b("DROP TABLE IF EXISTS `conns`");
    }

    @Override
    protected void c(a.q.a.b_2 db) {
        if (this.database.g_3 != null) {
            int _size = this.database.g_3.size();

            for(int _i = 0; _i < _size; ++_i) {
                this.database.g_3.get(_i).a(db);
            }
        }

    }

    @Override
    public void d(a.q.a.b_2 db) {
        this.database.a_5 = db;
        this.database.a(db);
        if (this.database.g_3 != null) {
            int _size = this.database.g_3.size();

            for(int _i = 0; _i < _size; ++_i) {
                this.database.g_3.get(_i).b(db);
            }
        }

    }

    @Override
    protected void e(a.q.a.b_2 db) {
        HashMap<String, a.p.b.a_2.a_3> _columnsStatCache = new HashMap<>(3);
        _columnsStatCache.put("id", new a.p.b.a_2.a_3("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new a.p.b.a_2.a_3("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new a.p.b.a_2.a_3("event_value", "TEXT", false, 0));
        HashSet<a.p.b.a_2.b_2> _foreignKeysStatCache = new HashSet<>(0);
        HashSet<a.p.b.a_2.d_2> _indicesStatCache = new HashSet<>(0);
        a.p.b.a_2 _infoStatCache = new a.p.b.a_2("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        a.p.b.a_2 _existingStatCache = a.p.b.a_2.a(db, "stat_cache");
        if (!_infoStatCache.equals(_existingStatCache)) {
            throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                    + " Expected:\n" + _infoStatCache + "\n"
                    + " Found:\n" + _existingStatCache);
        } else {
            HashMap<String, a.p.b.a_2.a_3> _columnsConns = new HashMap<>(5);
            _columnsConns.put("server_ip", new a.p.b.a_2.a_3("server_ip", "TEXT", true, 1));
            _columnsConns.put("score", new a.p.b.a_2.a_3("score", "INTEGER", true, 0));
            _columnsConns.put("server_attribute", new a.p.b.a_2.a_3("server_attribute", "TEXT", false, 0));
            _columnsConns.put("conn_times", new a.p.b.a_2.a_3("conn_times", "INTEGER", true, 0));
            _columnsConns.put("is_changed", new a.p.b.a_2.a_3("is_changed", "INTEGER", true, 0));
            HashSet<a.p.b.a_2.b_2> _foreignKeysConns = new HashSet<>(0);
            HashSet<a.p.b.a_2.d_2> _indicesConns = new HashSet<>(0);
            a.p.b.a_2 _infoConns = new a.p.b.a_2("conns", _columnsConns, _foreignKeysConns, _indicesConns);
            a.p.b.a_2 _existingConns = a.p.b.a_2.a(db, "conns");
            if (!_infoConns.equals(_existingConns)) {
                throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                        + " Expected:\n" + _infoConns + "\n"
                        + " Found:\n" + _existingConns);
            }
        }
    }
}
