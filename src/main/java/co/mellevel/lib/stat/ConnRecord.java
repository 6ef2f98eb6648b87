/*
 * Plain row holder for the conns table, filled by ConnDaoImpl; toString renders every field for
 * logging.
 */
package co.mellevel.lib.stat;

public class ConnRecord {
    /**
     * Starts as unknown rather than null, so an unset record still binds a string.
     */
    public String serverIp = "unknown";
    public int score = 0;
    public String serverAttribute;
    public int connTimes = 0;
    public boolean changed = false;

    @Override
    public String toString() {
        return "mServerIP: " + this.serverIp + " mScore: " + this.score
                + " mServerAttribute: " + this.serverAttribute + " mConnTimes: " + this.connTimes
                + " mChanged: " + this.changed;
    }
}
