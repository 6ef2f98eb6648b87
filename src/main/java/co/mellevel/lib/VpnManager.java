/*
 * Runs the app's VPN connection from one process-wide instance. It loads the cached server lists,
 * picks a server and port by account type and preferred protocol, starts ACVpnService with an
 * intent, and reports progress to registered ConnectCallback listeners through a main-thread
 * handler. StepReceiver reacts to server-fetch steps. VpnStatusReceiver, registered on the first
 * setCurrentServer, reacts to service status codes by logging, notifying listeners or scheduling a
 * retry. A retry walks the current server's ports and then moves on to the next allowed server.
 * Volatile flags are shared by the main thread, the executor running onInitialized, and the
 * receivers; a connect requested while onInitialized is still loading stays queued until loading
 * ends.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ReportConnectionLogTask;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.stat.util.AppInfoUtils;

/**
 * Reached only through getInstance or init. The private constructor registers the step receiver
 * and the activity lifecycle callbacks exactly once per process.
 */
public class VpnManager {

    /**
     * Double-checked in init, which is why the field is volatile. It holds only the application
     * context, so the static reference does not keep an activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile VpnManager instance;

    Context context;
    /**
     * Every listener notification, the timeout task and the stop task are posted to this
     * main-looper handler.
     */
    Handler handler;
    /**
     * Only changed on the main thread: addListener and removeListener post their work when called
     * from elsewhere. It is iterated by handler tasks and by receiver callbacks, which also run on
     * the main thread because the receivers are registered without a handler.
     */
    private List<ConnectCallback> listeners;

    /**
     * The server being connected or last connected. startConnectAttempt, tryReconnect and
     * resetServerList replace it as they move to other servers.
     */
    private ServerInfo currentServer;
    /**
     * 20 seconds. It is both the delay for connectTimeoutTask and the threshold checked by
     * isConnectTimedOut.
     */
    private long connectTimeout = 20000L;

    /**
     * Set when a connect is asked for but no server can be used yet. onInitialized and the fetch
     * steps in StepReceiver consume it by calling connectNow. connectNow and ErrorTask clear it.
     */
    private volatile boolean pendingConnect = false;
    /**
     * True from setCurrentServer until status 8 arrives or disconnect runs. While it is true,
     * tryReconnect may retry on a failed status.
     */
    private volatile boolean connecting = false;
    /**
     * Starts true, so a setCurrentServer that comes before onInitialized has loaded the lists is
     * queued instead of connecting against empty lists.
     */
    private volatile boolean serversLoading = true;
    /**
     * When true, findNextServer walks the list in sorted order using the isServerAllowed filter.
     * When false, it looks for candidates that isSameAs the current server.
     */
    private boolean autoSelect = true;
    /**
     * Set by disconnect and cleared by setCurrentServer. While set, connectNow, tryReconnect and
     * ReconnectTask do nothing.
     */
    volatile boolean userStopped;

    /**
     * Set by requestReconnect. On the next failed status, tryReconnect moves to the next server,
     * and ReconnectTask starts the service in foreground mode.
     */
    private volatile boolean needReconnect = false;
    /**
     * Set when ReconnectTask consumes needReconnect. Cleared by the next status 0 or 8; on status
     * 8 a reconnect-success event is logged.
     */
    private volatile boolean reconnectingNow = false;
    /**
     * The last seen result of ServerCache.isVip. StepReceiver compares it with a fresh value to
     * detect a change of account.
     */
    private boolean unifiedUser;

    /**
     * The filter used by isServerAllowed. It starts as FREE or UNIFIED depending on the account,
     * and findNextServer can drop it back to FREE.
     */
    private AccountType autoSelectType = AccountType.FREE;
    /**
     * Index into currentServer.getPorts(). It is reset to 0 whenever a new server is chosen and is
     * sent as the server index in connection logs.
     */
    private int portIndex;
    /**
     * Set by resetServerList(true) so that the next status 0 sends no failure log. Every status 0
     * clears it again.
     */
    private volatile boolean skipNextStatus = false;
    private VpnStatusReceiver statusReceiver;

    /**
     * True when no server list time has been saved yet. It is sent as a property with every
     * logEvent.
     */
    private boolean firstOpen = false;
    /**
     * Stays 0 until the first attempt. Each service start stamps it for isConnectTimedOut.
     */
    private long connectStartTime;
    /**
     * Set on STEP_FAIL_TO_AUTHORIZE and cleared on STEP_FINISH.
     */
    private boolean authFailed = false;
    /**
     * Both counters are loaded from prefs in onInitialized and increased by setCurrentServer.
     * connectNow decreases them again when the attempt never starts, and both are attached to the
     * connection logs.
     */
    private int connectCount = 0;
    private int connectCountTotal = 0;
    /**
     * Marks a network check that was deferred while the app had no started activity. The next
     * first activity start runs it.
     */
    private volatile boolean pendingForegroundCheck = false;
    private AppForegroundTracker lifecycleCallbacks;
    private boolean multiProtoEnabled;
    /**
     * The setter accepts only "ov" or "ipsec". The value "ipsec" makes selection use
     * ServerCache.cachedServers; any other value uses ServerCache.validServers.
     */
    private volatile String preferredProtocol;
    /**
     * Both ban flags are persisted. When set, they stop STEP_FINISH from switching to the banned
     * protocol.
     */
    private volatile boolean banOpenvpn;
    private boolean banIpsec;

    /** @noinspection unused*/
    public void requestReconnect() {
        // Only on API below 26, or when the service may run in the foreground. needReconnect then
        // takes effect on the next status 0, where tryReconnect moves to the next server.
        if (Build.VERSION.SDK_INT < 26 || ACVpnService.isForegroundEnabled(context)) {
            needReconnect = true;
            VpnUtils.setLongPref(context, "connect_time_stamp", System.currentTimeMillis());
        }
    }

