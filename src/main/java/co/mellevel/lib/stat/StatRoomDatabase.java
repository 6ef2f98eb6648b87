package co.mellevel.lib.stat;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public abstract class StatRoomDatabase extends a.p.g {
    private static StatRoomDatabase instance;

    static final a.p.a.a_2 MIGRATION_1_2 = new StatMigration1To2(1, 2);
    static final a.p.a.a_2 MIGRATION_2_3 = new StatMigration(2, 3);

    public abstract ConnDao connDao();

    public abstract EventDao cacheDao();

    public static StatRoomDatabase getInstance(Context context) {
        buildInstance(context);
        return instance;
    }

    public static synchronized void buildInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                try {
                    a.p.g.a_2 builder = a.p.f.a(context.getApplicationContext(), StatRoomDatabase.class, "stat_cache_db");
                    builder.a(MIGRATION_1_2, MIGRATION_2_3);
                    builder.b();
                    instance = (StatRoomDatabase) builder.a();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    instance = null;
                }
            }
        }
    }
}
