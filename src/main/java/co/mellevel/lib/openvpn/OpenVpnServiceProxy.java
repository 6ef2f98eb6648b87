/*
 * Starts and ends one OpenVPN session for ACVpnService: writes client.conf, opens the management
 * socket and runs OpenVpnManagementThread on it, launches the openvpn executable, and builds the
 * tun from the settings the management thread hands over (IFCONFIG, ROUTE, DNSSERVER ... then
 * OPENTUN). A new launch waits for the previous process to end and goes ahead only while
 * setAllowWaitingConnect(true) holds.
 */
package co.mellevel.lib.openvpn;

import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.util.StatLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OpenVpnServiceProxy {
    private final ACVpnService service;
    private volatile boolean allowWaitingConnect = true;
    private volatile OpenVpnManagementThread management;
    private volatile Thread managementThread;
    private volatile Process process;

    private boolean networkKnown;
    private String networkId;

    // tun settings, gathered from NEED-OK requests until OPENTUN
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String[]> routes = new ArrayList<>();
    private final List<String> routesV6 = new ArrayList<>();
    private String domain;
    private String localIp;
    private int localPrefix;
    private String localIpV6;
    private int mtu = 1500;
    private String lastTunConfig;

    public OpenVpnServiceProxy(ACVpnService service, Handler handler) {
        this.service = service;
    }

    public void setAllowWaitingConnect(boolean allow) {
        allowWaitingConnect = allow;
    }

    public boolean isRunning() {
        Thread thread = managementThread;
        return thread != null && thread.isAlive();
    }

    public boolean startOpenVpn(ConnectParams params) {
        if (params == null) {
            return false;
        }

        // end the session still running, so its status 0 comes before the new one starts
        Thread previous = managementThread;
        if (previous != null && previous.isAlive()) {
            management.stopVPN(true);
            try {
                previous.join(2000);
            } catch (InterruptedException ignored) {
            }
        }

        try {
            VpnUtils.writeOvpnConfig(service, params);
        } catch (IOException e) {
            StatLogger.error("openvpn", "Cannot write the config: " + e);
            return false;
        }
        final String[] argv = OpenVpnHelper.buildCommandLine(service);
        if (argv == null) {
            StatLogger.error("openvpn", "No openvpn executable");
            return false;
        }

        // a socket file left by an earlier session makes the bind fail
        new File(service.getCacheDir(), "mgmtsocket").delete();
        OpenVpnManagementThread mt = new OpenVpnManagementThread(service, this, VpnManager.getInstance(service).getCurrentServer());
        if (!mt.openManagementInterface()) {
            return false;
        }
        management = mt;
        managementThread = new Thread(mt, "OpenVPNManagementThread");
        managementThread.start();

        final Process previousProcess = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runProcess(argv, previousProcess);
            }
        }, "OpenVPNProcessThread").start();
        return true;
    }

    private void runProcess(String[] argv, Process previousProcess) {
        if (previousProcess != null) {
            try {
                if (!previousProcess.waitFor(3, TimeUnit.SECONDS)) {
                    previousProcess.destroy();
                }
            } catch (InterruptedException ignored) {
            }
        }
        if (!allowWaitingConnect) {
            return;
        }

        Process p;
        try {
            ProcessBuilder builder = new ProcessBuilder(argv);
            builder.redirectErrorStream(true);
            p = builder.start();
        } catch (IOException e) {
            StatLogger.error("openvpn", "Cannot start openvpn: " + e);
            return;
        }
        process = p;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                StatLogger.log("openvpn", line);
            }
            int code = p.waitFor();
            StatLogger.log("openvpn", "Process exited with " + code);
        } catch (IOException | InterruptedException e) {
            StatLogger.log("openvpn", "Process ended: " + e);
        }
    }

    public void close(boolean auth, boolean noReconnect) {
        OpenVpnManagementThread mt = management;
        // the session's own end (its status 0) stops nothing: it would take a drop for a stop asked for
        if (mt != null && Thread.currentThread() != managementThread) {
            // a stop the user or the system asked for is no failure of the server
            mt.stopVPN(auth || noReconnect);
        }
    }

    /**
     * Network off pauses the session, back on resumes it, and a switch to another network tells
     * OpenVPN of the change.
     */
    public void notifyNetworkInfo(NetworkInfo info) {
        boolean on = info != null && info.isConnected();
        String id = on ? info.getType() + "/" + info.getExtraInfo() : null;
        boolean known = networkKnown;
        String last = networkId;
        networkKnown = true;
        networkId = id;

        OpenVpnManagementThread mt = management;
        if (mt == null || !isRunning()) {
            return;
        }
        mt.setNetworkOn(on);
        if (!known) {
            return;
        }
        if (!on) {
            if (last != null) {
                mt.pause();
            }
        } else if (last == null) {
            mt.resume();
        } else if (!last.equals(id)) {
            mt.networkChanged(false);
        }
    }

    public synchronized void addDnsServer(String address) {
        dnsServers.add(address);
    }

    public synchronized void setDomain(String domain) {
        this.domain = domain;
    }

    public synchronized void addRoute(String dest, String mask, String gateway, String device) {
        int prefix = prefixOf(mask);
        if (prefix >= 0) {
            routes.add(new String[]{dest, String.valueOf(prefix), gateway, device});
        }
    }

    public synchronized void addRouteV6(String network, String device) {
        routesV6.add(network);
    }

    public synchronized void setLocalIp(String ip, String mask, int mtu, String mode) {
        int prefix = prefixOf(mask);
        if (prefix < 0) {
            // net30/p2p give the peer address in place of a netmask
            prefix = "net30".equals(mode) ? 30 : 32;
        }
        this.localIp = ip;
        this.localPrefix = prefix;
        this.mtu = mtu;
    }

    public synchronized void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public synchronized void setLocalIpV6(String address) {
        this.localIpV6 = address;
    }

    /**
     * NOACTION keeps the tun OpenVPN already holds when nothing changed since it was opened.
     */
    public synchronized String getTunReopenStatus() {
        return tunConfig().equals(lastTunConfig) ? "NOACTION" : "OPEN_BEFORE_CLOSE";
    }

    public synchronized ParcelFileDescriptor openTun() {
        if (localIp == null && localIpV6 == null) {
            return null;
        }
        ParcelFileDescriptor pfd = null;
        try {
            VpnService.Builder builder = service.createVpnBuilder();
            if (localIp != null) {
                builder.addAddress(localIp, localPrefix);
            }
            if (localIpV6 != null) {
                String[] parts = localIpV6.split("/");
                builder.addAddress(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 128);
            }
            for (String dns : dnsServers) {
                builder.addDnsServer(dns);
            }
            if (domain != null) {
                builder.addSearchDomain(domain);
            }
            for (String[] route : routes) {
                // a route through a gateway outside the tun's network (net_gateway) stays out of the tunnel
                if (route[3] != null || localIp == null || route[2] == null || sameNetwork(route[2], localIp, localPrefix)) {
                    builder.addRoute(route[0], Integer.parseInt(route[1]));
                }
            }
            for (String route : routesV6) {
                String[] parts = route.split("/");
                builder.addRoute(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 128);
            }
            builder.setMtu(mtu);
            builder.setSession(OpenVpnManagementThread.sVpnSessionName);
            pfd = builder.establish();
            lastTunConfig = tunConfig();
        } catch (Exception e) {
            StatLogger.error("openvpn", "Cannot open the tun: " + e);
        }

        dnsServers.clear();
        routes.clear();
        routesV6.clear();
        domain = null;
        localIp = null;
        localIpV6 = null;
        return pfd;
    }

    private String tunConfig() {
        String config = localIp + "/" + localPrefix + " " + localIpV6 + " " + mtu + " " + dnsServers + " " + domain
                + " " + routesV6;
        for (String[] route : routes) {
            config += " " + Arrays.toString(route);
        }
        return config;
    }

    /** The prefix length of a contiguous netmask, e.g. 255.255.255.0 gives 24; else -1. */
    private static int prefixOf(String mask) {
        long bits = toBits(mask);
        if (bits < 0) {
            return -1;
        }
        int prefix = Long.bitCount(bits);
        long expected = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        return bits == expected ? prefix : -1;
    }

    private static boolean sameNetwork(String a, String b, int prefix) {
        long x = toBits(a);
        long y = toBits(b);
        long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        return x >= 0 && y >= 0 && (x & mask) == (y & mask);
    }

    private static long toBits(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long bits = 0;
        try {
            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return -1;
                }
                bits = (bits << 8) | value;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return bits;
    }
}