    private VpnManager(Context context) {
        // The application context is stored so that the long-lived singleton and its receivers do
        // not hold an activity.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList<>();

        // The protocol settings are restored from prefs. The preferred protocol defaults to "ov",
        // and multi-protocol support defaults to enabled.
        multiProtoEnabled = VpnUtils.getVpnPrefs(this.context).getBoolean("multi_proto_enabled", true);
        preferredProtocol = VpnUtils.getVpnPrefStringWithDefault(this.context, "preferred_protocol", "ov");
        banOpenvpn = VpnUtils.getVpnPrefs(this.context).getBoolean("ban_openvpn1", false);
        banIpsec = VpnUtils.getVpnPrefs(this.context).getBoolean("ban_ipsec", false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(OpenVpnHelper.getActivateAction(this.context));
        filter.addAction(OpenVpnHelper.getReplaceValidServerAction(this.context));
        // Listens for fetch steps and server replacements for the rest of the process lifetime.
        registerAppReceiver(new StepReceiver(), filter);
        // Counts visible activities so that network checks deferred in the background run when the
        // app returns to the foreground.
        lifecycleCallbacks = new AppForegroundTracker();
        ((Application) this.context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The flag overload exists from API 33. Marking the receiver not exported means only
        // broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Keeps a count of started minus stopped activities. A count of 0 means no activity of the app
     * is visible.
     */
    class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
        final VpnManager outer = VpnManager.this;
        private int activityCount = 0;
        private volatile boolean foreground = false;

        private AppForegroundTracker() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            foreground = true;
            // Runs only on the transition from zero started activities, and only if
            // checkNetworkChange deferred a check while in the background.
            if (activityCount == 0 && VpnManager.this.pendingForegroundCheck) {
                VpnManager.this.pendingForegroundCheck = false;
                // The check runs on the task executor, off the main thread.
                TaskExecutor.getInstance().execute(new NetworkCheckTask(this));
            }
            // The count is increased after the check, so that activityCount == 0 above identifies
            // the first activity started.
            activityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // For example, two started activities give a count of 2. Stopping both brings it to 0,
            // which marks the app as background and arms a foreground check.
            activityCount--;
            if (activityCount == 0) {
                foreground = false;
                VpnManager.this.pendingForegroundCheck = true;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        private boolean isForeground() {
            return foreground;
        }
    }

    /**
     * <p>Desc: Refetches the servers when the network differs from the one the servers were tested on</p>
     *
     */
    final void checkNetworkChange() {
        // Skipped while a fetch is already running or when there is no network.
        if (ServerFetcher.isRunning() || !VpnUtils.isNetworkConnected(context)) {
            return;
        }

        String network = VpnPrefs.getTestServerNetwork(context);
        // An empty saved name means no server test was recorded, so there is nothing to compare
        // with.
        if (!TextUtils.isEmpty(network) &&
                !TextUtils.equals(network, VpnUtils.getNetworkName(context))) {
            // A HIGH priority fetch runs at once only in the foreground. In the background the
            // fetch is deferred until onActivityStarted sees the first activity again.
            if (lifecycleCallbacks.isForeground()) {
                TaskExecutor.getInstance().execute(new ServerFetcher(context, TaskPriority.HIGH, true));
            } else {
                pendingForegroundCheck = true;
            }
        }
    }

    /**
     * True only after an attempt has started, when the VPN is still not connected and more than
     * connectTimeout has passed. For example, a start at t checked at t+21000 gives true.
     */
    final boolean isConnectTimedOut() {
        return !isVpnRunning() && connectStartTime > 0L
                && System.currentTimeMillis() - connectStartTime > connectTimeout;
    }

    private void fetchServersIfNotActivated() {
        if (ServerFetcher.isRunning()) {
            return;
        }

        // A fetch is triggered only when no user record or no user id is known.
        if (ServerCache.userInfo == null || ServerCache.userInfo.userId == 0) {
            TaskExecutor.getInstance().execute(new ServerFetcher(context, TaskPriority.HIGH));
        }
    }

    /**
     * Tries, in order: the server in ServerCache.currentServer if it has the same host as
     * currentServer; the first candidate if currentServer uses a protocol other than the preferred
     * one; the candidate with currentServer's host; and finally findNextServer, which also covers
     * a null currentServer. It returns null when the preferred list is missing or empty.
     */
    private ServerInfo chooseServer() {
        ServerInfo server = currentServer;
        if (server != null) {
            ServerInfo selected = ServerCache.currentServer;
            if (selected != null && TextUtils.equals(selected.host, server.host)) {
                return ServerCache.currentServer;
            }
        }

        List<ServerInfo> candidates;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            candidates = ServerCache.cachedServers;
        } else {
            candidates = ServerCache.validServers;
        }

        if (candidates != null && !candidates.isEmpty()) {
            if (currentServer != null) {
                if (!TextUtils.equals(preferredProtocol, currentServer.protocol)) {
                    return candidates.get(0);
                }
                for (ServerInfo candidate : candidates) {
                    if (TextUtils.equals(candidate.host, currentServer.host)) {
                        return candidate;
                    }
                }
            }
            return findNextServer(currentServer);
        }
        return null;
    }

    // True when servers are cached for the current app version
    private boolean isServerListCurrent() {
        int serverListVersion = VpnPrefs.getValidServersVersion(context);
        return ServerCache.hasCachedServers(context) && serverListVersion == AppInfoUtils.getVersionCode(context);
    }

    /**
     * Returns the next server only when the list is non-empty, currentServer is set, and
     * ServerCache.currentServer is null or has a different host. In every other case it returns
     * null, so tryReconnect stops and resetServerList clears currentServer.
     */
    private ServerInfo getFallbackServer() {
        List<ServerInfo> candidates;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            candidates = ServerCache.cachedServers;
        } else {
            candidates = ServerCache.validServers;
        }

        if (candidates != null && !candidates.isEmpty()) {
            ServerInfo server = currentServer;
            if (server != null) {
                ServerInfo selected = ServerCache.currentServer;
                if (selected == null || !TextUtils.equals(selected.host, server.host)) {
                    return findNextServer(currentServer);
                }
            }
        }
        return null;
    }

    /** @noinspection WeakerAccess*/
    public void onInitialized() {
        // When called on the main thread, it hands the work to InitTask on the executor and
        // returns. The loading below runs only on a thread other than the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            TaskExecutor.getInstance().execute(new InitTask(this));
            return;
        }

        // While this is set, setCurrentServer queues its connect instead of selecting from lists
        // that are half loaded.
        serversLoading = true;
        // The daily counters are reset before they are read, so connectCountTotal reflects the
        // current day.
        VpnPrefs.resetDailyConnectIfNeeded(context);
        connectCount = VpnPrefs.getVisibleConnectCount(context);
        connectCountTotal = VpnPrefs.getDailyConnectCount(context);
        firstOpen = VpnPrefs.getServerListTime(context) == 0L;
        ProxyServerPool.loadServers(context);
        ServerCache.userInfo = ServerCache.loadUser(context);
        // Runs before the lists are used, so a protocol switch it makes already decides which list
        // the first selection reads.
        applyAsusIpsecWorkaround();

        this.unifiedUser = ServerCache.isVip();
        this.autoSelectType = this.unifiedUser ? AccountType.UNIFIED : AccountType.FREE;
        ServerCache.validServers = VpnUtils.loadValidServers(context);
        // Servers flagged as VIP but typed as free are treated as VIP servers
        for (ServerInfo info : ServerCache.validServers) {
            if (info.type == AccountType.FREE && info.vip) {
                info.type = AccountType.VIP;
            }
        }
        // Servers are sorted in natural order after the type fix. findNextServer walks them in
        // this order.
        Collections.sort(ServerCache.validServers);

        ServerCache.cachedServers = VpnUtils.loadValidIpsecServers(context);
        if (!ServerCache.cachedServers.isEmpty()) {
            Collections.sort(ServerCache.cachedServers);
        }

        // Cleared once both lists are loaded. From here on, setCurrentServer can connect directly
        // when a cache exists.
        serversLoading = false;

        // The backup group map is replaced as a whole rather than merged.
        ServerCache.serversByGroup.clear();
        ServerCache.serversByGroup.putAll(VpnUtils.loadBackupServers(context));

        ProxyServerPool.loadRemoteServers();
        // A connect queued during loading runs now. Passing false makes start failures end in
        // disconnect rather than throwing on the executor thread.
        if (pendingConnect) {
            connectNow(false);
        }
        // Passing false lets a current cached list notify listeners at once, with only a
        // background refresh. A stale list forces an immediate fetch.
        reportConnectPrepare(false);
        checkNetworkChange();
    }

