/*
 * Runs the app side of the OpenVPN management interface over a local filesystem socket,
 * translating management messages into VPN service calls and replies. openManagementInterface()
 * must bind the listening socket before run() starts, because run() blocks in accept() on it,
 * keeps the one connection, and closes the listener. Each read is split into lines by
 * processBuffer and dispatched by handleLine to handlers that configure the tunnel through
 * vpnProxy and answer through sendCommand. Descriptors arriving as ancillary data queue in
 * pendingFds until a PROTECTFD request uses them. Hold release and pause timeouts run as delayed
 * tasks on the main-looper handler, and the static active list lets stopVPN signal every running
 * instance. When the loop ends, a score for the server is written to the stats database.
 */
package co.mellevel.lib.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.TrafficMonitor;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.ConnRecord;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.StatLogger;

import com.crashlytics.android.Crashlytics;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnManagementThread implements Runnable, OpenVpnManagement {
    /**
     * Sent as "bytecount 2" after each hold release, so OpenVPN reports BYTECOUNT lines every 2
     * seconds.
     */
    public static final int BYTE_COUNT_INTERVAL = 2;
    /**
     * Holds every instance from early in run() until its finally block; stopVPN walks it while
     * holding its lock, so one call stops all instances.
     */
    private static final Vector<OpenVpnManagementThread> active = new Vector<>();
    public static String sVpnSessionName = "OpenVPN";

    private final Handler handler;
    /**
     * Stays 0 until a CONNECTED state arrives, and a PROXY message resets it to 0; run's finally
     * and setState's reconnect check both test it against 0.
     */
    private long connectedAt = 0;
    private ACVpnService vpnService;
    private ManagementListener listener;
    private LocalSocket bindSocket;
    private LocalServerSocket serverSocket;
    private LocalSocket clientSocket;
    private OpenVpnServiceProxy vpnProxy;
    private long startedAt;
    private ServerInfo vpnProfile;
    /**
     * Last value given to setState; handleAuthFailure reports it with the error.
     */
    private int currentState;
    /**
     * All four ports stay 0 unless loadDropPortConfig finds a full config, and are sent in that
     * case as "drop-ports 0,0,0,0".
     */
    private int udpPortStart = 0;
    private int udpPortEnd = 0;
    private int tcpPortStart = 0;
    private int tcpPortEnd = 0;
    /**
     * FIFO queue: descriptors are appended in arrival order and each PROTECTFD request takes the
     * oldest.
     */
    private LinkedList<FileDescriptor> pendingFds = new LinkedList<FileDescriptor>();
    /**
     * Lets releaseHold space out releases that come within 5 seconds of each other.
     */
    private long lastHoldReleaseAt = 0;
    private long bytesIn = 0;
    private long bytesOut = 0;

    /**
     * Copied from stopVPN's argument; when true, run's finally skips reporting the server result
     * and saveTrafficStat never gives a short session a negative rate.
     */
    private volatile boolean stopRequested = false;

    /**
     * True from a HOLD message until releaseHold; networkChanged, resume and sendSigusr1 pick
     * their command based on it.
     */
    private boolean holdActive = false;
    private volatile boolean networkOn = true; //当前网络状态，没有网络时不释放hold
    /**
     * True while a network change or pause is being handled; lets PROXY proceed, keeps setState
     * from treating RECONNECTING as a drop, and is cleared on CONNECTED or stopVPN.
     */
    private volatile boolean paused = false;
    /**
     * Both are loaded from prefs in run(); the reward expiry checks in handleByteCount and
     * handlePassword run only when both are positive.
     */
    private long disconnectTimeout = 0;
    private long timeoutStartAt = 0;
    private boolean bonusVip = false;
    private final Runnable releaseHoldTask = new Runnable() {
        @Override
        public void run() {
            // networkOn is checked again when the task runs because the network may have gone down
            // after handleHold posted it.
            if (networkOn) {
                releaseHold();
            }
        }
    };

    // 超时后关闭VPN服务
    private final Runnable pauseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Posted 40 s ahead by networkChanged and resume and removed on CONNECTED, stopVPN or
            // thread exit, so it runs only if the tunnel does not reconnect in that window;
            // clearing allowConnect also blocks new connections.
            vpnService.allowConnect = false;
            stopVPN(true);
        }
    };

    /**
     * The service doubles as the listener, and the handler is bound to the main looper so delayed
     * tasks run there rather than on the reading thread.
     */
    public OpenVpnManagementThread(ACVpnService vpnService, OpenVpnServiceProxy vpnProxy, ServerInfo server) {
        this.vpnService = vpnService;
        this.listener = vpnService;
        this.vpnProxy = vpnProxy;
        startedAt = System.currentTimeMillis();
        vpnProfile = server;
        loadDropPortConfig();
        handler = new Handler(vpnService.getMainLooper());
    }

    private static String signData(String b64data) {
        // Returns null for every input, so handlePkSign always takes its null branch.
        return null;
    }

    /**
     * Closes the listening and bound sockets but not the accepted client; synchronized with
     * closeClientSocket so stopVPN from another thread and run's finally do not interleave, and
     * nulling the fields makes repeat calls do nothing.
     */
    private synchronized void closeSockets() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (bindSocket != null) {
                bindSocket.close();
            }
        } catch (Throwable e) {
        }
        serverSocket = null;
        bindSocket = null;
    }

    private void loadDropPortConfig() {
        // Reads the "drop_p2p" config, which holds two-element "udp" and "tcp" arrays, e.g.
        // {"udp":[1000,2000],"tcp":[3000,4000]} gives "drop-ports 1000,2000,3000,4000".
        JSONObject object = FirebaseConfigManager.getRemoteJsonObject("drop_p2p");
        if (object == null) {
            return;
        }

        // VIP用户不拦截
        if (!object.optBoolean("include_vip", false) && ServerCache.isVip()) {
            return;
        }

        // A missing or short array throws and is ignored; if only "tcp" is bad, the UDP range
        // already parsed stays set and the TCP range stays 0.
        try {
            JSONArray udpRange = object.getJSONArray("udp");
            udpPortStart = udpRange.getInt(0);
            udpPortEnd = udpRange.getInt(1);

            JSONArray tcpRange = object.getJSONArray("tcp");
            tcpPortStart = tcpRange.getInt(0);
            tcpPortEnd = tcpRange.getInt(1);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleLine(String line) {
        StatLogger.log("openvpn", ">:" + line);
        if (line.startsWith(">") && line.contains(":")) {
            String[] parts = line.split(":", 2);
            String command = parts[0].substring(1);
            String argument = parts[1];

            int commandId;

            switch (command) {
                case "INFO":
                    commandId = 0;
                    break;
                case "HOLD":
                    commandId = 2;
                    break;
                case "PASSWORD":
                    commandId = 1;
                    break;
                case "NEED-OK":
                    commandId = 3;
                    break;
                case "BYTECOUNT":
                    commandId = 4;
                    break;
                case "STATE":
                    commandId = 5;
                    break;
                case "PROXY":
                    commandId = 6;
                    break;
                case "LOG":
                    commandId = 7;
                    break;
                case "PK_SIGN":
                    commandId = 8;
                    break;
                case "INFOMSG":
                    commandId = 9;
                    break;
                default:
                    commandId = -1;
            }

            switch (commandId) {
                case 0:
                    return;
                case 1:
                    handlePassword(argument);
                    break;
                case 2:
                    handleHold(argument);
                    break;
                case 3:
                    handleNeedOk(argument);
                    return;
                case 4:
                    handleByteCount(argument);
                    return;
                case 5:
                    handleState(argument);
                    break;
                case 6:
                    // PROXY starts a new connection attempt, so timing restarts here and
                    // connectedAt returns to 0, which makes run's finally choose the disconnect
                    // stat unless CONNECTED follows.
                    startedAt = System.currentTimeMillis();
                    connectedAt = 0;
                    // The attempt continues only if the service connected recently or a pause or
                    // network change is in progress; otherwise the VPN is stopped and further
                    // connects are blocked.
                    if (vpnService.isRecentlyConnected() || paused) {
                        handleProxy(argument);
                    } else {
                        StatAgent.logEvent(vpnService, "disallow_process_proxy");
                        vpnService.allowConnect = false;
                        stopVPN(true);
                    }
                    break;
                case 7:
                    break;
                case 8:
                    handlePkSign(argument);
                    return;
                case 9:
                    StatLogger.log("openvpn", "INFOMSG:" + argument);
                    break;
                default:
                    StatLogger.log("openvpn", "MGMT: Got unrecognized command" + line);
                    break;
            }

        } else if (line.startsWith("PROTECTFD: ")) {
            // Takes the oldest queued descriptor; pollFirst gives null when none has arrived, and
            // then nothing is protected.
            FileDescriptor fdtoprotect = pendingFds.pollFirst();
            if (fdtoprotect != null)
                protectFd(fdtoprotect);

        }

    }

    /**
     * Handles every complete line and returns the text after the last newline, which run() keeps
     * and puts in front of the next read; e.g. "A\r\nB\nC" handles "A" and "B" and returns "C".
     */
    private String processBuffer(String pendingInput) {

        while (pendingInput.contains("\n")) {
            String[] tokens = pendingInput.split("\\r?\\n", 2);
            handleLine(tokens[0]);

            if (tokens.length == 1)
                // No second part, newline was at the end
                pendingInput = "";
            else
                pendingInput = tokens[1];
        }

        return pendingInput;
    }

    private void handleNeedOk(String needed) {
        int begin = needed.indexOf('\'') + 1;
        int end = needed.indexOf('\'', begin);
        String cmd = needed.substring(begin, end);
        String[] parts = needed.split(":", 2);
        String applies = parts[1];
        String result;

        int commandId;
        switch (cmd) {
            case "PROTECTFD":
                commandId = 0;
                break;
            case "DNSSERVER":
                commandId = 1;
                break;
            case "DNS6SERVER":
                commandId = 2;
                break;
            case "DNSDOMAIN":
                commandId = 3;
                break;
            case "ROUTE":
                commandId = 4;
                break;
            case "ROUTE6":
                commandId = 5;
                break;
            case "IFCONFIG":
                commandId = 6;
                break;
            case "IFCONFIG6":
                commandId = 7;
                break;
            case "PERSIST_TUN_ACTION":
                commandId = 8;
                break;
            case "OPENTUN":
                commandId = 9;
                break;
            default:
                commandId = -1;
        }

        switch (commandId) {
            case 0:
                // Uses the oldest descriptor received as ancillary data and answers ok whatever
                // protectFd manages.
                protectFd(pendingFds.pollFirst());
                result = "ok";
                break;

            case 9:
                // On success sendTunFd has already sent the ok reply carrying the tun descriptor,
                // so returning here avoids a second reply.
                if (sendTunFd(cmd, applies)) {
                    return;
                } else {
                    result = "cancel";
                }
                break;

            case 1:
            case 2:
                vpnProxy.addDnsServer(applies);
                result = "ok";
                break;

            case 3:
                vpnProxy.setDomain(applies);
                result = "ok";
                break;

            case 4:
                // Five fields pass fields 0, 1, 2 and 4, skipping field 3; three or four fields
                // pass the first three with null; fewer fields add no route yet still reply ok.
                String[] routeparts = applies.split(" ");
                if (routeparts.length == 5) {
                    vpnProxy.addRoute(routeparts[0], routeparts[1], routeparts[2], routeparts[4]);
                    result = "ok";
                } else {
                    if (routeparts.length >= 3) {
                        vpnProxy.addRoute(routeparts[0], routeparts[1], routeparts[2], null);
                    }
                    result = "ok";
                }
                break;

            case 5:
                String[] routev6parts = applies.split(" ");
                // Expects at least two space-separated fields.
                vpnProxy.addRouteV6(routev6parts[0], routev6parts[1]);
                result = "ok";
                break;

            case 6:
                String[] ifconfigparts = applies.split(" ");
                int mtu = Integer.parseInt(ifconfigparts[2]);
                vpnProxy.setLocalIp(ifconfigparts[0], ifconfigparts[1], mtu, ifconfigparts[3]);
                result = "ok";
                break;

            case 7:
                String[] ifconfig6parts = applies.split(" ");
                // Field 1 is the MTU and is applied before the IPv6 address in field 0.
                int mtu6 = Integer.parseInt(ifconfig6parts[1]);
                vpnProxy.setMtu(mtu6);
                vpnProxy.setLocalIpV6(ifconfig6parts[0]);
                result = "ok";
                break;

            case 8:
                // The reply is whatever vpnProxy returns instead of "ok".
                result = vpnProxy.getTunReopenStatus();
                break;

            default:
                StatLogger.warn("openvpn", "Unkown needok command " + needed);
                return;
        }

        // Locale.US keeps formatting independent of the device locale.
        String cmdresult = String.format(Locale.US, "needok '%s' %s\n", cmd, result);
        sendCommand(cmdresult);
    }

    /**
     * The type is the text between the first two single quotes. A "Verification Failed" line is
     * treated as an auth error, and any other line is a credential request. A malformed line
     * throws StringIndexOutOfBoundsException and is silently ignored.
     */
    private void handlePassword(String argument) {
        try {

            if (argument.startsWith("Auth-Token:")) {
                // We don't need to store the auth token
                return;
            }

            int p1 = argument.indexOf('\'');
            int p2 = argument.indexOf('\'', p1 + 1);
            String type = argument.substring(p1 + 1, p2);

            if (argument.startsWith("Verification Failed")) {
                handleAuthFailure(type, argument.substring(p2 + 1));

                // 错误码为2001时重置服务器缓存
                int error = 0;
                try {
                    // For an argument ending in "['2001']", the text between "['" and "']" gives
                    // error 2001; anything unparsable leaves error at 0.
                    p1 = argument.indexOf("['");
                    p2 = argument.indexOf("']");
                    String errorCode = argument.substring(p1 + 2, p2);
                    error = Integer.valueOf(errorCode);
                } catch (Exception e) {/* */}
                if (error == 2001) {
                    // While a reward timer is running, this failure is also flagged as an expired
                    // reward, before cached ping and server-list times are cleared and the list is
                    // rebuilt.
                    if (disconnectTimeout > 0 && timeoutStartAt > 0) {
                        VpnPrefs.setShowRewardExpired(vpnService, true);
                    }
                    VpnPrefs.clearPingAndServerListTime(vpnService);
                    VpnPrefs.resetUpdateUserInfoTime(vpnService);
                    VpnManager.getInstance(vpnService).resetServerList(true);
                }
            } else {
                String cmd = "username '%s' %s\n";
                String userName = VpnUtils.getOrCreateUserName(vpnService);
                // The suffix is added only when the user is VIP and a reward is pending, as read
                // at the start of run().
                if (ServerCache.isVip() && bonusVip) {
                    userName += "_bonus_vip";
                }

                // For a private-key request the generated user name is sent as the password.
                if (type.equals("Private Key")) {
                    cmd = "password '%s' %s\n";
                    cmd = String.format(Locale.US, cmd, type, quoteArg(userName));
                    sendCommand(cmd);
                } else if (type.equals("Auth")) {
                    cmd = "username '%s' %s\n";
                    cmd = String.format(Locale.US, cmd, type, quoteArg(userName));
                    sendCommand(cmd);

                    String password = VpnUtils.getOrCreateUserPasswd(vpnService);
                    cmd = "password '%s' %s\n";
                    cmd = String.format(Locale.US, cmd, type, quoteArg(password));
                    sendCommand(cmd);

                } else {

                    String error = String.format(Locale.US, "Openvpn requires Authentication type '%s' but no password/key information available", type);
                    StatLogger.error("openvpn", error);
                }
            }
        } catch (StringIndexOutOfBoundsException sioob) {
        }
    }

    /**
     * Every proxy request is answered with no proxy, whatever the parameter.
     */
    private void handleProxy(String proxyparam) {
        sendCommand("proxy NONE\n");
    }

    /**
     * The pk-sig reply spans several lines and ends with an "END" line; with no signature the
     * block goes out empty and the VPN is stopped without stopRequested set.
     */
    private void handlePkSign(String data) {
        String signed_string = signData(data);
        if (signed_string == null) {
            sendCommand("pk-sig\n");
            sendCommand("\nEND\n");
            stopVPN(false);
        } else {
            sendCommand("pk-sig\n");
            sendCommand(signed_string);
            sendCommand("\nEND\n");
        }
    }

    /**
     * Field 1 of the comma-separated argument is the state name, e.g. "1600,CONNECTED,SUCCESS"
     * gives "CONNECTED"; names not listed change nothing, and parse errors are swallowed.
     */
    private void handleState(String argument) {
        try {
            String[] parts = argument.split(",");
            if (parts.length > 1) {
                String currentStage = parts[1];

                int mState;
                switch (currentStage) {
                    case "GET_CONFIG":
                        mState = 2;
                        break;
                    case "RECONNECTING":
                        mState = 4;
                        break;
                    case "WAIT":
                        mState = 0;
                        break;
                    case "CONNECTED":
                        mState = 3;
                        break;
                    case "AUTH":
                        mState = 1;
                        break;
                    default:
                        mState = -1;
                        break;
                }
                switch (mState) {
                    case 0:
                        setState(10);
                        break;
                    case 1:
                        setState(5);
                        break;
                    case 2:
                        setState(7);
                        break;
                    case 3:
                        // Runs before connectedAt is updated, so its 10 s check compares against
                        // the previous connect: after PROXY (connectedAt 0) it records, but a
                        // second CONNECTED within 10 s does not.
                        saveConnectionStat();
                        connectedAt = System.currentTimeMillis();
                        setState(8);

                        // Reaching CONNECTED ends the pause and cancels the 40 s shutdown armed by
                        // networkChanged or resume.
                        paused = false;
                        handler.removeCallbacks(pauseTimeoutTask); //停止自动断开VPN任务
                        break;
                    case 4:
                        setState(9);
                        break;
                    default:
                        break;

                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * paused is set first so the RECONNECTING that follows is not treated as a drop by setState. A
     * held OpenVPN is simply released; otherwise it is told of the change, with "samenetwork" when
     * the network did not change. In both cases the VPN is shut down if CONNECTED does not come
     * within 40 s.
     */
    public void networkChanged(boolean sameNetwork) {
        paused = true;
        if (holdActive) {
            releaseHold();
        } else {
            if (sameNetwork)
                sendCommand("network-change samenetwork\n");
            else
                sendCommand("network-change\n");
        }
        handler.postDelayed(pauseTimeoutTask, 40000);//触发断开VPN通道的任务
    }

    /**
     * Binds a filesystem-namespace socket in the cache directory, trying up to 8 times 300 ms
     * apart (about 2.4 s), then wraps its descriptor as the listening socket with a 5 s timeout.
     * Returns false when binding or wrapping fails, and run() must not be started then.
     */
    public boolean openManagementInterface() {
        // Could take a while to open connection
        String tmpDir = vpnService.getCacheDir().getAbsolutePath();
        String socketName = tmpDir + "/mgmtsocket";

        bindSocket = new LocalSocket();

        //把端点和socket绑定起来
        int tries = 8;
        // bindSocket can be nulled by closeSockets on another thread, which also ends the loop.
        while (tries > 0 && bindSocket != null && !bindSocket.isBound()) {
            try {
                // 适合进程间通信
                bindSocket.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignore) {
                }
            }
            tries--;
        }

        if (bindSocket == null || !bindSocket.isBound()) {
            StatLogger.error("openvpn", "Management server socket unbound");
            closeSockets();
            return false;
        }

        try {
            bindSocket.setSoTimeout(5000);
            serverSocket = new LocalServerSocket(bindSocket.getFileDescriptor());
        } catch (Throwable e) {
            closeSockets();
            return false;
        }
        return true;
    }

    @Override
    public void pause() {
        // Sends SIGUSR1 only when OpenVPN is not in hold.
        paused = true;
        sendSigusr1();
    }

    @Override
    public void resume() {
        // Does nothing unless OpenVPN is in hold; then it releases it and arms the same 40 s
        // shutdown as networkChanged.
        if (holdActive) {
            paused = true;
            releaseHold();
            handler.postDelayed(pauseTimeoutTask, 40000);
        }
    }

    @Override
    public void run() {
        setState(2);
        // Reward timing and the bonus flag are read once per run, so later pref changes do not
        // affect this connection.
        disconnectTimeout = VpnPrefs.getRewardedTimeMillis(vpnService);
        timeoutStartAt = VpnPrefs.getRewardedTimestamp(vpnService);
        bonusVip = VpnPrefs.isPendingReward(vpnService);
        try {
            synchronized (active) {
                active.add(this);
            }

            setState(3);

            byte[] buffer = new byte[2048];

            String pendingInput = "";

            // Wait for a client to connect
            clientSocket = serverSocket.accept();
            InputStream instream = clientSocket.getInputStream();

            //client socket连接成功后关闭监听socket
            closeSockets();

            sendCommand("version 2\n");

            while (true) {
                int numbytesread = instream.read(buffer);
                if (numbytesread == -1 || clientSocket == null)
                    break;

                FileDescriptor[] fds = null;

                try {
                    // Descriptors sent with this read come as ancillary data and must be taken
                    // now, before the next read.
                    fds = clientSocket.getAncillaryFileDescriptors();
                } catch (IOException e) {
                    StatLogger.log("openvpn", "IOException1", e);
                }

                if (fds != null) {
                    Collections.addAll(pendingFds, fds);
                }

                // Each chunk is decoded alone and added to the unfinished line left over from
                // earlier reads.
                String input = new String(buffer, 0, numbytesread, "UTF-8");

                pendingInput = pendingInput + input;
                pendingInput = processBuffer(pendingInput);
            }
        } catch (IOException e) {
            StatLogger.log("openvpn", "IOException2", e);
        } catch (Throwable e) {
            StatLogger.log("openvpn", "unexpected exception", e);
        } finally {
            handler.removeCallbacks(releaseHoldTask);
            handler.removeCallbacks(pauseTimeoutTask);
            closeClientSocket();
            closeSockets();
            setState(0);
            synchronized (active) {
                active.remove(this);
            }
            // connectedAt still 0 means CONNECTED never arrived after the last PROXY, which counts
            // as a failed attempt; otherwise the score depends on duration and traffic.
            if (connectedAt == 0) {
                saveDisconnectStat();
            } else {
                saveTrafficStat();
            }

            if (!stopRequested) {
                ServerCache.switchServer(vpnService.getApplicationContext(), vpnProfile);
            }
        }
    }

    /**
     * Volatile because other threads call it; while false, hold is not released and RECONNECTING
     * is not reported to the listener.
     */
    public void setNetworkOn(boolean networkOn) {
        this.networkOn = networkOn;
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        handler.removeCallbacks(releaseHoldTask);
        handler.removeCallbacks(pauseTimeoutTask);

        boolean connection = false;
        paused = false;
        stopRequested = replaceConnection;
        synchronized (active) {
            for (OpenVpnManagementThread mt : active) {
                connection = mt.sendCommand("signal SIGINT\n");
                mt.closeClientSocket();
                mt.closeSockets();
            }
        }

        return connection;
    }

    /**
     * Escapes backslash, double quote and newline, and adds double quotes when anything was
     * escaped or the text is empty or contains a space, '#' or ';'. For example a b becomes "a b"
     * and x"y becomes "x\"y"; null becomes an empty string with no quotes.
     */
    private static String quoteArg(String s) {
        if (s == null)
            return "";
        String escaped = s.replace("\\", "\\\\");
        escaped = escaped.replace("\"", "\\\"");
        escaped = escaped.replace("\n", "\\n");
        if (!escaped.equals(s) || escaped.equals("") || escaped.contains(" ") || escaped.contains("#") || escaped.contains(";")) {
            return "\"" + escaped + "\"";
        } else {
            return s;
        }
    }

    /**
     * Finds or creates this server's record, sets its key, marks it connected and adds one to the
     * connect count. A manually chosen server gains 2 score points, which is also copied to the
     * profile. Database errors drop the update silently.
     */
    private void saveConnectionStat() {
        if (System.currentTimeMillis() - connectedAt <= 10 * 1000) {
            return;
        }

        if (vpnProfile == null) {
            return;
        }

        StatRoomDatabase database = StatRoomDatabase.getInstance(vpnService);
        if (database == null) {
            return;
        }

        ConnRecord record;
        try {
            record = database.connDao().findByServerIp(vpnProfile.host);
        } catch (Exception e) {
            return;
        }
        if (record == null) {
            record = new ConnRecord();
            record.serverIp = vpnProfile.host;
            record.score = vpnProfile.scoreRecord;
        }
        record.serverAttribute = VpnUtils.buildServerKey(vpnProfile);
        record.changed = true;
        record.connTimes++;

        if (!VpnManager.getInstance(vpnService).isAutoSelect()) {
            record.score += 2;
            vpnProfile.scoreRecord = record.score;
        }

        try {
            database.connDao().insert(record);
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulling the field makes run()'s loop exit after its next read and makes sendCommand return
     * false.
     */
    private synchronized void closeClientSocket() {
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
        } catch (Exception e) {/* */}
        clientSocket = null;
    }

    // Handle hold command
    private void handleHold(String argument) {
        holdActive = true;

        String[] holdTimeSplit = argument.split(":");
        int holdSeconds = Integer.parseInt(holdTimeSplit[1]);

        if (networkOn) {
            handler.postDelayed(releaseHoldTask, holdSeconds * 1000);
        }
    }

    /**
     * Releases that come within 5 s of the last one first sleep 3 s on the calling thread. The
     * same commands follow every release: release, byte-count reporting, state reporting and the
     * drop-port ranges.
     */
    private void releaseHold() {
        handler.removeCallbacks(releaseHoldTask);
        long now = System.currentTimeMillis();
        if (now - lastHoldReleaseAt < 5000) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
        }

        holdActive = false;
        lastHoldReleaseAt = System.currentTimeMillis();
        sendCommand("hold release\n");
        sendCommand("bytecount " + BYTE_COUNT_INTERVAL + "\n");
        sendCommand("state on\n");
        sendCommand("drop-ports " + udpPortStart + "," + udpPortEnd + "," + tcpPortStart + "," + tcpPortEnd + "\n");
    }

    /**
     * 发送命令给openvpn管理接口
     */
    private boolean sendCommand(String cmd) {
        try {
            if (clientSocket != null && clientSocket.getOutputStream() != null) {
                clientSocket.getOutputStream().write(cmd.getBytes());
                clientSocket.getOutputStream().flush();
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * A RECONNECTING state (9) after a connection, outside a pause, counts as a dropped link.
     * Connects are blocked, a reconnect may be requested, and all instances are stopped. State 9
     * is not reported while the network is off.
     */
    private void setState(int state) {
        if (state == 9 && connectedAt > 0 && !paused) {
            vpnService.allowConnect = false;

            //auto reconnect
            JSONObject object = FirebaseConfigManager.getRemoteJsonObject("ping_config");
            if (object != null && object.optBoolean("reconnect", false) && VpnUtils.isNetworkConnected(vpnService)) {
                int maxMinutes = object.optInt("minutes_disable_reconnect", 60);
                boolean vipAlwaysReconnect = object.optBoolean("vip_always_reconnect", true);
                // Whole minutes since connecting, rounded down; e.g. 59.9 minutes gives 59, which
                // passes the default limit of 60, while a non-VIP at 90 minutes gets no reconnect.
                int minutesConnected = (int) ((System.currentTimeMillis() - connectedAt) / 1000 / 60);
                if (minutesConnected <= maxMinutes || (vipAlwaysReconnect && ServerCache.isVip())) {
                    VpnManager.getInstance(vpnService).requestReconnect();
                }
            }

            stopVPN(false);
        }
        this.currentState = state;
        if (listener != null) {
            try {
                if (state != 9 || networkOn) {
                    listener.onStatus("ov", state);
                }
            } catch (Exception e) {/* */}
        }
    }

    /**
     * Checks reward expiry first, e.g. with timeoutStartAt T and disconnectTimeout 3600000 the VPN
     * stops on the first report after T+3600000. Otherwise "12345,678" stores 12345 bytes in and
     * 678 out as running totals; malformed text is ignored.
     */
    private void handleByteCount(String mgmtMessage) {
        if (disconnectTimeout > 0 && timeoutStartAt > 0) {
            long now = System.currentTimeMillis();
            //超过vip时间，主动中断vpn服务
            if ((now - timeoutStartAt) > disconnectTimeout) {
                VpnPrefs.setShowRewardExpired(vpnService, true);
                VpnManager.getInstance(vpnService).resetServerList(true);
                stopVPN(false);
                return;
            }
        }
        try {
            int comma = mgmtMessage.indexOf(',');
            long in = Long.parseLong(mgmtMessage.substring(0, comma));
            long out = Long.parseLong(mgmtMessage.substring(comma + 1));

            bytesIn = in;
            bytesOut = out;

            TrafficMonitor.updateTotals(in, out);
        } catch (Exception e) {
        }
    }

    /**
     * Only a "tun" request is served. The tun descriptor's number is wrapped in a FileDescriptor
     * through reflection and attached to the next write, so the needok reply carries it. The
     * attachment is then cleared so later commands do not carry it, and this side's copy is
     * closed. A false result makes handleNeedOk reply cancel.
     */
    private boolean sendTunFd(String needed, String extra) {
        if (!extra.equals("tun")) {
            // We only support tun
            return false;
        }

        ParcelFileDescriptor pfd = vpnProxy.openTun();

        if (pfd == null) {
            return false;
        }
        int fdint = pfd.getFd();

        try {
            //noinspection JavaReflectionMemberAccess
            Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
            FileDescriptor tunFd = new FileDescriptor();
            setInt.invoke(tunFd, fdint);
            FileDescriptor[] fds = new FileDescriptor[]{tunFd};

            clientSocket.setFileDescriptorsForSend(fds);

            // Trigger a send so we can close the fd on our side of the channel
            sendCommand(String.format(Locale.US, "needok '%s' %s\n", needed, "ok"));

            // Set the FileDescriptor to null to stop this mad behavior
            clientSocket.setFileDescriptorsForSend(null);

            pfd.close();

            return true;

        } catch (Exception e) {
            StatLogger.log("openvpn", "Could not send fd over socket", e);
        }

        return false;
    }

    /**
     * Reads the descriptor number through reflection and protects that socket so its traffic
     * bypasses the VPN. This process's copy is closed with Os.close on API 21 and later, or
     * natively on older releases. Any failure is only logged.
     */
    private void protectFd(FileDescriptor fdtoprotect) {
        try {
            //noinspection JavaReflectionMemberAccess,ConstantConditions,BlockedPrivateApi
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            int fdint = (Integer) getInt.invoke(fdtoprotect);

            vpnService.protect(fdint);

            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    Os.close(fdtoprotect);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            } else {
                NativeUtils.jniclose(fdint);
            }

        } catch (Throwable e) {
            StatLogger.log("openvpn", "Failed to retrieve fd from socket " + fdtoprotect + ":" + e);
        }
    }

    /**
     * Duration sets the rate: over 10 min gives 2, over 5 min gives 1, and under 2 min without a
     * requested stop or pause gives -1; all else gives 0. More than 2 MiB of traffic adds 1, e.g.
     * 3 min with 5 MiB gives 1, while 1 min unrequested with 3 MiB gives 0 and nothing is saved.
     */
    private void saveTrafficStat() {
        if (vpnProfile == null) {
            return;
        }

        StatRoomDatabase database = StatRoomDatabase.getInstance(vpnService);
        if (database == null) {
            return;
        }

        long connPeriod = System.currentTimeMillis() - connectedAt;
        int connRate;

        if (connPeriod > 10 * 60 * 1000) {
            connRate = 2;
        } else if (connPeriod > 5 * 60 * 1000) {
            connRate = 1;
        } else if (connPeriod < 120 * 1000 && !stopRequested && !paused) {
            connRate = -1;
        } else {
            connRate = 0;
        }

        if (bytesIn + bytesOut > 1024 * 1024 * 2) {
            connRate += 1;
        }

        if (connRate == 0) {
            return;
        }

        ConnRecord record;
        try {
            record = database.connDao().findByServerIp(vpnProfile.host);
        } catch (Exception ignored) {
            return;
        }
        if (record == null) {
            record = new ConnRecord();
            record.serverIp = vpnProfile.host;
            record.score = vpnProfile.scoreRecord;
        }
        record.serverAttribute = VpnUtils.buildServerKey(vpnProfile);
        record.changed = true;
        record.score += connRate;
        vpnProfile.scoreRecord = record.score;
        try {
            database.connDao().insert(record);
        } catch (Exception ignored) {
        }
    }

    /**
     * A pending automatic hold release is cancelled even when no signal is sent.
     */
    private void sendSigusr1() {
        handler.removeCallbacks(releaseHoldTask);
        if (!holdActive) {
            sendCommand("signal SIGUSR1\n");
        }
    }

    /**
     * Reports the error with the current state and "AUTH:" followed by the type and remaining
     * text, then stops every instance.
     */
    private void handleAuthFailure(String type, String failMsg) {
        if (listener != null) {
            listener.onError("ov", currentState, "AUTH:" + type + failMsg);
        }
        stopVPN(false);
    }

    /**
     * Skipped if less than 10 s have passed since the thread started or the last PROXY; otherwise
     * one point is taken off this server's score and its connect count goes up.
     */
    private void saveDisconnectStat() {
        if (System.currentTimeMillis() - startedAt < 10 * 1000) {
            return;
        }

        if (vpnProfile == null) {
            return;
        }

        StatRoomDatabase database = StatRoomDatabase.getInstance(vpnService);
        if (database == null) {
            return;
        }

        ConnRecord record;
        try {
            record = database.connDao().findByServerIp(vpnProfile.host);
        } catch (Exception e) {
            return;
        }
        if (record == null) {
            record = new ConnRecord();
            record.serverIp = vpnProfile.host;
            record.score = vpnProfile.scoreRecord;
        }
        record.serverAttribute = VpnUtils.buildServerKey(vpnProfile);
        record.changed = true;
        record.connTimes++;

        record.score -= 1;
        vpnProfile.scoreRecord = record.score;

        try {
            database.connDao().insert(record);
        } catch (Exception ignored) {
        }
    }
}
