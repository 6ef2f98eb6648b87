package co.mellevel.lib.stat;

class ConnInsertAdapter extends a.p.c_2<ConnRecord> {
    final ConnDaoImpl dao;

    ConnInsertAdapter(ConnDaoImpl dao, a.p.g database) {
        super(database);
        this.dao = dao;
    }

    public String c() {
        return "INSERT OR REPLACE INTO `conns`(`server_ip`,`score`,`server_attribute`,`conn_times`,`is_changed`) VALUES (?,?,?,?,?)";
    }

    public void a(a.q.a.f stmt, ConnRecord value) {
        if (value.serverIp == null) {
            stmt.a(1);
        } else {
            stmt.a(1, value.serverIp);
        }
        stmt.a(2, (long) value.score);
        if (value.serverAttribute == null) {
            stmt.a(3);
        } else {
            stmt.a(3, value.serverAttribute);
        }
        stmt.a(4, (long) value.connTimes);
        int _tmp = value.changed ? 1 : 0;
        stmt.a(5, (long) _tmp);
    }
}