    public static VpnManager getInstance(Context context) {
        VpnManager.init(context);
        return instance;
    }

    /**
     * Only the first call creates the instance. The context passed to later calls is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }
    }

    /**
     * Called by setCurrentServer with true, so an IllegalStateException from starting the service
     * (which startService can throw on API 26+ for a background app) reaches that caller. The
     * onInitialized and StepReceiver paths pass false.
     */
    private void connectNow(boolean throwOnStartFailure) {
        // Cleared first. The no-server path below sets it again so that a later fetch retries.
        this.pendingConnect = false;

        if (userStopped || ACVpnService.isVpnRunning()) {
            return;
        }

        this.currentServer = chooseServer();
        if (currentServer == null) {
            // With no server available, the connect stays queued and a fetch is forced. The
            // StepReceiver ping-success or finish steps then call connectNow again.
            pendingConnect = true;
            reportConnectPrepare(true);
            return;
        }

        try {
            // A non-null intent means the VPN permission is still needed
            Intent intent = VpnService.prepare(this.context);
            if (intent != null) {
                // The attempt is not counted. PrepareTask forwards the permission intent to
                // listeners, who must ask the user and call setCurrentServer again.
                connectCount--;
                connectCountTotal--;
                handler.post(new PrepareTask());
                return;
            }
        } catch (Throwable ignore) {
            // An exception from VpnService.prepare is reported to listeners as error 4.
            handler.post(new ErrorTask(4));
            return;
        }

        // Each fresh connect starts at the first port of the chosen server.
        this.portIndex = 0;
        boolean success;
        try {
            success = startConnectAttempt(false);
        } catch (IllegalStateException e) {
            if (throwOnStartFailure) {
                throw e;
            }
            success = false;
            // disconnect marks the session stopped and schedules the service stop in 10 seconds.
            disconnect();
        }

        if (success) {
            handler.post(new ConnectingTask());
        } else {
            // A failed start does not count toward the visible or daily connect counts.
            connectCount--;
            connectCountTotal--;
        }
    }

