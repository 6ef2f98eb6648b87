/*
 * Stand-in for the probe side of the VPN servers (the real servers can't be had here). On this machine it
 * answers the OpenVPN hard-reset probe the way a stock OpenVPN server without tls-auth does: a
 * P_CONTROL_HARD_RESET_CLIENT_V2 packet gets a P_CONTROL_HARD_RESET_SERVER_V2 that acks it and carries the
 * client's session id, over UDP and over TCP (2-byte length prefix), XOR-masked with the port's obscure key when
 * one is set. Replies leave after the given delay, as over a network (the app takes a 0 ms round trip for no
 * reply). For IPsec hosts it accepts TCP connections (port 80) and keeps them open. While down is set it
 * answers no probe, as a server that has gone dark (its ports stay bound). It runs no VPN.
 */
package standin;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnProbeServer implements Closeable {
    private final InetAddress address;
    private final List<Closeable> sockets = new ArrayList<>();
    private final byte[] sessionId = new byte[8];
    private final long delayMillis;
    public volatile boolean down;

    public VpnProbeServer(String host, long delayMillis) throws Exception {
        address = InetAddress.getByName(host);
        this.delayMillis = delayMillis;
        new SecureRandom().nextBytes(sessionId);
    }

    /** Answers probes on a UDP port; key is the obscure key, or null. */
    public synchronized VpnProbeServer udp(int port, String key) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
        sockets.add(socket);
        start(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = reply(Arrays.copyOf(buffer, packet.getLength()), key);
                if (reply != null) {
                    Thread.sleep(delayMillis);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        });
        return this;
    }

    /** Answers probes on a TCP port; key is the obscure key, or null. */
    public synchronized VpnProbeServer tcp(int port, String key) throws Exception {
        ServerSocket server = listen(port);
        start(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                start(() -> {
                    try (Socket s = client) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                        while (true) {
                            byte[] packet = new byte[in.readUnsignedShort()];
                            in.readFully(packet);
                            byte[] reply = reply(packet, key);
                            if (reply != null) {
                                Thread.sleep(delayMillis);
                                out.writeShort(reply.length);
                                out.write(reply);
                                out.flush();
                            }
                        }
                    }
                });
            }
        });
        return this;
    }

    /** Accepts TCP connections on a port and keeps them open, as a web server would (IPsec hosts are tested with a plain connect). */
    public synchronized VpnProbeServer accept(int port) throws Exception {
        ServerSocket server = listen(port);
        start(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                synchronized (this) {
                    sockets.add(client);
                }
            }
        });
        return this;
    }

    @Override
    public synchronized void close() {
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        sockets.clear();
    }

    private ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        sockets.add(server);
        return server;
    }

    // opcode|key-id, session id(8), packet-id array length, acked packet-id(4), remote session id(8), packet-id(4)
    private byte[] reply(byte[] packet, String key) {
        mask(packet, key);
        if (down || packet.length < 14 || (packet[0] & 0xFF) >> 3 != 7) {
            return null;
        }
        byte[] reply = new byte[26];
        reply[0] = (byte) (8 << 3);
        System.arraycopy(sessionId, 0, reply, 1, 8);
        reply[9] = 1;
        System.arraycopy(packet, 10, reply, 10, 4);
        System.arraycopy(packet, 1, reply, 14, 8);
        mask(reply, key);
        return reply;
    }

    private static void mask(byte[] data, String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) key.charAt(i % key.length());
        }
    }

    private interface Loop {
        void run() throws Exception;
    }

    private static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception ignored) {
                // socket closed or client gone
            }
        }, "vpn-probe-standin");
        thread.setDaemon(true);
        thread.start();
    }
}
