package co.mellevel.lib.openvpn;

/**
 * Hears the OpenVPN (and IPsec) session's status codes and errors; ACVpnService is the listener.
 */
public interface ManagementListener {
    void onStatus(String protocol, int status);

    void onError(String protocol, int code, String msg);
}
