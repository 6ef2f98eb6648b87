/*
 * Data access contract for connection records: batch insert and delete, read all, and look up by
 * server IP.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface ConnDao {

    void insert(ConnRecord... record);

    void delete(ConnRecord... records);

    List<ConnRecord> getAll();

    ConnRecord findByServerIp(String serverIP);
}
