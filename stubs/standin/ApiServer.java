/*
 * Stand-in for the VPN API server (the real one can't be had here): a small HTTPS server on this machine that
 * serves the paths of AuthApiService and RequestHelper. Activation makes and remembers a user id and token;
 * the server list is the JSON reply shape read from the data file the run gives; remain answers from its record
 * of the user (never VIP: nothing here takes payments, so no expiry is ever set); ping results, connection logs
 * and purchase/bonus requests are kept, logged and listed. Purchases can't be verified here, so they are
 * answered as unverified, and bonuses as refused. Feedback reports (/fb/v1/reports/) are kept too. Account sign-in and
 * sign-out (mms/account/v1/oauth/) bind a platform account to a known user or drop it, and answer the user's VIP
 * state: never VIP, since no platform token is checked here. A package
 * put on refusedPackages gets 403 (a revoked app); while down is set every call gets 503 (an outage).
 * Its key pair is made with the JDK's keytool at start; trustInThisJvm() gives its certificate to the JVM's
 * trust store.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final List<String> PURCHASE_PATHS = Arrays.asList("/abc/v3/service/buy/", "/abc/v3/purchase/",
            "/abc/v1/service/purchase/", "/abc/v1/purchase/");
    private static final List<String> BONUS_PATHS = Arrays.asList("/abc/service/bonus/", "/abc/v1/bonus/", "/abc/bonus/");

    private final int port;
    private final File serverList;
    private final File dir;
    private HttpsServer server;
    private final Map<Integer, String> tokens = new HashMap<>();
    public final Set<String> refusedPackages = java.util.Collections.synchronizedSet(new HashSet<>());
    public volatile boolean down;
    private final SecureRandom random = new SecureRandom();
    private int lastUserId = 1000;
    public final List<JSONObject> pingResults = new ArrayList<>();
    public final List<JSONObject> connectionLogs = new ArrayList<>();
    public final List<String> purchases = new ArrayList<>();
    public final List<String> bonuses = new ArrayList<>();
    public final List<JSONObject> feedbacks = new ArrayList<>();
    public final Map<Integer, String> accounts = new HashMap<>();

    /** port: where to listen on loopback; serverList: the file holding the server-list reply. */
    public ApiServer(int port, File serverList, File workDir) {
        this.port = port;
        this.serverList = serverList;
        this.dir = workDir;
    }

    public synchronized void start() throws Exception {
        File keyStore = new File(dir, "api.p12");
        if (!keyStore.exists()) {
            dir.mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Makes this JVM trust the server's certificate (javax.net.ssl.trustStore). */
    public void trustInThisJvm() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "api.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("api", keys.getCertificate("api"));
        File trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("api stand-in: " + exchange.getRequestMethod() + " " + path + " " + body);
            Object[] reply = "POST".equals(exchange.getRequestMethod()) ? answer(exchange, path, body)
                    : new Object[]{405, "{}"};
            byte[] data = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders((Integer) reply[0], data.length);
            exchange.getResponseBody().write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private synchronized Object[] answer(HttpExchange exchange, String path, String body) throws Exception {
        if (down) {
            return new Object[]{503, "{\"error\":\"unavailable\"}"};
        }
        switch (path) {
            case "/abc/activate/": {
                JSONObject request = new JSONObject(body);
                if (refusedPackages.contains(request.optString("app_package_name"))) {
                    return new Object[]{403, "{\"error\":\"refused\"}"};
                }
                int userId = ++lastUserId;
                byte[] token = new byte[16];
                random.nextBytes(token);
                tokens.put(userId, hex(token));
                JSONObject reply = new JSONObject();
                reply.put("token", tokens.get(userId));
                reply.put("activated_at", String.valueOf(System.currentTimeMillis() / 1000));
                reply.put("user_id", userId);
                return new Object[]{200, reply.toString()};
            }
            case "/abc/servers/": {
                JSONObject request = new JSONObject(body);
                if (refusedPackages.contains(exchange.getRequestHeaders().getFirst("X-App-Package-Name"))
                        || !tokens.containsKey(request.optInt("user_id"))) {
                    return new Object[]{403, "{\"error\":\"unknown user\"}"};
                }
                return new Object[]{200, new String(Files.readAllBytes(serverList.toPath()), StandardCharsets.UTF_8)};
            }
            case "/abc/remain/": {
                JSONObject request = new JSONObject(body);
                if (!knownUser(request)) {
                    return new Object[]{401, "{\"error\":\"unknown user\"}"};
                }
                JSONObject reply = new JSONObject();
                reply.put("auto_renewing", false);
                reply.put("expire_time", 0L);
                reply.put("product_id", "");
                reply.put("request_time", System.currentTimeMillis());
                return new Object[]{200, reply.toString()};
            }
            case "/abc/ping_result/":
                pingResults.add(new JSONObject(body));
                return new Object[]{200, "{\"result\":\"ok\"}"};
            case "/abc/conn_log/":
                connectionLogs.add(new JSONObject(body));
                return new Object[]{200, "{\"result\":\"ok\"}"};
            case "/mms/account/v1/oauth/login":
            case "/mms/account/v1/oauth/logout": {
                JSONObject request = new JSONObject(body);
                if (!knownUser(request)) {
                    return new Object[]{401, "{\"error\":\"unknown user\"}"};
                }
                if (path.endsWith("login")) {
                    accounts.put(request.optInt("user_id"), request.optInt("platform_type") + ":" + request.optString("platform_uid"));
                } else {
                    accounts.remove(request.optInt("user_id"));
                }
                JSONObject vip = new JSONObject().put("product_id", "").put("expire_at_ms", 0L).put("auto_renew_status", 0);
                return new Object[]{200, new JSONObject().put("vip", vip).toString()};
            }
            case "/fb/v1/reports/":
                feedbacks.add(new JSONObject(body));
                return new Object[]{200, "{\"result\":\"ok\"}"};
            default:
                if (PURCHASE_PATHS.contains(path)) {
                    purchases.add(body);
                    return new Object[]{200, "{\"verified\":false}"};
                }
                if (BONUS_PATHS.contains(path)) {
                    bonuses.add(body);
                    return new Object[]{200, "{\"bonus\":false}"};
                }
                return new Object[]{404, "{\"error\":\"not found\"}"};
        }
    }

    /** Whether the request's user_id and token are those that activation gave. */
    private boolean knownUser(JSONObject request) {
        String token = tokens.get(request.optInt("user_id"));
        return token != null && token.equals(request.optString("token"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
