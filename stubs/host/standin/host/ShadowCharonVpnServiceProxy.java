/*
 * Stand-in for strongSwan's native library libandroidbridge (charon), which can't be had or rebuilt here: a
 * Robolectric shadow of the three natives that co.mellevel.lib.strongswan.CharonVpnServiceProxy declares (that
 * package is instrumented, see robolectric.properties, so its System.loadLibrary does nothing on this host).
 * initializeCharon keeps the BuilderAdapter and opens the log file; initiate reads the settings text that
 * SettingsWriter made and, on the daemon's own thread, does what charon does around an IKEv2 connection through
 * the proxy's callbacks: resolves connection.server (LOOKUP_ERROR when it can't), asks getTrustedCertificates(),
 * reaches the server (UNREACHABLE_ERROR when it can't; no IKE server runs here, so a TCP connect to the server's
 * port 80, where the server stand-in accepts as the app's own IPsec probe expects, stands for IKE_SA_INIT),
 * fails the server's authentication with no trusted CA certificate (PEER_AUTH_ERROR), as charon does in IKE_AUTH,
 * builds the tun through the BuilderAdapter with what the server would assign (virtual IP 10.10.0.2/32, DNS
 * 10.10.0.1, route 0.0.0.0/0, MTU 1400; GENERIC_ERROR when establish() gives no descriptor), reports
 * CHILD_SA_UP, then reports the byte counts every 2 s (the NAT-T keepalives it sends to the server's UDP 4500,
 * as nothing is tunnelled). deinitializeCharon ends that thread. Status codes are the proxy's STATE_* values.
 */
package standin.host;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "co.mellevel.lib.strongswan.CharonVpnServiceProxy", isInAndroidSdk = false)
public class ShadowCharonVpnServiceProxy {
    private static final int CHILD_SA_UP = 1;
    private static final int PEER_AUTH_ERROR = 4;
    private static final int LOOKUP_ERROR = 5;
    private static final int UNREACHABLE_ERROR = 6;
    private static final int GENERIC_ERROR = 8;

    @RealObject
    private Object proxy;
    private Object builder;
    private Writer log;
    private Thread daemon;

    @Implementation
    protected boolean initializeCharon(@ClassName("co.mellevel.lib.strongswan.CharonVpnServiceProxy$BuilderAdapter") Object builder,
                                       String logfile, int loglevel, String plugins) {
        this.builder = builder;
        try {
            log = new FileWriter(logfile, true);
        } catch (IOException e) {
            return false;
        }
        log("charon starting up (stand-in), plugins in " + plugins);
        return true;
    }

    @Implementation
    protected void initiate(String settings) {
        Map<String, String> values = parse(settings);
        daemon = new Thread(() -> connect(values), "charon-standin");
        daemon.setDaemon(true);
        daemon.start();
    }

    @Implementation
    protected void deinitializeCharon() {
        Thread thread = daemon;
        daemon = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(5_000);
            } catch (InterruptedException ignored) {
            }
        }
        log("charon stopped");
        try {
            if (log != null) {
                log.close();
            }
        } catch (IOException ignored) {
        }
        log = null;
    }

    private void connect(Map<String, String> settings) {
        String server = settings.get("connection.server");
        log("initiating " + settings.get("connection.type") + " to " + server);
        InetAddress address;
        try {
            address = InetAddress.getByName(server);
        } catch (IOException e) {
            status(LOOKUP_ERROR);
            return;
        }
        byte[][] trusted = ReflectionHelpers.callInstanceMethod(proxy, "getTrustedCertificates");
        log((trusted == null ? 0 : trusted.length) + " trusted CA certificates");
        try (Socket ike = new Socket()) {
            ike.connect(new InetSocketAddress(address, 80), 5_000);
        } catch (IOException e) {
            if (!Thread.currentThread().isInterrupted()) {
                status(UNREACHABLE_ERROR);
            }
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (trusted == null || trusted.length == 0) {
            status(PEER_AUTH_ERROR);
            return;
        }
        call(builder, "addAddress", ClassParameter.from(String.class, "10.10.0.2"), ClassParameter.from(int.class, 32));
        call(builder, "addDnsServer", ClassParameter.from(String.class, "10.10.0.1"));
        call(builder, "addRoute", ClassParameter.from(String.class, "0.0.0.0"), ClassParameter.from(int.class, 0));
        call(builder, "setMtu", ClassParameter.from(int.class, 1400));
        int tun = call(builder, "establish");
        if (tun == -1) {
            status(GENERIC_ERROR);
            return;
        }
        log("CHILD_SA established, tun fd " + tun);
        status(CHILD_SA_UP);
        long out = 0;
        try (DatagramSocket natT = new DatagramSocket()) {
            while (!Thread.currentThread().isInterrupted()) {
                natT.send(new DatagramPacket(new byte[]{(byte) 0xFF}, 1, new InetSocketAddress(address, 4500)));
                out++;
                Thread.sleep(2_000);
                ReflectionHelpers.callInstanceMethod(proxy, "updateByteCount",
                        ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, out));
            }
        } catch (IOException | InterruptedException ended) {
            // deinitialized
        }
    }

    private void status(int state) {
        log("state " + state);
        ReflectionHelpers.callInstanceMethod(proxy, "updateStatus", ClassParameter.from(int.class, state));
    }

    private static <T> T call(Object target, String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(target, method, args);
    }

    private synchronized void log(String line) {
        try {
            if (log != null) {
                log.write(line + "\n");
                log.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** strongSwan's settings text ("section {", "key=\"value\"", "}") as dotted keys. */
    static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        Deque<String> sections = new ArrayDeque<>();
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.endsWith("{")) {
                sections.addLast(line.substring(0, line.length() - 1).trim());
            } else if (line.equals("}")) {
                sections.pollLast();
            } else if (line.contains("=")) {
                int eq = line.indexOf('=');
                String value = line.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                }
                StringBuilder key = new StringBuilder();
                for (String section : sections) {
                    key.append(section).append('.');
                }
                values.put(key.append(line.substring(0, eq).trim()).toString(), value);
            }
        }
        return values;
    }
}
