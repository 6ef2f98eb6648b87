/*
 * Endpoint that also carries a key besides host, protocol and port.
 */
package co.mellevel.lib.model;

public class KeyedPort extends ConnectParams {
    public KeyedPort(String key, String host, String proto, int port) {
        this.key = key;
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
