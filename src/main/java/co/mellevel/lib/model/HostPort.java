/*
 * Endpoint given by host, protocol and port only; the key stays null.
 */
package co.mellevel.lib.model;

public class HostPort extends ConnectParams {
    public HostPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