    /**
     * Returns true when the service start was issued, or when the connect was deferred for lack of
     * a server. Returns false after other errors, reporting error 3 one second later. An
     * IllegalStateException is rethrown to the caller. When asForeground is true, it uses
     * startForegroundService where allowed.
     */
    private boolean startConnectAttempt(boolean asForeground) {
        // Cancels the timeout of any earlier attempt, so only the newest attempt is armed.
        handler.removeCallbacks(connectTimeoutTask);

        try {
            int iteratorCount = 0;
            String currHost = currentServer.host;
            boolean changedToValidServer = false;
            //noinspection ConstantConditions
            while (portIndex >= currentServer.getPorts().size() && iteratorCount < 5) {
                iteratorCount++;

                this.portIndex = 0;
                this.currentServer = findNextServer(currentServer);
                // With no next server, the connect is queued and a fetch is forced. The method
                // still returns true, so the caller treats the attempt as started.
                if (currentServer == null) {
                    pendingConnect = true;
                    reportConnectPrepare(true);
                    return true;
                }
                changedToValidServer = true;

                if (TextUtils.equals(currHost, currentServer.host)) {
                    break;
                }
            }

            if (changedToValidServer) {
                // After a server change, the stored user-info time and the ping and server-list
                // times are reset.
                VpnPrefs.resetUpdateUserInfoTime(context);
                VpnPrefs.clearPingAndServerListTime(context);
            }
            // Cancels any pending stop so that it cannot stop the service just started.
            handler.removeCallbacks(stopServiceTask);

            // An ipsec connect passes only the host to the service. An ov connect passes the
            // ConnectParams for the current port.
            if (TextUtils.equals(currentServer.protocol, "ipsec")) {
                Intent intent = new Intent(context, ACVpnService.class);
                intent.putExtra("protocol", "ipsec");
                intent.putExtra("server_address", currentServer.host);
                // Foreground start is used only on API 26+, for reconnects the service requested,
                // and when the foreground service is enabled.
                if (Build.VERSION.SDK_INT >= 26 && asForeground && ACVpnService.isForegroundEnabled(context)) {
                    intent.putExtra("foreground_service", true);
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                connectStartTime = System.currentTimeMillis();
                // Arms the 20-second timeout. Status 8 or the next attempt cancels it.
                handler.postDelayed(connectTimeoutTask, connectTimeout);
            } else {
                // Throws IndexOutOfBoundsException if the loop above ended with no port left. That
                // case is handled below as having no server.
                ConnectParams connectPort = currentServer.getPorts().get(portIndex);
                Intent intent = new Intent(context, ACVpnService.class);
                intent.putExtra("protocol", "ov");
                intent.putExtra("connect_port", connectPort);
                if (Build.VERSION.SDK_INT >= 26 && asForeground && ACVpnService.isForegroundEnabled(context)) {
                    intent.putExtra("foreground_service", true);
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                connectStartTime = System.currentTimeMillis();
                handler.postDelayed(connectTimeoutTask, connectTimeout);
            }
        } catch (Throwable e) {
            // Treated like having no usable server: the connect is queued, a fetch is forced, and
            // the method returns true.
            if (e instanceof IndexOutOfBoundsException) {
                pendingConnect = true;
                reportConnectPrepare(true);
                return true;
            } else if (e instanceof IllegalStateException) {
                // Rethrown so that connectNow or ReconnectTask can disconnect and report it.
                throw e;
            } else {
                Crashlytics.logException(e);
                handler.postDelayed(new ErrorTask(3), 1000L);
            }
            return false;
        }

        return true;
    }

    /** @noinspection unused*/
    public void sendVpnCommand(String command) {
        ACVpnService.setSessionName(command);
    }

    public ServerInfo getCurrentServer() {
        return currentServer;
    }

    /** @noinspection unused*/
    public boolean isAutoProtocolEnabled() {
        // The local pref, true by default, wins. Once it has been cleared, the remote
        // protocol_config's force_to_switch decides, and it defaults to false when the key or the
        // config is absent.
        boolean autoProtocol = VpnUtils.getVpnPrefs(context).getBoolean("apply_default_protocol", true);
        if (autoProtocol) {
            return true;
        }
        JSONObject jsonObject = FirebaseConfigManager.getRemoteJsonObject("protocol_config");
        if (jsonObject != null) {
            autoProtocol = jsonObject.optBoolean("force_to_switch", false);
        }
        return autoProtocol;
    }

    /** @noinspection unused*/
    public boolean isAutoSelect() {
        return autoSelect;
    }

    public boolean isVpnRunning() {
        return ACVpnService.isVpnConnected();
    }

    /** @noinspection unused*/
    public boolean isBanIpsec() {
        return banIpsec;
    }

    /**
     * Notifies every listener of the failure code with its name. It also logs an error event whose
     * key depends on the preferred protocol.
     */
    private class ErrorTask implements Runnable {
        private int errorCode;

        ErrorTask(int code) {
            errorCode = code;
        }

        @Override
        public void run() {
            // Clearing this stops a later fetch step from starting a connect that has already been
            // reported as failed.
            VpnManager.this.pendingConnect = false;
            for (ConnectCallback listener : listeners) {
                listener.onFailed(errorCode, VpnErrorCodes.getErrorName(errorCode));
            }

            if (TextUtils.equals(VpnManager.this.preferredProtocol, "ipsec")) {
                VpnManager.this.logEvent("vpn_4_connect_error_ipsec");
            } else {
                VpnManager.this.logEvent("vpn_4_connect_error");
            }
        }
    }

    /**
     * Applies only on API 21 or 22, for one device brand compared without case, when ipsec is not
     * banned and auto protocol is allowed. It switches to ipsec and clears the default-protocol
     * pref, so isAutoProtocolEnabled then depends on remote config.
     */
    private void applyAsusIpsecWorkaround() {
        String brand = Build.BRAND;
        int sdkInt = Build.VERSION.SDK_INT;
        if (!banIpsec && isAutoProtocolEnabled() && (sdkInt == 21 || sdkInt == 22) && !TextUtils.isEmpty(brand)) {
            if (brand.equalsIgnoreCase("asus")) {
                VpnManager.this.setPreferredProtocol("ipsec");
                clearDefaultProtocol();
            }
        }
    }

    private boolean isServerAllowed(ServerInfo server) {
        // A null filter falls back to FREE, and the condition is recorded as a non-fatal exception
        // instead of crashing the switch.
        if (autoSelectType == null) {
            autoSelectType = AccountType.FREE;
            Crashlytics.logException(new NullPointerException("Null Auto Select Server Type"));
        }

        // UNIFIED accepts any server flagged vip except isNetflix ones. FREE accepts only non-vip
        // servers. VIP and CUSTOM require an exact type match and no isNetflix flag. For example,
        // with VIP selected, a server whose type is CUSTOM is rejected.
        switch (autoSelectType) {
            case UNIFIED:
                return !server.isNetflix() && server.vip;

            case FREE:
                return !server.vip;

            case VIP:
            case CUSTOM:
                return !server.isNetflix() && server.type == autoSelectType;

            default:
                return false;
        }
    }

    public void addListener(ConnectCallback listener) {
        if (listener == null) {
            return;
        }

        // Duplicates are ignored. Calls made off the main thread are posted, so the list is only
        // changed on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } else {
            handler.post(new AddListenerTask(this, listener));
        }
    }

    public void removeListener(ConnectCallback listener) {
        if (listener == null) {
            return;
        }

        // A listener not in the list is simply not found. Calls made off the main thread are
        // posted, as in addListener.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            listeners.remove(listener);
        } else {
            handler.post(new RemoveListenerTask(this, listener));
        }
    }

    /** @noinspection WeakerAccess*/
    public void reportConnectPrepare(boolean required) {
        // With a current cached list and no forced fetch, listeners are told the servers are
        // ready, and a HIGH priority refresh runs only if the fetcher reports idle. Otherwise an
        // IMMEDIATE fetch starts unless one is already running. For example, after an app update
        // the version check fails and forces the immediate fetch.
        if (isServerListCurrent() && !required) {
            handler.post(new PrepareNotifyTask());
            if (ServerFetcher.isIdle(context)) {
                TaskExecutor.getInstance().execute(new ServerFetcher(context, TaskPriority.HIGH));
            }
        } else if (!ServerFetcher.isRunning()) {
            TaskExecutor.getInstance().execute(new ServerFetcher(context, TaskPriority.IMMEDIATE));
        }
    }

