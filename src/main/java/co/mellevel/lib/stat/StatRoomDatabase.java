/*
 * Holds one lazily built Room database for stats, with DAOs for connection records and cached
 * events. buildInstance creates it once from a context. getInstance returns it, and with a null
 * context it can only return an existing instance or null.
 */
package co.mellevel.lib.stat;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import com.crashlytics.android.Crashlytics;

public abstract class StatRoomDatabase extends RoomDatabase {
    private static StatRoomDatabase instance;

    static final Migration MIGRATION_1_2 = new StatMigration1To2(1, 2);
    static final Migration MIGRATION_2_3 = new StatMigration(2, 3);

    public abstract ConnDao connDao();

    public abstract EventDao cacheDao();

    public static StatRoomDatabase getInstance(Context context) {
        buildInstance(context);
        return instance;
    }

    /**
     * Synchronized so that concurrent callers build at most one instance. A failed build is logged
     * and leaves the instance null, so a later call with a context tries again.
     */
    public static synchronized void buildInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                try {
                    RoomDatabase.Builder<StatRoomDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), StatRoomDatabase.class, "stat_cache_db");
                    builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3);
                    // Queries may run on the main thread without Room rejecting them.
                    builder.allowMainThreadQueries();
                    instance = builder.build();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    instance = null;
                }
            }
        }
    }
}
