/*
 * Keeps a process-wide, shuffled pool of API server URLs drawn from manifest metadata and a remote
 * JSON config, and hands them out through rotating cursors. Each entry is either free or vip.
 * pickServer returns the next entry whose vip flag matches ServerCache.isVip(), and
 * pickBypassServer returns the next entry currently flagged to bypass the VPN. shuffleServers
 * marks up to two candidates of each kind, and resolveServerIps turns those candidates into at
 * most two IPv4 addresses while setting the bypassVpn flags that pickBypassServer reads. Every
 * public method synchronizes on the class, guarding the shared list and both indices.
 */
package co.mellevel.lib.server;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.mellevel.lib.stat.a.FirebaseConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyServerPool {
    /**
     * Seeded from the clock once, and used both for shuffling and for choosing the starting
     * serverIndex.
     */
    private static Random random;
    private static List<ProxyServer> servers;
    /**
     * Each index is where the next scan starts. A pick moves its index onto the entry it returns,
     * and the matching advance method steps past that entry.
     */
    private static int serverIndex = 0;
    private static int bypassIndex = 0;

    static {
        servers = new ArrayList<>();
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Reads up to four free URLs and one vip URL from metadata, skipping empty values; addServer
     * ignores duplicate URLs. Each call adds to the existing list, then reshuffles and resets both
     * indices even when nothing new was added.
     */
    public synchronized static void loadServers(Context context) {
        String vpn1 = VpnUtils.getMetaDataString(context, "vpn_sdk_api1", null);
        if (!TextUtils.isEmpty(vpn1)) {
            addServer(vpn1, false);
        }

        String vpn2 = VpnUtils.getMetaDataString(context, "vpn_sdk_api2", null);
        if (!TextUtils.isEmpty(vpn2)) {
            addServer(vpn2, false);
        }

        String vpn3 = VpnUtils.getMetaDataString(context, "vpn_sdk_api3", null);
        if (!TextUtils.isEmpty(vpn3)) {
            addServer(vpn3, false);
        }

        String vpn4 = VpnUtils.getMetaDataString(context, "vpn_sdk_api4", null);
        if (!TextUtils.isEmpty(vpn4)) {
            addServer(vpn4, false);
        }

        String vip = VpnUtils.getMetaDataString(context, "vpn_sdk_vip", null);
        if (!TextUtils.isEmpty(vip)) {
            addServer(vip, true);
        }

        shuffleServers();
    }

    public synchronized static String pickServer() {
        int size = servers.size();
        if (size == 0) {
            return "https://api.proxy-sdk.example/";
        }
        // Scans size entries starting at serverIndex and wraps around. For example, with size 4
        // and serverIndex 3, it checks 3, then i 4, 5 and 6 map to 0, 1 and 2. The first entry
        // whose vip flag equals the user's VIP state becomes the new serverIndex.
        for (int i = serverIndex; i < serverIndex + size; i++) {
            ProxyServer server = i >= servers.size() ? servers.get(i - size) : servers.get(i);
            if (server.vip == ServerCache.isVip()) {
                serverIndex = i % size;
                return server.url;
            }
        }

        // When no entry of the matching kind exists, it falls back to whatever entry sits first
        // after the last shuffle, vip or not.
        return servers.get(0).url;
    }

    public synchronized static String pickBypassServer() {
        int size = servers.size();
        if (size == 0) {
            return "https://api.proxy-sdk.example/";
        }
        // Uses the same wrap-around scan but matches on bypassVpn, which stays false on every
        // entry until resolveServerIps has run.
        for (int i = bypassIndex; i < bypassIndex + size; i++) {
            ProxyServer server = i >= servers.size() ? servers.get(i - size) : servers.get(i);
            if (server.bypassVpn) {
                bypassIndex = i % size;
                return server.url;
            }
        }

        // With no bypass entry, it defers to pickServer, which may move serverIndex.
        return pickServer();
    }

    public synchronized static List<String> resolveServerIps() {
        List<ProxyServer> freeServers = new ArrayList<>();
        List<ProxyServer> vipServers = new ArrayList<>();
        // Every entry's bypassVpn is cleared in this loop and then set again only for candidates
        // whose URL yields an address below.
        for (ProxyServer server : servers) {
            if (server.pendingBypassVpn) {
                if (server.vip) {
                    vipServers.add(server);
                } else {
                    freeServers.add(server);
                }
            }
            server.bypassVpn = false;
        }

        // Matches four dotted octets of 0 to 255 anywhere in the URL. A URL with a host name and
        // no literal address contributes nothing.
        Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
        List<String> ips = new ArrayList<>();
        // VIP users draw from vip candidates first. Free candidates are used only when no vip
        // candidate yields an address, so a VIP result never mixes the two kinds.
        if (ServerCache.isVip() && !vipServers.isEmpty()) {
            for (ProxyServer server : vipServers) {
                Matcher matcher = pattern.matcher(server.url);
                if (matcher.find()) {
                    ips.add(matcher.group());
                    server.bypassVpn = true;
                }
                // Collection stops at two addresses, which is also the per-kind candidate limit
                // set by shuffleServers.
                if (ips.size() == 2) {
                    break;
                }
            }

            if (!ips.isEmpty()) {
                return ips;
            }
        }

        for (ProxyServer server : freeServers) {
            Matcher matcher = pattern.matcher(server.url);
            if (matcher.find()) {
                ips.add(matcher.group());
                server.bypassVpn = true;
            }
            if (ips.size() == 2) {
                break;
            }
        }

        return ips;
    }

    /**
     * Steps past the current entry and wraps to 0 at the end. With an empty list, the index stays
     * 0.
     */
    public synchronized static void advanceBypassIndex() {
        bypassIndex++;
        if (bypassIndex >= servers.size()) {
            bypassIndex = 0;
        }
    }

    public synchronized static void advanceServerIndex() {
        serverIndex++;
        if (serverIndex >= servers.size()) {
            serverIndex = 0;
        }
    }

    /**
     * Randomizes the order, flags the first two vip and first two free entries in that new order
     * as pendingBypassVpn, and clears the flag on the rest. bypassVpn itself is left alone until
     * resolveServerIps runs.
     */
    private static void shuffleServers() {
        if (servers.isEmpty()) {
            return;
        }

        Collections.shuffle(servers, random);

        int cnt = 2;
        int cntVip = 2;
        for (ProxyServer server : servers) {
            if (server.vip) {
                if (cntVip > 0) {
                    server.pendingBypassVpn = true;
                    cntVip--;
                } else {
                    server.pendingBypassVpn = false;
                }
            } else {
                if (cnt > 0) {
                    server.pendingBypassVpn = true;
                    cnt--;
                } else {
                    server.pendingBypassVpn = false;
                }
            }
        }

        // serverIndex restarts at a random position in [0, size), while bypassIndex restarts at 0.
        serverIndex = random.nextInt(servers.size());
        bypassIndex = 0;
    }

    /**
     * ProxyServer.equals detects duplicates by URL only, so a repeated URL keeps the vip flag from
     * its first addition. The return value tells whether the list grew.
     */
    private static boolean addServer(String url, boolean vip) {
        ProxyServer proxyServer = new ProxyServer(url, vip);
        if (!servers.contains(proxyServer)) {
            servers.add(proxyServer);
            return true;
        }

        return false;
    }

    /**
     * Adds URLs from the "server" and "vip" arrays of the remote config, and skips either array
     * when it is absent. The pool is reshuffled only when a URL was actually added, so an
     * unchanged config keeps the current order and indices. A thrown error is logged, and URLs
     * added before it stay in the list without a reshuffle.
     */
    public synchronized static void loadRemoteServers() {
        try {
            JSONObject json = FirebaseConfigManager.getRemoteJsonObject("proxy_server_config");
            if (null == json) {
                return;
            }

            boolean changed = false;
            JSONArray server = json.optJSONArray("server");
            for (int i = 0; null != server && i < server.length(); i++) {
                String api = server.getString(i);
                if (!TextUtils.isEmpty(api) && addServer(api, false)) {
                    changed = true;
                }
            }

            JSONArray vipArray = json.optJSONArray("vip");
            for (int i = 0; null != vipArray && i < vipArray.length(); i++) {
                String vip = vipArray.getString(i);
                if (!TextUtils.isEmpty(vip) && addServer(vip, true)) {
                    changed = true;
                }
            }

            if (changed) {
                shuffleServers();
            }
        } catch (Throwable ignored) {
            Crashlytics.logException(ignored);
        }
    }

    /**
     * Equality is by URL alone, which the contains check in addServer relies on.
     */
    private static class ProxyServer {
        String url;
        /**
         * bypassVpn is the live flag read by pickBypassServer, while pendingBypassVpn marks the
         * candidates chosen at shuffle time.
         */
        boolean bypassVpn = false;
        boolean vip;
        boolean pendingBypassVpn = false;

        ProxyServer(String url, boolean vip) {
            this.url = url;
            this.vip = vip;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ProxyServer) {
                return TextUtils.equals(url, ((ProxyServer) o).url);
            }
            return super.equals(o);
        }

        @Override
        public String toString() {
            return "{proxy: " + url + " bypassVpn: " + bypassVpn + "  vip: " + vip + "  pendingBypassVpn: " + pendingBypassVpn + '}';
        }
    }
}