    public void disconnect() {
        // Clears the connect stamp and every connect and reconnect flag. A status 0 that arrives
        // later therefore neither retries nor counts as a reconnect.
        VpnUtils.setLongPref(context, "connect_time_stamp", 0L);
        userStopped = true;
        connecting = false;
        needReconnect = false;
        reconnectingNow = false;

        // Stops the service from accepting new connects. The stop task is removed and posted
        // again, so at most one stop is pending, 10 seconds out.
        ACVpnService.setAllowConnect(false);
        handler.removeCallbacks(stopServiceTask);
        handler.postDelayed(stopServiceTask, 10000L);
    }

    /**
     * Drops every vip server from both lists, sorts them and saves them again, and returns to FREE
     * auto selection at port 0. With resetUserInfo it also zeroes the VIP expiry, clears the
     * reward state and saves the user, and marks the next status to be skipped.
     */
    public void resetServerList(boolean resetUserInfo) {
        this.unifiedUser = false;

        List<ServerInfo> remainList = new ArrayList<>();
        for (ServerInfo serverInfo : ServerCache.validServers) {
            if (!serverInfo.vip) {
                remainList.add(serverInfo);
            }
        }
        ServerCache.validServers = remainList;
        Collections.sort(ServerCache.validServers);
        VpnUtils.saveValidServers(context, ServerCache.validServers);

        remainList = new ArrayList<>();
        for (ServerInfo serverInfo : ServerCache.cachedServers) {
            if (!serverInfo.vip) {
                remainList.add(serverInfo);
            }
        }
        ServerCache.cachedServers = remainList;
        Collections.sort(ServerCache.cachedServers);
        VpnUtils.saveValidIpsecServers(context, ServerCache.cachedServers);

        autoSelectType = AccountType.FREE;
        this.autoSelect = true;
        portIndex = 0;

        if (currentServer != null) {
            // Only an existing server is replaced. getFallbackServer may return null here, for
            // example when ServerCache.currentServer still has the same host.
            currentServer = getFallbackServer();
        }

        if (resetUserInfo && ServerCache.userInfo != null) {
            skipNextStatus = true;
            RemainInfo info = ServerCache.userInfo.getVipInfo();
            if (info != null) {
                info.setExpireTime(0);
            }

            VpnPrefs.clearRewardState(context);
            ServerCache.saveUser(context, ServerCache.userInfo, true);
        }
    }

    /** @noinspection WeakerAccess*/
    public void setCurrentServer(ServerInfo server) {
        // Entry point of a user connect. It clears the stop and reconnect state before choosing,
        // so userStopped cannot block the new attempt.
        VpnUtils.setLongPref(context, "connect_time_stamp", System.currentTimeMillis());
        connecting = true;
        needReconnect = false;
        reconnectingNow = false;
        userStopped = false;
        currentServer = server;

        // Counted up front. connectNow takes the count back if the attempt never starts.
        connectCount++;
        connectCountTotal++;
        // The status receiver is registered on the first connect only and reused afterwards.
        if (statusReceiver == null) {
            statusReceiver = new VpnStatusReceiver();
            registerAppReceiver(statusReceiver, new IntentFilter(OpenVpnHelper.getBroadcastStatusAction(context)));
        }

        // The connect is queued while lists are loading or when nothing is cached. In the second
        // case a fetch is requested, and onInitialized or a StepReceiver step runs connectNow
        // later.
        if (serversLoading || !ServerCache.hasCachedServers(context)) {
            pendingConnect = true;
            if (!serversLoading) {
                reportConnectPrepare(false);
            }
        } else {
            // Passing true lets an IllegalStateException from starting the service reach this
            // caller.
            connectNow(true);
        }
    }

    /** @noinspection WeakerAccess*/
    public ServerInfo findNextServer(ServerInfo currServer) {
        List<ServerInfo> candidates;
        if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
            candidates = ServerCache.cachedServers;
        } else {
            candidates = ServerCache.validServers;
        }

        if (candidates == null || candidates.size() <= 0) {
            return null;
        }

