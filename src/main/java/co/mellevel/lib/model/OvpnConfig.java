package co.mellevel.lib.model;

/**
 * The base OpenVPN client profile. VpnUtils.writeOvpnConfig replaces its one "remote" line with the chosen
 * server's host, port and protocol, and appends the obscure key, bypass routes and management settings; the
 * user name and password go through the management interface (auth-user-pass). No other line may contain
 * the word "remote". The real servers' CA material is not in the tree.
 */
public class OvpnConfig {
    private static final String TEMPLATE = "client\r\n"
            + "dev tun\r\n"
            + "remote 0.0.0.0 1194 udp\r\n"
            + "nobind\r\n"
            + "persist-key\r\n"
            + "persist-tun\r\n"
            + "auth-user-pass\r\n"
            + "auth-nocache\r\n"
            + "verb 3\r\n";

    public static String getTemplate() {
        return TEMPLATE;
    }
}
