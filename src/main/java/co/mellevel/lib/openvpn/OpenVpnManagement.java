package co.mellevel.lib.openvpn;

/**
 * What the app asks of a running OpenVPN session through its management interface.
 */
public interface OpenVpnManagement {
    void pause();

    void resume();

    boolean stopVPN(boolean replaceConnection);
}