        if (autoSelect || currServer == null) {
            // The walk from the current position is skipped when a FREE server is current under a
            // non-FREE filter; in that case selection starts again from the top below. For
            // example, in the list [A,B,C] with B current, C is returned if allowed, and A, B and
            // C are never revisited.
            if (currServer != null && (currServer.type != AccountType.FREE || autoSelectType == AccountType.FREE)) {
                int currIndex = candidates.indexOf(currServer);
                if (currIndex == -1) {
                    for (ServerInfo candidate : candidates) {
                        if (isServerAllowed(candidate)) {
                            return candidate;
                        }
                    }
                } else if (currIndex + 1 < candidates.size()) {
                    for (int i = currIndex + 1; i < candidates.size(); i++) {
                        ServerInfo candidate = candidates.get(i);
                        if (isServerAllowed(candidate)) {
                            return candidate;
                        }
                    }
                } else {
                    // Reached when the current server is the last one. It wraps to the first
                    // allowed server and forces a fetch, since the list is used up.
                    ServerInfo autoSelectedServer = null;
                    for (ServerInfo candidate : candidates) {
                        if (isServerAllowed(candidate)) {
                            autoSelectedServer = candidate;
                            break;
                        }
                    }

                    reportConnectPrepare(true);
                    return autoSelectedServer;
                }

                // Returns null when none of the servers after the current one passes the filter.
                return null;
            }

            for (ServerInfo candidate : candidates) {
                if (isServerAllowed(candidate)) {
                    return candidate;
                }
            }

            // A VIP user with no allowed server falls back to the FREE filter, unless a fetch is
            // running, and gets the first server of the list.
            if (ServerCache.isVip()) {
                if (!ServerFetcher.isRunning()) {
                    setAutoSelectType(AccountType.FREE);
                }
                return candidates.get(0);
            }
        } else {
            // The variable meet records that the entry with the current host has been passed. The
            // next isSameAs match after it is returned, and the loop below falls back to the first
            // match.
            boolean meet = false;
            for (ServerInfo candidate : candidates) {
                if (candidate.isSameAs(currServer)) {
                    if (meet) {
                        return candidate;
                    } else if (TextUtils.equals(candidate.host, currServer.host)) {
                        meet = true;
                    }
                }
            }

            for (ServerInfo candidate : candidates) {
                if (candidate.isSameAs(currServer)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Repeats until every listener returns a delay of 0 for the current server, waiting the
     * largest requested delay between rounds, and then posts ConnectSuccessTask. For example,
     * delays of 0 and 300 rerun the check after 300 ms.
     */
    private class ListenerPollTask implements Runnable {
        @Override
        public void run() {
            long max = 0;
            for (ConnectCallback listener : listeners) {
                long delay = listener.getConnectedDelay(currentServer);
                if (delay > max) {
                    max = delay;
                }
            }

            if (0 == max) {
                handler.post(new ConnectSuccessTask());
                return;
            }

            // there's still someone waiting for notification
            handler.postDelayed(this, max);
        }
    }

    /**
     * A single instance, so removeCallbacks in startConnectAttempt and in the receiver cancels the
     * exact runnable that was posted.
     */
    private Runnable connectTimeoutTask = new ConnectTimeoutTask(this);

    /** @noinspection WeakerAccess*/
    public void disableIpsec() {
        // The ban is persisted so that the constructor restores it. Clearing the default-protocol
        // pref prevents the automatic protocol switching from applying by default.
        banIpsec = true;
        setPreferredProtocol("ov");
        clearDefaultProtocol();
        VpnUtils.getVpnPrefs(context).edit().putBoolean("ban_ipsec", true).apply();
    }

    /** @noinspection WeakerAccess*/
    public void sendPendingIntent(PendingIntent intent) {
        ACVpnService.setConfigureIntent(intent);
    }

    public void setAutoSelectType(AccountType type) {
        this.autoSelectType = type;
    }

    /** @noinspection WeakerAccess*/
    public void clearDefaultProtocol() {
        // Once this is false, isAutoProtocolEnabled defers to the remote protocol_config.
        VpnUtils.getVpnPrefs(context).edit().putBoolean("apply_default_protocol", false).apply();
    }

    /** @noinspection WeakerAccess*/
    public void logEvent(String key) {
        // Every event carries first_open, connection state, wifi state and country.
        Map<String, String> props = new HashMap<>();
        props.put("first_open", String.valueOf(firstOpen));
        props.put("vpn_connected", ACVpnService.isVpnConnected() ? "yes" : "no");
        props.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        props.put("country", AppInfoUtils.getCountry(context));
        StatAgent.logEvent(context, key, props);
    }

    /** @noinspection unused*/
    public void disableOpenvpn() {
        banOpenvpn = true;
        setPreferredProtocol("ipsec");
        clearDefaultProtocol();
        VpnUtils.getVpnPrefs(context).edit().putBoolean("ban_openvpn1", true).apply();
    }

    public String getPreferredProtocol() {
        return preferredProtocol;
    }

    /** @noinspection WeakerAccess*/
    public void setPreferredProtocol(String protocol) {
        // Values other than "ipsec" and "ov" are ignored, and the pref and the field are left
        // unchanged.
        if (TextUtils.equals(protocol, "ipsec") ||
                TextUtils.equals(protocol, "ov")) {
            VpnUtils.getVpnPrefs(context).edit().putString("preferred_protocol", protocol).apply();
            preferredProtocol = protocol;
        }
    }

    /** @noinspection unused*/
    public void setMultiProtoEnabled(boolean enabled) {
        VpnUtils.getVpnPrefs(context).edit().putBoolean("multi_proto_enabled", enabled).apply();

        multiProtoEnabled = enabled;
        // Disabling forces "ov". Enabling leaves the current protocol unchanged.
        if (!multiProtoEnabled) {
            setPreferredProtocol("ov");
        }
    }

    /**
     * receiverStatus remembers the last handled status code, so that status 8 notifies once and
     * status 0 reports a disconnect only after some other status. statusTimestamp is the time of
     * the last status 2, status 9 or failure log, and it is sent with each connection log.
     */
    private class VpnStatusReceiver extends BroadcastReceiver {
        private int receiverStatus = 0;
        private long statusTimestamp = 0L;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and is handled as status 0.
            int status = intent.getIntExtra("status", 0);

            if (status == 2) {
                receiverStatus = 2;
                statusTimestamp = System.currentTimeMillis();
            } else if (status == 8) {
                // Only the first 8 after a different status fetches, polls the listeners and sends
                // the success log. Repeated 8s skip this block.
                if (receiverStatus != 8) {
                    receiverStatus = 8;
                    fetchServersIfNotActivated();
                    handler.post(new ListenerPollTask());

                    ReportConnectionLogTask.ConnectionLogBuilder builder = new ReportConnectionLogTask.ConnectionLogBuilder(VpnManager.this.context);
                    builder.setTimeMillis(statusTimestamp);
                    builder.setServer(currentServer);
                    // The port index is reported as the server index of the connection that
                    // succeeded.
                    builder.setServerIndex(portIndex);
                    builder.setCheckRecent(true);
                    builder.setConnCount(connectCount);
                    builder.setDailyConnCount(connectCountTotal);
                    ReportConnectionLogTask task = builder.build();
                    if (task != null) {
                        TaskExecutor.getInstance().execute(task);
                    }
                }
                // Every 8 cancels the connect timeout and ends the connecting phase.
                handler.removeCallbacks(connectTimeoutTask);
                connecting = false;
                if (reconnectingNow) {
                    reconnectingNow = false;
                    StatAgent.logEvent(VpnManager.this.context, "vpn_5_reconnect_success");
                }
            } else if (status == 0) {
                if (reconnectingNow) {
                    reconnectingNow = false;
                }

                // Status 0 with a server selected and no 8 before it counts as a failed attempt
                // and is logged, unless resetServerList asked to skip it.
                if (currentServer != null && receiverStatus != 8) {
                    if (!skipNextStatus) {
                        JSONObject jsonObject = FirebaseConfigManager.getRemoteJsonObject("connect_vpn_param");
                        // The log throttle is 9 seconds unless the remote connect_vpn_param config
                        // gives a timeout.
                        long timeout = 9000;
                        if (jsonObject != null) {
                            timeout = jsonObject.optLong("timeout", 9000);
                        }

                        // An ov attempt the user did not stop logs every failure. An ipsec or
                        // user-stopped one logs only when more than the throttle has passed since
                        // statusTimestamp; for example, a stamp at t and a status 0 at t+10000 log
                        // with the 9000 default. Both branches restart the stamp.
                        if (!userStopped && !TextUtils.equals(preferredProtocol, "ipsec")) {
                            ReportConnectionLogTask.ConnectionLogBuilder builder = new ReportConnectionLogTask.ConnectionLogBuilder(VpnManager.this.context);
                            builder.setTimeMillis(statusTimestamp);
                            builder.setServer(currentServer);
                            builder.setServerIndex(portIndex);
                            builder.setCheckRecent(false);
                            builder.setConnCount(connectCount);
                            builder.setDailyConnCount(connectCountTotal);
                            ReportConnectionLogTask task = builder.build();
                            if (task != null) {
                                TaskExecutor.getInstance().execute(task);
                            }
                            statusTimestamp = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - statusTimestamp > timeout) {
                            ReportConnectionLogTask.ConnectionLogBuilder builder = new ReportConnectionLogTask.ConnectionLogBuilder(VpnManager.this.context);
                            builder.setTimeMillis(statusTimestamp);
                            builder.setServer(currentServer);
                            builder.setServerIndex(portIndex);
                            builder.setCheckRecent(false);
                            builder.setConnCount(connectCount);
                            builder.setDailyConnCount(connectCountTotal);
                            ReportConnectionLogTask task = builder.build();
                            if (task != null) {
                                TaskExecutor.getInstance().execute(task);
                            }
                            statusTimestamp = System.currentTimeMillis();
                        }
                    }
                }

                // The skip covers exactly one status 0.
                skipNextStatus = false;
                // When a retry is scheduled, the status resets quietly. Otherwise listeners hear
                // of the disconnect only if the previous status was not 0, and the service stop is
                // scheduled 10 seconds out.
                if (tryReconnect()) {
                    receiverStatus = 0;
                } else if (receiverStatus != 0) {
                    receiverStatus = 0;
                    handler.post(new DisconnectedTask());
                    handler.removeCallbacks(stopServiceTask);
                    handler.postDelayed(stopServiceTask, 10000L);
                }
            } else if (status == 9) {
                // Status 9 is stamped for the next log and announced to listeners through
                // onReconnecting.
                receiverStatus = 9;
                statusTimestamp = System.currentTimeMillis();
                for (ConnectCallback listener : listeners) {
                    listener.onReconnecting();
                }
            }
        }
    }

    private boolean tryReconnect() {
        // Retries only while a server is set, the user has not stopped, and either a connect is in
        // progress or the service asked for a reconnect.
        if (currentServer == null || userStopped || !(connecting || needReconnect)) {
            return false;
        }

        try {
            // Reconnecting needs the VPN permission already granted
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                return false;
            }
        } catch (Throwable ignore) {
            return false;
        }

        // Retries wait 1 second, or 2 seconds for ipsec.
        long delay = 1000;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            delay = 2000;
        }
        // A service-requested reconnect, or any ipsec retry, moves straight to the next server.
        if (needReconnect || TextUtils.equals(preferredProtocol, "ipsec")) {
            portIndex = 0;
            currentServer = findNextServer(currentServer);
        } else {
            // For ov, the next port of the same server is tried first, but only if some listener's
            // onErrorHandled accepts it. For example, ports [p0,p1] at index 0 move to p1; at
            // index 1 the index becomes 2, past the end, and the fallback server is used.
            portIndex++;
            if (portIndex < currentServer.getPorts().size()) {
                ConnectParams port = currentServer.getPorts().get(portIndex);
                for (ConnectCallback listener : listeners) {
                    if (listener.onErrorHandled(port.port, port.proto)) {
                        handler.postDelayed(new ReconnectTask(), delay);
                        return true;
                    }
                }
            }

            portIndex = 0;
            currentServer = getFallbackServer();
        }

        if (currentServer == null) {
            return false;
        }

        // The new server is used only if some listener accepts it through isServerValid. With no
        // listeners, only a service-requested reconnect goes ahead.
        if (!listeners.isEmpty()) {
            for (ConnectCallback listener : listeners) {
                if (listener.isServerValid(currentServer)) {
                    handler.postDelayed(new ReconnectTask(), delay);
                    return true;
                }
            }
        } else if (needReconnect) {
            handler.postDelayed(new ReconnectTask(), delay);
            return true;
        }

        return false;
    }

