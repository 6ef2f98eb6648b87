/*
 * Concrete Room database behind StatRoomDatabase. It creates each DAO on first use, watches the
 * stat_cache and conns tables for changes, builds the SQLite open helper for schema version 3, and
 * can empty both tables.
 */
package co.mellevel.lib.stat;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.List;

public final class StatRoomDatabase_Impl extends StatRoomDatabase {
    /**
     * volatile with double-checked locking: the unsynchronized read returns a published DAO
     * cheaply, and the recheck inside synchronized keeps two threads from creating two DAOs.
     */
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
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "stat_cache", "conns");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // RoomOpenHelper becomes the SQLite open callback, with StatDatabaseCallback as its
        // delegate for schema version 3.
        RoomOpenHelper db = new RoomOpenHelper(config, new StatDatabaseCallback(this, 3), "1acd8e4b91254d95496d3d9ed81e1bf0",
                "21515ecfd951ae0a10a59cb695f452d7");
        SupportSQLiteOpenHelper.Configuration.Builder configBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        configBuilder.name(config.name);
        configBuilder.callback(db);
        SupportSQLiteOpenHelper.Configuration openHelperConfig = configBuilder.build();
        return config.sqliteOpenHelperFactory.create(openHelperConfig);
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Both deletes share one transaction, so either both tables are emptied or neither is.
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `stat_cache`");
            db.execSQL("DELETE FROM `conns`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    List<RoomDatabase.Callback> callbacks() {
        return mCallbacks;
    }

    /**
     * Keeps the opened database and sets up invalidation tracking on it.
     */
    void onOpened(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }
}
