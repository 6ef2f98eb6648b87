package co.mellevel.lib.stat;

final class StatMigration extends a.p.a.a_2 {

    StatMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void a(a.q.a.b_2 database) {
        database.b("DROP TABLE IF EXISTS 'conn'");
        database.b("CREATE TABLE IF NOT EXISTS 'conns' ('server_ip' TEXT NOT NULL, 'score' INTEGER NOT NULL, 'server_attribute' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip'))");
    }
}