    /**
     * Checks the flags again because disconnect or setCurrentServer may have run during the delay.
     * It reads needReconnect before clearing it, so that a service-requested reconnect starts in
     * foreground mode and is logged as a reconnect.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            if (currentServer == null || userStopped || !(connecting || needReconnect)) {
                return;
            }

            boolean byService = needReconnect;
            if (needReconnect) {
                needReconnect = false;
                reconnectingNow = true;

                StatAgent.logEvent(context, "vpn_5_reconnect_start");
            }

            try {
                startConnectAttempt(byService);
            } catch (IllegalStateException e) {
                // A start rejected with IllegalStateException ends the session and reports error 8
                // one second later.
                disconnect();
                handler.postDelayed(new ErrorTask(8), 1000L);
            }

        }
    }

    /**
     * Tells listeners the server lists can be used, and logs a prepare event with the country.
     */
    private class PrepareNotifyTask implements Runnable {
        @Override
        public void run() {
            for (ConnectCallback listener : listeners) {
                listener.onServersReady();
            }

            StatAgent.logEvent(context, "vpn_4_connect_prepare", "country", AppInfoUtils.getCountry(context));
        }
    }

    private class DisconnectedTask implements Runnable {
        @Override
        public void run() {
            for (ConnectCallback listener : listeners) {
                listener.onDisconnected(currentServer);
            }
        }
    }

    private class ConnectingTask implements Runnable {
        @Override
        public void run() {
            for (ConnectCallback listener : listeners) {
                listener.onConnecting(currentServer);
            }
        }
    }

    /**
     * Notifies listeners once ListenerPollTask has found that no listener asks for more delay. The
     * success event key depends on the preferred protocol.
     */
    private class ConnectSuccessTask implements Runnable {
        @Override
        public void run() {
            for (ConnectCallback listener : listeners) {
                listener.onConnected(currentServer);
            }

            if (TextUtils.equals(VpnManager.this.preferredProtocol, "ipsec")) {
                logEvent("vpn_4_connect_succ_ipsec");
            } else {
                logEvent("vpn_4_connect_succ");
            }
        }
    }

