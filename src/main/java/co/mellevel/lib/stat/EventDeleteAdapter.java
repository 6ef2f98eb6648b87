package co.mellevel.lib.stat;

class EventDeleteAdapter extends a.p.b_2<StatEvent> {
    final EventDaoImpl dao;

    EventDeleteAdapter(EventDaoImpl dao, a.p.g database) {
        super(database);
        this.dao = dao;
    }

    public String c() {
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
    }

    public void a(a.q.a.f stmt, StatEvent value) {
        stmt.a(1, value.id);
    }
}
