package co.mellevel.lib.stat;

public final class StatRoomDatabase_Impl extends StatRoomDatabase {
    private volatile ConnDao connDao;

    private volatile EventDao cacheDao;

    public ConnDao connDao() {
        if (connDao != null) {
            return connDao;
        } else {
            synchronized (this) {
                if (connDao == null) {
                    connDao = new ConnDaoImpl(this);
                }
                return connDao;
            }
        }
    }

    public EventDao cacheDao() {
        if (cacheDao != null) {
            return cacheDao;
        } else {
            synchronized (this) {
                if (cacheDao == null) {
                    cacheDao = new EventDaoImpl(this);
                }
                return cacheDao;
            }
        }
    }

    @Override
    protected a.p.e c() {
        return new a.p.e(this, "stat_cache", "conns");
    }

    @Override
    protected a.q.a.c_2 a(a.p.a_2 config) {
        a.p.i db = new a.p.i(config, new StatDatabaseCallback(this, 3), "1acd8e4b91254d95496d3d9ed81e1bf0",
                "21515ecfd951ae0a10a59cb695f452d7");
        a.q.a.c_2.b_2.a_2 configBuilder = a.q.a.c_2.b_2.a(config.b);
        configBuilder.a(config.c);
        configBuilder.a(db);
        a.q.a.c_2.b_2 openHelperConfig = configBuilder.a();
        return config.a.a(openHelperConfig);
    }
}