    /**
     * Checks permission again on the main thread. Only a non-null intent, meaning consent is still
     * needed, is handed to listeners to launch.
     */
    private class PrepareTask implements Runnable {
        @Override
        public void run() {
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                for (ConnectCallback listener : listeners) {
                    listener.onIntent(intent);
                }
            }
        }
    }

    /**
     * A single instance, so each reschedule removes the exact pending stop before posting it
     * again.
     */
    Runnable stopServiceTask = new StopServiceTask(this);

    /**
     * Handles the activate action, whose step extra gives the fetch progress, and the replace
     * action, which swaps a failing server for another one in the valid list.
     */
    class StepReceiver extends BroadcastReceiver {
        final VpnManager outer = VpnManager.this;
        private StepReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, OpenVpnHelper.getActivateAction(context))) {
                ConnectStep step = (ConnectStep) intent.getSerializableExtra("step");
                if (step == ConnectStep.STEP_REFRESH_USER_INFO) {
                    boolean vip = ServerCache.isVip();
                    // On a change of VIP state, the filter is picked from the old value: a user
                    // who lost VIP goes to FREE and has vip servers removed, and a user who gained
                    // VIP goes to UNIFIED.
                    if (VpnManager.this.unifiedUser != vip) {
                        if (VpnManager.this.unifiedUser) {
                            setAutoSelectType(AccountType.FREE);
                        } else {
                            setAutoSelectType(AccountType.UNIFIED);
                        }

                        VpnManager.this.unifiedUser = vip;
                        if (!VpnManager.this.unifiedUser) {
                            resetServerList(false);
                        }
                    }
                } else if (step == ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC) {
                    // Acts only when the ping result is for the preferred protocol and its list is
                    // non-empty. In that case a queued connect runs, or listeners are told the
                    // servers are ready.
                    boolean nonEmptyIpsec = TextUtils.equals(preferredProtocol, "ipsec") && ServerCache.cachedServers != null && !ServerCache.cachedServers.isEmpty();

                    if (nonEmptyIpsec) {
                        if (pendingConnect) {
                            VpnUtils.setLongPref(VpnManager.this.context, "connect_time_stamp", System.currentTimeMillis());
                            connectNow(false);
                        } else {
                            handler.post(new PrepareNotifyTask());
                        }
                    }
                } else if (step == ConnectStep.STEP_PING_SERVER_SUCCESS) {
                    boolean nonEmptyOpenvpn = TextUtils.equals(preferredProtocol, "ov") && ServerCache.validServers != null && !ServerCache.validServers.isEmpty();

                    if (nonEmptyOpenvpn) {
                        if (pendingConnect) {
                            VpnUtils.setLongPref(VpnManager.this.context, "connect_time_stamp", System.currentTimeMillis());
                            connectNow(false);
                        } else {
                            handler.post(new PrepareNotifyTask());
                        }
                    }
                } else if (step == ConnectStep.STEP_FINISH) {
                    // When fetching ends with an empty list for the preferred protocol, it
                    // switches to the other protocol if auto protocol is allowed, that list has
                    // servers and that protocol is not banned. Otherwise listeners receive error
                    // 2. For example, preferring ipsec with no ipsec servers but valid ov servers
                    // switches to "ov" and continues.
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        if (ServerCache.cachedServers == null || ServerCache.cachedServers.isEmpty()) {
                            if (isAutoProtocolEnabled() && ServerCache.validServers != null && !ServerCache.validServers.isEmpty() && !banOpenvpn) {
                                VpnManager.this.setPreferredProtocol("ov");
                                if (pendingConnect) {
                                    VpnUtils.setLongPref(VpnManager.this.context, "connect_time_stamp", System.currentTimeMillis());
                                    connectNow(false);
                                } else {
                                    handler.post(new PrepareNotifyTask());
                                }
                            } else {
                                handler.post(new ErrorTask(2));
                            }
                        }
                    } else {
                        if (ServerCache.validServers == null || ServerCache.validServers.isEmpty()) {
                            if (isAutoProtocolEnabled() && ServerCache.cachedServers != null && !ServerCache.cachedServers.isEmpty() && !banIpsec) {
                                VpnManager.this.setPreferredProtocol("ipsec");
                                if (pendingConnect) {
                                    VpnUtils.setLongPref(VpnManager.this.context, "connect_time_stamp", System.currentTimeMillis());
                                    connectNow(false);
                                } else {
                                    handler.post(new PrepareNotifyTask());
                                }
                            } else {
                                handler.post(new ErrorTask(2));
                            }
                        }
                    }

                    authFailed = false;

                } else if (step == ConnectStep.STEP_FAIL_TO_AUTHORIZE) {
                    // Authorization failure is reported as error 7, and the stored ping and
                    // server-list times are cleared.
                    authFailed = true;
                    handler.post(new ErrorTask(7));
                    VpnPrefs.clearPingAndServerListTime(VpnManager.this.context);
                }
            } else if (TextUtils.equals(action, OpenVpnHelper.getReplaceValidServerAction(context))) {
                // Replacement requests are ignored while a fetch is running.
                if (ServerFetcher.isRunning()) {
                    return;
                }

                ServerInfo oldServer = (ServerInfo) intent.getSerializableExtra("old_server");
                ServerInfo newServer = (ServerInfo) intent.getSerializableExtra("new_server");
                if (oldServer == null || newServer == null) {
                    return;
                }

                // Only the first entry with the old host is handled. The new server goes right
                // after it when newServer.compareTo(old) <= 0; otherwise it is appended and the
                // list is sorted again. The old entry stays in the list with its ping set to
                // 10000. The changed list is then saved on the executor.
                boolean replaced = false;
                for (int i = 0; i < ServerCache.validServers.size(); i++) {
                    ServerInfo old = ServerCache.validServers.get(i);
                    if (TextUtils.equals(old.host, oldServer.host)) {
                        if (newServer.compareTo(old) <= 0) {
                            ServerCache.validServers.add(i + 1, newServer);
                        } else {
                            ServerCache.validServers.add(newServer);
                            Collections.sort(ServerCache.validServers);
                        }

                        old.ping = 10000;
                        replaced = true;
                        break;
                    }
                }
                if (replaced) {
                    TaskExecutor.getInstance().execute(new SaveServersTask(this));
                }
            }
        }
    }
}
