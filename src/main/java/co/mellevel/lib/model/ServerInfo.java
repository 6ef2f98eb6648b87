/*
 * One VPN server: its location, load, ping, account tier and a list of connection endpoints.
 * computeScore folds ping and load into one number, and compareTo uses it together with the
 * preferred flag to rank servers. isSameAs groups servers that count as the same choice, and
 * updatePorts copies another server's measured endpoints onto this host. setPorts keeps the stored
 * list sorted by delay, but addPort and addPorts append without re-sorting.
 */
package co.mellevel.lib.model;

import android.text.TextUtils;

import co.mellevel.lib.server.VpnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ServerInfo implements Comparable<ServerInfo>, Serializable {
    /**
     * Load cap used by computeScore; any load above it is scored as full.
     */
    private static final int MAX_FREE_LOAD = 500;
    public String area;
    public String countryCode;
    public String countryName;
    public String host;
    public int load;
    public String name;
    private List<ConnectParams> ports;
    public boolean preferred;
    public int ping;
    public String protocol;
    public int rank;
    public int scoreRecord;
    public AccountType type;
    public boolean vip;
    public int weight;

    public ServerInfo() {
        this.name = "";
        this.rank = 0;
        this.countryName = "";
        this.load = 0;
        // Assigned directly rather than through setCountryCode, so countryName stays empty until
        // setCountryCode is called.
        this.countryCode = "us";
        this.area = "";
        this.weight = 1;
        this.ping = -1;
        this.scoreRecord = 6;
        this.ports = new ArrayList();
        this.type = AccountType.FREE;
        this.protocol = "ov";
    }

    // Higher is better: ping weighted by load, no score without a measured ping.
    private int computeScore() {
        if (this.ping <= 0) {
            return 0;
        }
        // Example: ping 200 and load 250 give ratio 0.5 and factor 0.5 × 2 × 0.5 + 1 = 1.5, so the
        // weighted ping is 300 and the score 2700. At full load the factor reaches 3.
        float loadRatio = ((float) Math.min(MAX_FREE_LOAD, this.load)) / MAX_FREE_LOAD;
        int weightedPing = (int) (((loadRatio * 2.0f * loadRatio) + 1.0f) * ((float) this.ping));
        if (weightedPing < 3000) {
            return 3000 - weightedPing;
        }
        // A measured but very slow server still gets 1, which keeps it above servers with no ping.
        return 1;
    }

    public void addPorts(List<ConnectParams> list) {
        this.ports.addAll(list);
    }

    public boolean isSameAs(ServerInfo serverInfo) {
        // Netflix servers match any other Netflix server with the same preferred flag, tier and
        // country, whatever their exact area text.
        if (isNetflix()) {
            return serverInfo != null
                    && serverInfo.preferred == this.preferred
                    && serverInfo.type == this.type
                    && TextUtils.equals(this.countryCode, serverInfo.countryCode)
                    && serverInfo.isNetflix();
        }

        if (serverInfo == null
                || serverInfo.preferred != this.preferred
                || serverInfo.type != this.type
                || !TextUtils.equals(this.countryCode, serverInfo.countryCode)) {
            return false;
        }

        // Null and empty areas count as equal; any other area must match exactly.
        return (TextUtils.isEmpty(this.area) && TextUtils.isEmpty(serverInfo.area))
                || TextUtils.equals(this.area, serverInfo.area);
    }

    public boolean isNetflix() {
        return !TextUtils.isEmpty(this.area) && this.area.toLowerCase(Locale.US).contains("netflix");
    }

    public void removeUnavailablePorts() {
        List<ConnectParams> list = this.ports;
        if (list != null && list.size() != 0) {
            Iterator<ConnectParams> it = this.ports.iterator();
            while (it.hasNext()) {
                // Drops both unmeasured endpoints (-1) and those with zero delay.
                if (it.next().delay <= 0) {
                    it.remove();
                }
            }
        }
    }

    public String toString() {
        return this.name + "(" + this.countryCode + "), load:" + this.load + ", delay:" + this.ping + ", score:" + computeScore() + ", area: " + this.area + ", scoreRecord: " + this.scoreRecord;
    }

    public ServerInfo(String countryCode) {
        this();
        setCountryCode(countryCode);
    }

    public void addPort(ConnectParams connectParams) {
        this.ports.add(connectParams);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        // countryName is derived here, so assigning the public countryCode field directly leaves
        // it stale.
        this.countryName = VpnUtils.getCountryName(countryCode);
    }

    public int getSpeedLevel() {
        // ipsec servers with a measured ping are capped at level 3, whatever their ping. A ping of
        // 0 falls through to level 4.
        if (this.ping > 0 && TextUtils.equals(this.protocol, "ipsec")) {
            return 3;
        }
        if (this.ping < 0) {
            return 0;
        }
        // Otherwise the level falls as ping rises: up to 300 gives 4, 301–500 gives 3, 501–1000
        // gives 2, and higher gives 1.
        if (this.ping <= 300) {
            return 4;
        }
        if (this.ping <= 500) {
            return 3;
        }
        if (this.ping <= 1000) {
            return 2;
        }
        return 1;
    }

    public int compareTo(ServerInfo serverInfo) {
        // Preferred servers always come first. Among servers with the same flag, the higher score
        // comes first, and equal scores compare as 0.
        if (this.preferred == serverInfo.preferred) {
            int score = computeScore();
            int otherScore = serverInfo.computeScore();
            if (score > otherScore) {
                return -1;
            }
            if (score == otherScore) {
                return 0;
            }
            return 1;
        } else if (this.preferred) {
            return -1;
        } else {
            return 1;
        }
    }

    public List<ConnectParams> getPorts() {
        // Returns the live list, so changes through it bypass the sorting that setPorts applies.
        return this.ports;
    }

    // Takes the ports measured on another server of the same group, pointed at this server's own host.
    public void updatePorts(List<ConnectParams> list) {
        List<ConnectParams> ports = new ArrayList<>();
        for (ConnectParams item : list) {
            // Keeps KeyedPort versus HostPort and copies the protocol before updateDelay runs, so
            // the tcp penalty is recomputed for the new entry.
            ConnectParams port = item instanceof KeyedPort ? new KeyedPort(item.key, this.host, item.proto, item.port)
                    : new HostPort(this.host, item.proto, item.port);
            port.updateDelay(item.success, item.avgSpeed);
            ports.add(port);
        }
        setPorts(ports);
    }

    public void setPorts(List<ConnectParams> list) {
        // Null or empty input resets to a fresh empty list, so ports is never null after this
        // call.
        if (list == null || list.isEmpty()) {
            this.ports = new ArrayList();
            return;
        }
        // Copies before sorting, so the caller's list is neither kept nor reordered.
        this.ports = new ArrayList(list);
        Collections.sort(this.ports);
    }
}
