package co.mellevel.lib.stat;

class EventInsertAdapter extends a.p.c_2<StatEvent> {
    final EventDaoImpl dao;

    EventInsertAdapter(EventDaoImpl dao, a.p.g database) {
        super(database);
        this.dao = dao;
    }

    public String c() {
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
    }

    public void a(a.q.a.f stmt, StatEvent value) {
        stmt.a(1, value.id);
        if (value.eventId == null) {
            stmt.a(2);
        } else {
            stmt.a(2, value.eventId);
        }

        if (value.eventValue == null) {
            stmt.a(3);
        } else {
            stmt.a(3, value.eventValue);
        }

    }
}
