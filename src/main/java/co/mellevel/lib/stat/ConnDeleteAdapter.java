package co.mellevel.lib.stat;

class ConnDeleteAdapter extends a.p.b_2<ConnRecord> {
    final ConnDaoImpl dao;

    ConnDeleteAdapter(ConnDaoImpl dao, a.p.g database) {
        super(database);
        this.dao = dao;
    }

    public String c() {
        return "DELETE FROM `conns` WHERE `server_ip` = ?";
    }

    public void a(a.q.a.f stmt, ConnRecord value) {
        if (value.serverIp == null) {
            stmt.a(1);
        } else {
            stmt.a(1, value.serverIp);
        }
    }
}
