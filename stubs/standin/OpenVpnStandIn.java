/*
 * Stand-in for the openvpn executable (the patched Android build can't be had or rebuilt here). The app extracts
 * it from its assets (stubs/assets/pie_openvpn.<abi>, a shell script that starts this class on a JVM) and runs
 * it as it runs openvpn: `<binary> --config <cacheDir>/client.conf`. Like openvpn with that config it reads the
 * `remote`, `obscure-key`, `auth-user-pass`/`auth-nocache` and `management <path> unix` + `management-client`/
 * `management-hold` lines, connects to the app's management socket and speaks the management protocol there:
 * >INFO, >HOLD (again after each restart, with the 5 s connect-retry wait), >PASSWORD for the credentials,
 * >STATE (RESOLVE, TCP_CONNECT, WAIT, AUTH, GET_CONFIG, ASSIGN_IP, ADD_ROUTES, CONNECTED, RECONNECTING, EXITING)
 * when `state on`, >NEED-OK for PROTECTFD and the tun set-up, and >BYTECOUNT every `bytecount` seconds; each
 * command gets the SUCCESS/ERROR line openvpn gives. The app's side (its management thread) does the rest.
 *
 * The link to the remote is the start of a real one: OpenVPN's P_CONTROL_HARD_RESET_CLIENT_V2 over UDP, or over
 * TCP with the 2-byte length, XOR-masked with the obscure key. A server that answers (see VpnProbeServer) makes
 * the tunnel come up; one that doesn't keeps it in WAIT, retransmitting, until the 60 s handshake window ends
 * and it restarts, as openvpn does. The tun set-up the server would push is fixed: 10.8.0.2/24, gateway and DNS
 * 10.8.0.1, redirect-gateway def1, MTU 1500, keepalive 2 6 (a ping every 2 s, restart after 6 s without an
 * answer; a dropped TCP link restarts at once). No packets are tunnelled: the bytes counted are those exchanged
 * with the remote. Descriptors can't travel over this host's local sockets, so PROTECTFD comes without one and
 * an OPENTUN answered `cancel` (the app can't send the tun here) doesn't end the run. It ends on `signal SIGINT`
 * or `SIGTERM` (state EXITING) or when the app closes the socket; `signal SIGUSR1` and `network-change`
 * restart it.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OpenVpnStandIn {
    private static final int CONNECT_RETRY_SECONDS = 5;
    private static final long HAND_WINDOW_MILLIS = 60_000;
    private static final long PING_MILLIS = 2_000;
    private static final long PING_RESTART_MILLIS = 6_000;
    private static final String LOCAL_IP = "10.8.0.2";
    private static final String GATEWAY = "10.8.0.1";

    /** How an attempt ended. */
    private enum End { EXIT, RESTART }

    private final Map<String, String> config = new HashMap<>();
    private final SocketChannel management;
    private final byte[] sessionId = new byte[8];
    private int packetId;

    // set by the reader thread, guarded by this
    private boolean holdReleased;
    private String username;
    private String password;
    private final Map<String, String> needOk = new HashMap<>();
    private boolean exitRequested;
    private String restartReason;
    private int byteCountSeconds;
    private boolean stateOn;

    private long bytesIn;
    private long bytesOut;

    public static void main(String[] args) throws Exception {
        String configPath = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--config")) {
                configPath = args[i + 1];
            }
        }
        if (configPath == null) {
            System.out.println("Options error: no --config given");
            System.exit(1);
        }
        Map<String, String> config = readConfig(Path.of(configPath));
        String mgmt = config.get("management");
        if (mgmt == null || !mgmt.endsWith(" unix") || !config.containsKey("management-client")) {
            System.out.println("Options error: this build needs management <path> unix with management-client");
            System.exit(1);
        }
        SocketChannel channel = connect(mgmt.substring(0, mgmt.length() - " unix".length()));
        try {
            new OpenVpnStandIn(config, channel).run();
        } catch (IOException gone) {
            System.out.println("MANAGEMENT: Client disconnected");
        }
        System.exit(0);
    }

    private OpenVpnStandIn(Map<String, String> config, SocketChannel management) {
        this.config.putAll(config);
        this.management = management;
        new SecureRandom().nextBytes(sessionId);
    }

    /** Options by name, the rest of the line as value ("" for a bare option). */
    private static Map<String, String> readConfig(Path path) throws IOException {
        Map<String, String> config = new HashMap<>();
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            int space = line.indexOf(' ');
            config.put(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim());
        }
        return config;
    }

    private static SocketChannel connect(String path) throws Exception {
        IOException last = null;
        for (int i = 0; i < 20; i++) {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                channel.connect(LocalSocketPaths.address(path));
                return channel;
            } catch (IOException e) {
                channel.close();
                last = e;
                Thread.sleep(100);
            }
        }
        System.out.println("MANAGEMENT: connect to " + path + " failed: " + last);
        System.exit(1);
        return null;
    }

    private void run() throws Exception {
        Thread reader = new Thread(this::readCommands, "management-reader");
        reader.setDaemon(true);
        reader.start();
        send(">INFO:OpenVPN Management Interface Version 5 -- type 'help' for more info");
        int holdSeconds = 0;
        while (true) {
            if (config.containsKey("management-hold")) {
                synchronized (this) {
                    holdReleased = false;
                }
                send(">HOLD:Waiting for hold release:" + holdSeconds);
                synchronized (this) {
                    while (!holdReleased && !exitRequested) {
                        wait();
                    }
                }
            }
            End end = attempt();
            if (end == End.EXIT) {
                break;
            }
            String reason;
            synchronized (this) {
                reason = restartReason;
                restartReason = null;
            }
            System.out.println("SIGUSR1[soft," + reason + "] received, process restarting");
            state("RECONNECTING," + reason + ",,");
            holdSeconds = CONNECT_RETRY_SECONDS;
        }
        state("EXITING,SIGINT,,");
        management.close();
    }

    /** One run from resolving the remote to the end of the tunnel. */
    private End attempt() throws Exception {
        String[] remote = config.getOrDefault("remote", "").split("\\s+");
        if (remote.length < 2) {
            System.out.println("Options error: no remote");
            return End.EXIT;
        }
        boolean tcp = remote.length > 2 && remote[2].startsWith("tcp");
        int port = Integer.parseInt(remote[1]);
        String key = config.get("obscure-key");

        state("RESOLVE,,,");
        InetAddress host;
        try {
            host = InetAddress.getByName(remote[0]);
        } catch (IOException e) {
            return restart("init_instance");
        }

        if (config.containsKey("auth-user-pass")) {
            boolean need;
            synchronized (this) {
                need = username == null || password == null;
            }
            if (need) {
                send(">PASSWORD:Need 'Auth' username/password");
                synchronized (this) {
                    while ((username == null || password == null) && !ended()) {
                        wait();
                    }
                }
            }
        }
        if (needOk("PROTECTFD", "protect_fd_nonlocal") == null) {
            return end();
        }

        Link link;
        try {
            if (tcp) {
                state("TCP_CONNECT,,,");
                link = new TcpLink(host, port, key);
            } else {
                link = new UdpLink(host, port, key);
            }
        } catch (IOException e) {
            System.out.println("TCP: connect to " + host.getHostAddress() + ":" + port + " failed: " + e.getMessage());
            return ended() ? end() : restart("connection-failed");
        }
        try {
            state("WAIT,,,");
            long start = System.currentTimeMillis();
            boolean answered = false;
            while (!answered) {
                if (ended()) {
                    return end();
                }
                if (System.currentTimeMillis() - start > HAND_WINDOW_MILLIS) {
                    System.out.println("TLS Error: TLS key negotiation failed to occur within 60 seconds");
                    return restart("tls-error");
                }
                try {
                    link.sendReset();
                    answered = link.awaitReply(2_000);
                } catch (IOException e) {
                    if (tcp) {
                        System.out.println("Connection reset, restarting");
                        return restart("connection-reset");
                    }
                    sleep(2_000);
                }
            }
            state("AUTH,,,");
            state("GET_CONFIG,,,");
            String[][] tunSetUp = {
                    {"DNSSERVER", GATEWAY},
                    {"ROUTE", "0.0.0.0 128.0.0.0 " + GATEWAY},
                    {"ROUTE", "128.0.0.0 128.0.0.0 " + GATEWAY},
                    {"IFCONFIG", LOCAL_IP + " 255.255.255.0 1500 subnet"},
                    {"PERSIST_TUN_ACTION", LOCAL_IP + "/24 " + GATEWAY},
                    {"OPENTUN", "tun"}};
            for (String[] step : tunSetUp) {
                if (needOk(step[0], step[1]) == null) {
                    return end();
                }
            }
            state("ASSIGN_IP,," + LOCAL_IP + ",");
            state("ADD_ROUTES,,,");
            state("CONNECTED,SUCCESS," + LOCAL_IP + "," + host.getHostAddress() + "," + port + ",,");
            System.out.println("Initialization Sequence Completed");
            if (config.containsKey("auth-nocache")) {
                synchronized (this) {
                    username = null;
                    password = null;
                }
            }

            long lastHeard = System.currentTimeMillis();
            long lastPing = 0;
            long lastCount = System.currentTimeMillis();
            while (true) {
                if (ended()) {
                    return end();
                }
                long now = System.currentTimeMillis();
                try {
                    if (now - lastPing >= PING_MILLIS) {
                        lastPing = now;
                        link.sendReset();
                    }
                    if (link.awaitReply(200)) {
                        lastHeard = System.currentTimeMillis();
                    }
                } catch (IOException dropped) {
                    if (tcp) {
                        System.out.println("Connection reset, restarting");
                        return restart("connection-reset");
                    }
                    sleep(200);
                }
                now = System.currentTimeMillis();
                if (now - lastHeard > PING_RESTART_MILLIS) {
                    System.out.println("Inactivity timeout (--ping-restart), restarting");
                    return restart("ping-restart");
                }
                int interval;
                synchronized (this) {
                    interval = byteCountSeconds;
                }
                if (interval > 0 && now - lastCount >= interval * 1000L) {
                    lastCount = now;
                    send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
                }
            }
        } finally {
            link.close();
        }
    }

    private synchronized boolean ended() {
        return exitRequested || restartReason != null;
    }

    private synchronized End end() {
        return exitRequested ? End.EXIT : End.RESTART;
    }

    private synchronized End restart(String reason) {
        if (exitRequested) {
            return End.EXIT;
        }
        if (restartReason == null) {
            restartReason = reason;
        }
        return End.RESTART;
    }

    /** Asks the app to confirm, waits for its answer; null when the run ends meanwhile. */
    private String needOk(String what, String message) throws Exception {
        synchronized (this) {
            needOk.remove(what);
        }
        send(">NEED-OK:Need '" + what + "' confirmation MSG:" + message);
        synchronized (this) {
            while (!needOk.containsKey(what) && !ended()) {
                wait();
            }
            return needOk.remove(what);
        }
    }

    private void state(String state) throws IOException {
        boolean on;
        synchronized (this) {
            on = stateOn;
        }
        if (on) {
            send(">STATE:" + System.currentTimeMillis() / 1000 + "," + state);
        }
    }

    private void send(String line) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        synchronized (management) {
            while (buffer.hasRemaining()) {
                management.write(buffer);
            }
        }
    }

    /** The management commands from the app, one line each, until the app closes the socket. */
    private void readCommands() {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        StringBuilder pending = new StringBuilder();
        try {
            while (management.read(buffer) >= 0) {
                buffer.flip();
                pending.append(StandardCharsets.UTF_8.decode(buffer));
                buffer.clear();
                int newline;
                while ((newline = pending.indexOf("\n")) >= 0) {
                    String line = pending.substring(0, newline).trim();
                    pending.delete(0, newline + 1);
                    if (!line.isEmpty()) {
                        command(line);
                    }
                }
            }
        } catch (IOException closed) {
            // the app went away
        }
        synchronized (this) {
            exitRequested = true;
            notifyAll();
        }
    }

    private void command(String line) throws IOException {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        String reply;
        synchronized (this) {
            switch (words[0]) {
                case "version":
                    reply = "SUCCESS: Management client version set to " + arg;
                    break;
                case "hold":
                    holdReleased |= arg.equals("release");
                    reply = "SUCCESS: hold " + arg + " succeeded";
                    break;
                case "bytecount":
                    byteCountSeconds = Integer.parseInt(arg.trim());
                    reply = "SUCCESS: bytecount interval changed";
                    break;
                case "state":
                    stateOn = arg.equals("on") || (stateOn && !arg.equals("off"));
                    reply = "SUCCESS: real-time state notification set to " + (stateOn ? "ON" : "OFF");
                    break;
                case "drop-ports":
                    reply = "SUCCESS: drop-ports " + arg;
                    break;
                case "username":
                    username = unquote(secondWord(arg));
                    reply = "SUCCESS: 'Auth' username entered, but not yet verified";
                    break;
                case "password":
                    password = unquote(secondWord(arg));
                    reply = "SUCCESS: 'Auth' password entered, but not yet verified";
                    break;
                case "needok": {
                    int end = arg.indexOf('\'', 1);
                    needOk.put(arg.substring(1, end), arg.substring(end + 1).trim());
                    reply = "SUCCESS: needok command succeeded";
                    break;
                }
                case "signal":
                    if (arg.equals("SIGINT") || arg.equals("SIGTERM")) {
                        exitRequested = true;
                    } else if (arg.equals("SIGUSR1") || arg.equals("SIGHUP")) {
                        restartReason = restartReason == null ? arg : restartReason;
                    }
                    reply = "SUCCESS: signal " + arg + " thrown";
                    break;
                case "network-change":
                    if (!arg.equals("samenetwork")) {
                        restartReason = restartReason == null ? "network-change" : restartReason;
                    }
                    reply = "SUCCESS: network-change command succeeded";
                    break;
                default:
                    reply = "ERROR: unknown command [" + words[0] + "], enter 'help' for more options";
            }
            notifyAll();
        }
        send(reply);
    }

    private static String secondWord(String arg) {
        int end = arg.indexOf('\'', 1);
        return arg.substring(end + 1).trim();
    }

    private static String unquote(String value) {
        if (value.length() < 2 || !value.startsWith("\"")) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() - 1) {
                c = value.charAt(++i);
                out.append(c == 'n' ? '\n' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // opcode P_CONTROL_HARD_RESET_CLIENT_V2 (7) | key id 0, session id, no acks, packet id
    private byte[] hardReset(String key) {
        ByteBuffer packet = ByteBuffer.allocate(14);
        packet.put((byte) (7 << 3)).put(sessionId).put((byte) 0).putInt(packetId++);
        return mask(packet.array(), key);
    }

    private static byte[] mask(byte[] data, String key) {
        if (key != null && !key.isEmpty()) {
            for (int i = 0; i < data.length; i++) {
                data[i] ^= (byte) key.charAt(i % key.length());
            }
        }
        return data;
    }

    /** A server's answer: P_CONTROL_HARD_RESET_SERVER_V2 (8). */
    private static boolean isServerReset(byte[] data, int length, String key) {
        if (length < 1) {
            return false;
        }
        byte first = data[0];
        if (key != null && !key.isEmpty()) {
            first ^= (byte) key.charAt(0);
        }
        return (first & 0xFF) >> 3 == 8;
    }

    private interface Link {
        void sendReset() throws IOException;

        /** True when a server packet came within the time; IOException when the link is gone. */
        boolean awaitReply(int millis) throws IOException;

        void close();
    }

    private final class UdpLink implements Link {
        private final DatagramSocket socket = new DatagramSocket();
        private final String key;

        UdpLink(InetAddress host, int port, String key) throws IOException {
            this.key = key;
            socket.connect(new InetSocketAddress(host, port));
        }

        @Override
        public void sendReset() throws IOException {
            byte[] packet = hardReset(key);
            socket.send(new DatagramPacket(packet, packet.length));
            bytesOut += packet.length;
        }

        @Override
        public boolean awaitReply(int millis) throws IOException {
            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout(millis);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException none) {
                return false;
            } catch (IOException unreachable) {
                // ICMP port unreachable: nothing listens there; openvpn keeps trying
                sleep(millis);
                return false;
            }
            bytesIn += packet.getLength();
            return isServerReset(buffer, packet.getLength(), key);
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    private final class TcpLink implements Link {
        private final Socket socket = new Socket();
        private final String key;
        private final DataInputStream in;
        private final DataOutputStream out;

        TcpLink(InetAddress host, int port, String key) throws IOException {
            this.key = key;
            try {
                socket.connect(new InetSocketAddress(host, port), 5_000);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void sendReset() throws IOException {
            byte[] packet = hardReset(key);
            out.writeShort(packet.length);
            out.write(packet);
            out.flush();
            bytesOut += packet.length + 2;
        }

        @Override
        public boolean awaitReply(int millis) throws IOException {
            socket.setSoTimeout(millis);
            int length;
            try {
                length = in.readUnsignedShort();
            } catch (SocketTimeoutException none) {
                return false;
            }
            byte[] packet = new byte[length];
            socket.setSoTimeout(0);
            in.readFully(packet);
            bytesIn += length + 2;
            return isServerReset(packet, length, key);
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
