/*
 * Builds the list of VPN servers the app can use and measures which of them answer, publishing
 * each stage as a broadcast step and a logged event. run() activates the user when none is cached.
 * fetchServerList then tries the server API, the local cache file, an encrypted asset bundled with
 * the app and a remote config entry, in that order, and parseServers turns the chosen JSON into
 * ServerInfo objects with ports. selectServers picks a few candidates per area key for each
 * protocol, and pingIpsecServers and pingOvServers test them in batches and store the responsive
 * ones in ServerCache. Static fields share the current step, the running state and the restart
 * flags across instances, and statJson gathers results for one report at the end.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.server.FileUtils;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.auth.HttpClient;
import co.mellevel.lib.stat.ConnRecord;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.stat.util.AppInfoUtils;
import co.mellevel.lib.stat.util.StatLogger;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a prioritized task. One instance performs one pass, or several passes when a restart is
 * requested while it runs.
 */
public class ServerFetcher implements Runnable, Prioritized {
    /**
     * Last step broadcast by any instance; getStep exposes it, so it always matches the most
     * recent broadcast.
     */
    private static volatile ConnectStep currentStep = ConnectStep.STEP_INIT;
    /**
     * Set when run starts and cleared only when run ends without restarting itself.
     */
    private static volatile boolean running;
    /**
     * Creation time of the newest fetcher, reset to zero when run begins, so a fetcher built but
     * not yet executed still makes isRunning true for up to 10 seconds.
     */
    private static AtomicLong lastActiveTime = new AtomicLong(0L);
    /**
     * Set only while a run is active; at the end of a successful run it causes another pass, but
     * only if no VIP server ended up valid.
     */
    private static volatile boolean restartRequested;
    /**
     * Like restartRequested, but triggers another pass regardless of VIP results.
     */
    private static volatile boolean forceRestart;

    /**
     * Its ordinal is what getPriority returns to the task executor.
     */
    private TaskPriority priority;
    private Context context;
    /**
     * Reference point for the sec_used value that logStep reports and for its 120 second cutoff.
     */
    private long startTime;
    /**
     * The "config" object of the last parsed JSON that had one; parseServerArray falls back to it
     * for port settings when a server entry has no config of its own.
     */
    private JSONObject configJson;
    /**
     * When true, run reads servers from the local cache file only, skipping activation and the
     * network request; if the cache is unusable it switches to a full run.
     */
    private boolean cacheMode;
    /**
     * Set once fetchServerList reaches the bundled asset or remote config source; then backups are
     * not saved and extra good servers are not recorded in serversByGroup.
     */
    private boolean fromFallback = false;
    /**
     * Latency results from both ping stages, created by whichever stage runs first and sent by
     * reportStats when run ends.
     */
    private JSONObject statJson;

    public ServerFetcher(Context context, TaskPriority priority) {
        this(context, priority, false);
    }

    /**
     * True only when no run is active or pending and the cached data is not from today; e.g. a
     * list fetched yesterday makes this true even when a user is cached.
     */
    public static boolean isIdle(Context context) {
        return !isRunning() && !hasRecentCache(context);
    }

    public static ConnectStep getStep() {
        return currentStep;
    }

    public static boolean isRunning() {
        // a fetcher created within the last 10 seconds counts as running
        return running || System.currentTimeMillis() - lastActiveTime.get() < 10000L;
    }

    /**
     * Keeps only the application context, which outlives the caller's components, and stamps the
     * shared creation time that isRunning checks.
     */
    public ServerFetcher(Context context, TaskPriority priority, boolean cacheMode) {
        this.context = context.getApplicationContext();
        this.startTime = System.currentTimeMillis();
        this.priority = priority;
        this.cacheMode = cacheMode;

        lastActiveTime.set(startTime);
    }

    /**
     * Has no effect unless a run is active, and the flag is cleared when that run ends whatever
     * the outcome.
     */
    public static void requestRestart() {
        if (!running) {
            return;
        }

        restartRequested = true;
    }

    /**
     * Both the last ping time and the last server list time must fall on today's calendar date,
     * and a user must already be cached.
     */
    private static boolean hasRecentCache(Context context) {
        boolean useCache = DateUtils.isToday(VpnPrefs.getPingServerTime(context))
                && DateUtils.isToday(VpnPrefs.getServerListTime(context));
        return useCache && ServerCache.userInfo != null;
    }

    /**
     * Returns false when no stored activation exists. Otherwise the user is cached and saved in
     * both branches; when a remaining-quota query is due, RemainQueryTask runs synchronously on
     * this thread before returning, so its exceptions reach run.
     */
    private boolean tryActivate() throws AuthorizeException {
        UserInfo userInfo = VpnUtils.loadActivation(context);
        if (userInfo != null) {
            ServerCache.userInfo = userInfo;
            if (!VpnUtils.shouldQueryRemain(context)) {
                ServerCache.saveUser(context, userInfo, false);
                return true;
            }

            ServerCache.saveUser(context, userInfo, false);
            RemainQueryTask task = new RemainQueryTask(context, userInfo);
            task.run();
            return true;
        }

        return false;
    }

    /**
     * Broadcasts and logs STEP_ACTIVATE, then either the success or the error step; an
     * AuthorizeException skips both and goes to run, which broadcasts STEP_FAIL_TO_AUTHORIZE.
     */
    private void activate() throws AuthorizeException {
        broadcastStep(ConnectStep.STEP_ACTIVATE);
        logStep(ConnectStep.STEP_ACTIVATE, null, null);

        ConnectStep step = ConnectStep.STEP_ACTIVATE_ERROR;
        if (tryActivate()) {
            step = ConnectStep.STEP_ACTIVATE_SUCCESS;
        }
        broadcastStep(step);
        logStep(step, null, null);
    }

    /**
     * Adds 500 to the ping of every previously valid server that has a positive ping, e.g. 120
     * becomes 620, so older measurements look slower than the fresh batch merged right after;
     * servers with ping 0 or less are left as they are.
     */
    private void penalizeLatency() {
        for (ServerInfo serverInfo : ServerCache.validServers) {
            if (serverInfo.ping > 0) {
                serverInfo.ping += 500;
            }
        }
    }

    /**
     * Copies cachedServers, replaces each entry that has the same host as a new result, appends
     * hosts not yet present, sorts and swaps the new list in as a whole, leaving the old list
     * object unchanged. An empty cache means nothing is merged.
     */
    private void mergeIpsecServers(List<ServerInfo> newAdded) {
        List<ServerInfo> servers = new ArrayList<>(ServerCache.cachedServers);
        if (servers.isEmpty()) {
            return;
        }

        // Linear scan by host; only the first match is replaced.
        for (ServerInfo newAddedServer : newAdded) {
            boolean replicated = false;
            for (int i = 0; i < servers.size(); i++) {
                ServerInfo serverInfo = servers.get(i);
                if (TextUtils.equals(newAddedServer.host, serverInfo.host)) {
                    replicated = true;
                    servers.set(i, newAddedServer);
                    break;
                }
            }

            if (!replicated) {
                servers.add(newAddedServer);
            }
        }

        Collections.sort(servers);
        ServerCache.cachedServers = servers;
    }

    /**
     * Reads the asset server_offline.ser, decrypted with the app signature hash. Any failure,
     * including a parse error or an empty list, yields null.
     */
    private List<ServerInfo> loadApkServers() {
        try {
            String hash = VpnUtils.getAppSignatureHash(context);
            String json = VpnUtils.readAssetDecrypted(context, "server_offline.ser", hash);
            if (json != null) {
                List<ServerInfo> servers = parseServers(new JSONObject(json));
                if (servers != null && servers.size() != 0) {
                    return servers;
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Returns null, so the caller moves to the next source, when the app version is newer than the
     * one that wrote the cache and the device country is on the mandatory list. A missing file, an
     * empty text or any exception also gives null.
     */
    private List<ServerInfo> loadCachedServers() {
        try {
            int cacheVersion = VpnPrefs.getCacheServerVersion(context);
            int version = AppInfoUtils.getVersionCode(context);
            if (version > cacheVersion && isMandatoryCountry()) {
                return null;
            }

            String filePath = VpnUtils.getFilePath(context, "server_offline.ser");
            if (!new File(filePath).exists()) {
                return null;
            }

            // The key string passed on is "cached_server_encryption" only when the call below
            // returns false, a config exists and it does not set cached_server_mandatory;
            // otherwise the key is null.
            JSONObject configJson = VpnUtils.getEncryptConfig(context);
            boolean encryptionOptional = !io.fabric.sdk.android.a.b.l.m(context) && configJson != null
                    && !configJson.optBoolean("cached_server_mandatory", false);
            String key = encryptionOptional ? "cached_server_encryption" : null;

            String json;
            // fetchServers records this preference next to the file, so it tells how the file was
            // written; it defaults to true.
            if (VpnUtils.getVpnPrefs(context).getBoolean("cached_server_encryption", true)) {
                String hash = VpnUtils.getAppSignatureHash(context);
                json = FileUtils.readDecryptedText(context, filePath, "UTF-8", hash, key);
            } else {
                json = FileUtils.readText(filePath, "UTF-8");
            }

            if (!TextUtils.isEmpty(json)) {
                List<ServerInfo> servers = parseServers(new JSONObject(json));
                if (servers != null && servers.size() != 0) {
                    return servers;
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Last fallback source: a remote config entry in the same JSON shape as the API response.
     * Parse errors and empty lists give null.
     */
    private List<ServerInfo> loadOnlineServers() {
        JSONObject object = FirebaseConfigManager.getRemoteJsonObject("online_servers");
        if (object != null) {
            try {
                List<ServerInfo> servers = parseServers(object);
                if (servers != null && servers.size() != 0) {
                    return servers;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Case-insensitive match of the device country code against the "countries" array; no config,
     * no array or malformed JSON all give false.
     */
    private boolean isMandatoryCountry() {
        JSONObject object = FirebaseConfigManager.getRemoteJsonObject("mandatory_apk_servers_config");
        if (object != null) {
            try {
                String country = AppInfoUtils.getCountryCode(context);
                JSONArray array = object.getJSONArray("countries");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        String item = array.getString(i);
                        if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(country)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Also true when the valid list is null or empty.
     */
    private boolean hasNoVipServers() {
        List<ServerInfo> servers = ServerCache.validServers;
        if (servers != null && !servers.isEmpty()) {
            for (ServerInfo server : servers) {
                if (server.vip) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Up to six attempts: the first try plus five retries spaced 40 ms apart. After the sixth
     * ConcurrentModificationException the error is logged and saving is skipped. An interrupt
     * during the sleep propagates to run, which logs it.
     */
    private void saveWithRetry() throws InterruptedException {
        int retryCount = 1;
        while (true) {
            try {
                VpnUtils.saveBackupServers(context);
                return;
            } catch (ConcurrentModificationException e) {
                if (retryCount <= 5) {
                    Thread.sleep(40);
                } else {
                    Crashlytics.logException(e);
                    return;
                }
            }
            retryCount++;
        }
    }

    /**
     * Sends only when a ping stage produced statJson and a user is known; the send runs on the
     * task executor, so run does not wait for it.
     */
    private void reportStats() {
        if (statJson != null
                && ServerCache.userInfo != null) {
            TaskExecutor.getInstance().execute(new SendPingResultTask(context, statJson));
        }
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    /**
     * One pass: activation, server list, per-protocol selection, pinging, then the finish step and
     * an optional restart on this same thread.
     */
    @Override
    public void run() {
        // From here the running flag, not the 10 second window, keeps isRunning true.
        lastActiveTime.set(0L);
        running = true;

        boolean success = true;
        try {
            // With no network nothing is fetched, yet the pass still counts as successful and
            // STEP_FINISH is broadcast.
            if (VpnUtils.isNetworkConnected(context)) {
                List<ServerInfo> servers = null;
                if (!cacheMode) {
                    ProxyServerPool.loadRemoteServers();

                    //do activation first
                    if (ServerCache.userInfo == null) {
                        activate();
                    } else if (RemainQueryTask.shouldQueryRemain(context)) {
                        TaskExecutor.getInstance().execute(new RemainQueryTask(context, ServerCache.userInfo));
                    }

                    //then load server list
                    servers = fetchServerList();
                    // Clears groups from the previous pass before selectServers, through
                    // pickTopServers, fills them again.
                    ServerCache.serversByGroup.clear();
                } else {
                    // A null cache turns this into a full pass; the return skips the tail here
                    // because the nested run performs it.
                    servers = loadCachedServers();
                    if (servers == null) {
                        cacheMode = false;
                        run();
                        return;
                    }
                }

                // A null or empty list skips pinging but still ends with STEP_FINISH.
                if (servers != null && !servers.isEmpty()) {
                    VpnManager vpnManager = VpnManager.getInstance(context);
                    String protocol = vpnManager.getPreferredProtocol();
                    // The preferred protocol is pinged first. With ipsec preferred, ipsec servers
                    // are pinged before backups are saved and before OpenVPN servers; otherwise
                    // OpenVPN servers are pinged after the save and ipsec servers last.
                    if (TextUtils.equals(protocol, "ipsec")) {
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER);
                        List<ServerInfo> ipsecServers = selectServers(servers, "ipsec");
                        List<ServerInfo> ovServers = selectServers(servers, "ov");
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER_SUCCESS);

                        // Multiple protocols are enabled only when at least one ipsec candidate
                        // survived selection.
                        if (ipsecServers.isEmpty()) {
                            vpnManager.setMultiProtoEnabled(false);
                        } else {
                            vpnManager.setMultiProtoEnabled(true);
                            pingIpsecServers(ipsecServers);
                        }

                        // Backups are written only for lists that came from the API or the local
                        // cache.
                        if (!fromFallback) {
                            saveWithRetry();
                        }

                        pingOvServers(ovServers);
                    } else {
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER);
                        List<ServerInfo> ovServers = selectServers(servers, "ov");
                        List<ServerInfo> ipsecServers = selectServers(servers, "ipsec");
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER_SUCCESS);

                        if (!fromFallback) {
                            saveWithRetry();
                        }

                        pingOvServers(ovServers);

                        if (ipsecServers.isEmpty()) {
                            vpnManager.setMultiProtoEnabled(false);
                        } else {
                            vpnManager.setMultiProtoEnabled(true);
                            pingIpsecServers(ipsecServers);
                        }
                    }

                    // Records which network the results were measured on.
                    VpnPrefs.setTestServerNetwork(context, VpnUtils.getNetworkName(context));
                }
            }
        } catch (Throwable e) {
            // Only an authorization failure marks the pass as failed, which suppresses STEP_FINISH
            // and any restart; every other error is logged and the pass still finishes.
            if (e instanceof AuthorizeException) {
                broadcastStep(ConnectStep.STEP_FAIL_TO_AUTHORIZE);
                success = false;
            } else {
                Crashlytics.logException(e);
            }
        }

        if (success) {
            broadcastStep(ConnectStep.STEP_FINISH);
            // Flags are cleared before the nested run, so another pass happens only if someone
            // sets them again; running stays true throughout.
            if (forceRestart || (restartRequested && hasNoVipServers())) {
                restartRequested = false;
                forceRestart = false;
                run();
                return;
            }
        }

        // Reached once per outermost call chain: after a failure, or after the last pass when no
        // restart was asked for.
        running = false;
        restartRequested = false;
        forceRestart = false;
        reportStats();
    }

    /**
     * Ignored when no run is active, matching requestRestart.
     */
    public static void setForceRestart(boolean force) {
        if (!running) {
            return;
        }

        forceRestart = force;
    }

    /**
     * Removes from the given list, in place, every server whose host appears in the failed-host
     * file for the protocol and returns the removed ones. A missing file leaves the list untouched
     * and returns an empty list.
     */
    private List<ServerInfo> filterFailed(List<ServerInfo> servers, String type) {
        List<ServerInfo> failedServers = new ArrayList<>();
        try {
            String path;
            if (TextUtils.equals(type, "ipsec")) {
                path = VpnUtils.getFilePath(context, "server_failed_ipsec.json");
            } else {
                path = VpnUtils.getFilePath(context, "server_failed.json");
            }

            if (!new File(path).exists()) {
                return failedServers;
            }

            String failedStr = FileUtils.readText(path, "UTF-8");
            JSONArray jsonArray = new JSONArray(failedStr);
            Set<String> failedIps = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                failedIps.add(jsonArray.getString(i));
            }

            for (Iterator<ServerInfo> it = servers.iterator(); it.hasNext(); ) {
                ServerInfo oldInfo = it.next();
                if (failedIps.contains(oldInfo.host)) {
                    failedServers.add(oldInfo);
                    it.remove();
                }
            }
        } catch (Throwable e) {
        }
        return failedServers;
    }

    /**
     * Same merge as mergeIpsecServers but over validServers, which pingServers feeds during its
     * batches.
     */
    private void mergeOvServers(List<ServerInfo> newAdded) {
        List<ServerInfo> servers = new ArrayList<>(ServerCache.validServers);
        if (servers.isEmpty()) {
            return;
        }

        for (ServerInfo newAddedServer : newAdded) {
            boolean replicated = false;
            for (int i = 0; i < servers.size(); i++) {
                ServerInfo serverInfo = servers.get(i);
                if (TextUtils.equals(newAddedServer.host, serverInfo.host)) {
                    replicated = true;
                    servers.set(i, newAddedServer);
                    break;
                }
            }

            if (!replicated) {
                servers.add(newAddedServer);
            }
        }

        Collections.sort(servers);
        ServerCache.validServers = servers;
    }

    /**
     * Updates currentStep before sending, so a receiver that calls getStep sees the step it was
     * told about.
     */
    private void broadcastStep(ConnectStep step) {
        currentStep = step;
        Intent intent = new Intent();
        intent.setAction(OpenVpnHelper.getActivateAction(context));
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Copies the stored score onto each server whose host matches a record's IP. Records that
     * match no server are collected and passed back to insert; a missing database or a failed read
     * changes nothing.
     */
    private void applyStatRecords(List<ServerInfo> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }

        StatRoomDatabase db = StatRoomDatabase.getInstance(context);
        if (db == null) {
            return;
        }

        List<ConnRecord> records;
        try {
            records = db.connDao().getAll();
        } catch (Exception e) {
            return;
        }

        if (records == null || records.isEmpty()) {
            return;
        }

        List<ConnRecord> addedRecords = new ArrayList<>();
        for (ConnRecord connRecord : records) {
            boolean found = false;
            for (ServerInfo serverInfo : servers) {
                if (TextUtils.equals(connRecord.serverIp, serverInfo.host)) {
                    found = true;
                    serverInfo.scoreRecord = connRecord.score;
                    break;
                }
            }

            if (!found) {
                addedRecords.add(connRecord);
            }
        }

        if (addedRecords.isEmpty()) {
            return;
        }

        try {
            db.connDao().insert(addedRecords.toArray(new ConnRecord[0]));
        } catch (Exception e) {
        }
    }

    /**
     * Pings in batches of 50 with TcpPinger, synchronously. After every batch but the last, its
     * results are merged into cachedServers so early results are usable; e.g. 120 servers give
     * batches 0–50 and 50–100 merged, while 100–120 is not, since the full result replaces the
     * cache below.
     */
    private void pingIpsecServers(List<ServerInfo> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }

        broadcastStep(ConnectStep.STEP_PING_SERVER_IPSEC);
        logStep(ConnectStep.STEP_PING_SERVER_IPSEC, "count", String.valueOf(servers.size()));
        int groupSize = 50;
        for (int i = 0; i < servers.size(); ) {
            int end = i + groupSize;
            if (end > servers.size()) {
                end = servers.size();
            }

            TcpPinger tcpPinger = new TcpPinger();
            tcpPinger.setServers(servers.subList(i, end));
            tcpPinger.run();

            if (end < servers.size()) {
                mergeIpsecServers(new ArrayList<>(servers.subList(i, end)));
            }
            i = end;
        }

        // For ipsec, a positive ping alone decides validity.
        List<ServerInfo> validServers = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        for (ServerInfo serverInfo : servers) {
            if (serverInfo.ping > 0) {
                validServers.add(serverInfo);
                JSONObject object = new JSONObject();
                try {
                    object.put("host", serverInfo.host);
                    object.put("latency", serverInfo.ping);
                    validArray.put(object);
                } catch (JSONException e) {
                }
            } else {
                invalidArray.put(serverInfo.host);
            }
        }

        Collections.sort(validServers);
        // The failed-host file is written at most once per calendar day; filterFailed reads it on
        // later passes to move those hosts to the back of selection.
        boolean statReported = DateUtils.isToday(VpnUtils.getVpnPrefLong(context, "server_failed_time_ipsec"));
        if (!statReported) {
            VpnUtils.setLongPref(context, "server_failed_time_ipsec", System.currentTimeMillis());
            String path = VpnUtils.getFilePath(context, "server_failed_ipsec.json");
            try {
                FileUtils.writeText(path, invalidArray.toString(), "UTF-8");
            } catch (Throwable e) {
            }
        }

        // An exception here discards all gathered stats for this pass, so reportStats then sends
        // nothing.
        try {
            if (statJson == null) {
                statJson = new JSONObject();
                statJson.put("country", AppInfoUtils.getCountryCode(context));
                statJson.put("app_type", VpnUtils.getAppType(context));
                statJson.put("network", VpnUtils.getNetworkStatus(context));
            }
            statJson.put("valid_ipsec", validArray);
            statJson.put("invalid_ipsec", invalidArray);
        } catch (Exception e) {
            statJson = null;
        }

        // Replaces the cache with only the valid servers, sorted, and saves them.
        ServerCache.cachedServers = validServers;
        VpnUtils.saveValidIpsecServers(context, ServerCache.cachedServers);

        if (validServers.isEmpty()) {
            broadcastStep(ConnectStep.STEP_PING_SERVER_ERROR_IPSEC);
            logStep(ConnectStep.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
        } else {
            broadcastStep(ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC);
            logStep(ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(validServers.size()));
        }

        // The ping time is recorded only when ipsec is preferred and at least one server answered,
        // which is what hasRecentCache checks; the version is stored even with no valid server.
        String protocol = VpnManager.getInstance(context).getPreferredProtocol();
        if (TextUtils.equals(protocol, "ipsec")) {
            VpnPrefs.setValidServersVersion(context, AppInfoUtils.getVersionCode(context));
            if (validServers.size() > 0) {
                VpnPrefs.setPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Sends the user id, country and SIM operator code with nonce-based auth headers. On a
     * non-empty result the full response is saved to server_offline.ser so loadCachedServers can
     * parse the same format later, config included.
     */
    private List<ServerInfo> fetchServers(UserInfo userInfo) throws AuthorizeException {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("user_id", userInfo.userId);
            Random random = new SecureRandom();

            String country = AppInfoUtils.getCountry(context);
            requestJson.put("country", country);

            // For VIP users in country IR a fixed imsi value is sent instead of the SIM operator.
            if ("IR".equalsIgnoreCase(country) && ServerCache.isVip()) {
                requestJson.put("imsi", "43211");
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // getSimOperator gives the MCC plus MNC of the SIM; an empty value, for
                    // instance with no SIM, leaves the field out.
                    String imsi = tm.getSimOperator();
                    if (!TextUtils.isEmpty(imsi)) {
                        requestJson.put("imsi", imsi);
                    }
                }
            }

            // Nonce between 0 and 9,999,999 taken from SecureRandom and fed into the auth headers.
            String nonce = String.valueOf(random.nextInt(10000000));

            Map<String, String> headers = VpnUtils.buildAuthHeaders(context, nonce);

            String response = HttpClient.requestServerList(context, headers, requestJson.toString());
            // An empty response gives null, and fetchServerList falls back to the cache.
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            JSONObject json = new JSONObject(response);
            // Stored even when absent, in which case null is saved.
            String userGroup = json.optString("user_group", null);
            VpnPrefs.setUserGroup(context, userGroup);
            List<ServerInfo> servers = parseServers(json);
            // The file and its timestamps are updated only when the response parses to at least
            // one server.
            if (servers != null && servers.size() != 0) {
                String path = VpnUtils.getFilePath(context, "server_offline.ser");

                boolean encrypted = VpnUtils.getVpnPrefs(context).getBoolean("cached_server_encryption", true);
                if (!encrypted) {
                    // encryption may still be required by the config
                    JSONObject configJson = VpnUtils.getEncryptConfig(context);
                    encrypted = io.fabric.sdk.android.a.b.l.m(context) || (configJson != null && configJson.optBoolean("cached_server_mandatory", false));
                }

                // Whether the file is encrypted is persisted below, because loadCachedServers
                // reads that preference to choose how to read the file.
                if (encrypted) {
                    String hash = VpnUtils.getAppSignatureHash(context);
                    FileUtils.writeEncryptedText(path, json.toString(), "UTF-8", hash);
                } else {
                    FileUtils.writeText(path, json.toString(), "UTF-8");
                }

                // loadCachedServers compares this version with the current one after an update.
                int version = AppInfoUtils.getVersionCode(context);
                VpnPrefs.setCacheServerVersion(context, version);

                VpnPrefs.setServerListTime(context, System.currentTimeMillis());
                VpnUtils.getVpnPrefs(context).edit().putBoolean("cached_server_encryption", encrypted).apply();
                return servers;
            }
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Tries the API, cache file, bundled asset and remote config in turn, broadcasting which one
     * served the list; scores from the connection database are applied whichever source wins.
     */
    private List<ServerInfo> fetchServerList() throws AuthorizeException {
        broadcastStep(ConnectStep.STEP_GET_SERVER);
        logStep(ConnectStep.STEP_GET_SERVER, null, null);

        List<ServerInfo> servers = null;
        boolean fromApi = false;
        // The API is asked only when a user is known, since activation may have failed.
        if (ServerCache.userInfo != null) {
            servers = fetchServers(ServerCache.userInfo);
            if (servers != null) {
                //apply stat's record
                applyStatRecords(servers);
                broadcastStep(ConnectStep.STEP_GET_SERVER_FROM_API);
                logStep(ConnectStep.STEP_GET_SERVER_FROM_API, "count", String.valueOf(servers.size()));
                fromApi = true;
            }
        }

        if (servers == null) {
            servers = loadCachedServers();
            if (servers != null) {
                broadcastStep(ConnectStep.STEP_GET_SERVER_FROM_CACHE);
                logStep(ConnectStep.STEP_GET_SERVER_FROM_CACHE, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null) {
            // Set before the asset is tried, so it stays true even if this source fails and the
            // remote config serves the list.
            fromFallback = true;
            servers = loadApkServers();
            if (servers != null) {
                broadcastStep(ConnectStep.STEP_GET_SERVER_FROM_APK);
                logStep(ConnectStep.STEP_GET_SERVER_FROM_APK, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null) {
            fromFallback = true;
            servers = loadOnlineServers();
            if (servers != null) {
                broadcastStep(ConnectStep.STEP_GET_SERVER_ONLINE);
                logStep(ConnectStep.STEP_GET_SERVER_ONLINE, "count", String.valueOf(servers.size()));
            }
        }

        // Returns the null or empty list as is; run then skips pinging.
        if (servers == null || servers.isEmpty()) {
            broadcastStep(ConnectStep.STEP_GET_SERVER_FAILED);
            logStep(ConnectStep.STEP_GET_SERVER_FAILED, "count", String.valueOf(0));
            return servers;
        }

        // For non-API sources scores are copied here without touching the database; the API path
        // did this in applyStatRecords.
        if (!fromApi) {
            //apply stat's record
            StatRoomDatabase db = StatRoomDatabase.getInstance(context);
            if (db != null) {
                try {
                    List<ConnRecord> records = db.connDao().getAll();
                    if (records != null && !records.isEmpty()) {
                        for (ConnRecord connRecord : records) {
                            for (ServerInfo server : servers) {
                                if (TextUtils.equals(connRecord.serverIp, server.host)) {
                                    server.scoreRecord = connRecord.score;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // Stores area data for the full list before any filtering.
        VpnUtils.saveServerAreas(context, servers);

        broadcastStep(ConnectStep.STEP_GET_SERVER_SUCCESS);
        logStep(ConnectStep.STEP_GET_SERVER_SUCCESS, "count", String.valueOf(servers.size()));
        return servers;
    }

    /**
     * Wraps pingServers with progress steps; a null result, which pingServers returns only for
     * null or empty input, becomes STEP_PING_SERVER_CANCEL.
     */
    private void pingOvServers(List<ServerInfo> servers) {
        int size = servers.size();

        broadcastStep(ConnectStep.STEP_PING_SERVER);
        logStep(ConnectStep.STEP_PING_SERVER, "count", String.valueOf(size));
        //Ping servers
        servers = pingServers(servers);

        if (servers == null) {
            broadcastStep(ConnectStep.STEP_PING_SERVER_CANCEL);
            logStep(ConnectStep.STEP_PING_SERVER_CANCEL, null, null);
            return;
        }

        ConnectStep step;
        if (servers.size() > 0) {
            step = ConnectStep.STEP_PING_SERVER_SUCCESS;
        } else {
            step = ConnectStep.STEP_PING_SERVER_ERROR;
        }
        broadcastStep(step);
        logStep(step, "count", String.valueOf(servers.size()));
    }

    /**
     * Pings OpenVPN candidates in batches with PingTester, merges partial results into
     * validServers as it goes, then replaces validServers with every candidate that has ports,
     * sorted.
     */
    private List<ServerInfo> pingServers(List<ServerInfo> servers) {
        if (servers == null || servers.size() == 0) {
            return null;
        }

        final List<ServerInfo> pingedServers = new ArrayList<>();

        List<ServerInfo> testList = servers;

        int max;
        if (ServerCache.isVip()) {
            // test one server per key; VIP servers are always tested
            testList = new ArrayList<>();
            List<String> existing = new ArrayList<>();
            for (ServerInfo info : servers) {
                if (info.vip) {
                    testList.add(info);
                } else {
                    String key = VpnUtils.buildServerKey(info);
                    if (!existing.contains(key)) {
                        testList.add(info);
                        existing.add(key);
                    } else {
                        pingedServers.add(info);
                    }
                }
            }
            // VIP candidates are ordered with PriorityDelayComparator and tested 25 per batch when
            // there are more than 40, else 20; other users test 30 per batch in the given order.
            Collections.sort(testList, new PriorityDelayComparator());
            max = testList.size() > 40 ? 25 : 20;
        } else {
            max = 30;
        }

        // Ensures penalizeLatency runs once, just before the first merge, so only results from
        // earlier passes are penalized.
        boolean mergeBegin = false;
        int start = 0;
        for (; start < testList.size(); ) {
            int end = start + max;
            if (end > testList.size()) {
                end = testList.size();
            }

            StatLogger.d("VPN", "Ping test from " + start + " to " + end);
            PingTester pingTester = new PingTester();
            pingTester.setServers(testList.subList(start, end));
            pingTester.run();

            // The last batch is not merged because the final list replaces validServers below.
            if (end < testList.size()) {
                if (!mergeBegin) {
                    mergeBegin = true;
                    penalizeLatency();
                }
                mergeOvServers(new ArrayList<>(testList.subList(start, end)));
            }
            start = end;
            StatLogger.d("VPN", "Ping channels:" + pingTester.getActiveCount() + ", failed:" + pingTester.getFailedCount());
        }

        // Each skipped duplicate takes ports and ping from the first tested server it isSameAs;
        // one with no match keeps its own ports and is judged on those.
        if (!pingedServers.isEmpty()) {
            for (ServerInfo pingedServer : pingedServers) {
                for (ServerInfo testedServer : testList) {
                    if (pingedServer.isSameAs(testedServer)) {
                        pingedServer.updatePorts(testedServer.getPorts());
                        pingedServer.ping = testedServer.ping;
                        break;
                    }
                }
            }

            testList.addAll(pingedServers);
        }

        List<ServerInfo> validServers = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        int vipNum = 0;
        for (final ServerInfo serverInfo : testList) {
            // Here validity is decided by a non-empty port list after the ping, not by the ping
            // value.
            if (serverInfo.getPorts() != null && serverInfo.getPorts().size() > 0) {
                validServers.add(serverInfo);
                if (serverInfo.vip) {
                    ++vipNum;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("host", serverInfo.host);
                    object.put("latency", serverInfo.ping);
                    validArray.put(object);
                } catch (JSONException e) {
                }
            } else {
                invalidArray.put(serverInfo.host);
            }
        }
        StatLogger.d("VPN", "Ping test finished, valid:" + validArray.length() + "(vip:" + vipNum + ")" + ", invalid:" + invalidArray.length());

        try {
            if (statJson == null) {
                statJson = new JSONObject();
                statJson.put("country", AppInfoUtils.getCountryCode(context));
                statJson.put("app_type", VpnUtils.getAppType(context));
                statJson.put("network", VpnUtils.getNetworkStatus(context));
            }
            statJson.put("valid", validArray);
            statJson.put("invalid", invalidArray);
        } catch (Exception e) {
            statJson = null;
        }

        // Same once-per-day rule as for ipsec, with its own timestamp key and file.
        boolean statReported = DateUtils.isToday(VpnUtils.getVpnPrefLong(context, "server_failed_time"));
        if (!statReported) {
            VpnUtils.setLongPref(context, "server_failed_time", System.currentTimeMillis());
            String path = VpnUtils.getFilePath(context, "server_failed.json");
            try {
                FileUtils.writeText(path, invalidArray.toString(), "UTF-8");
            } catch (Throwable e) {
            }
        }

        Collections.sort(validServers);
        ServerCache.validServers = validServers;
        VpnUtils.saveValidServers(context, ServerCache.validServers);

        // The ping time is recorded only when OpenVPN is preferred and at least one server is
        // valid.
        String protocol = VpnManager.getInstance(context).getPreferredProtocol();
        if (TextUtils.equals(protocol, "ov")) {
            VpnPrefs.setValidServersVersion(context, AppInfoUtils.getVersionCode(context));
            if (validServers.size() > 0) {
                VpnPrefs.setPingServerTime(context, System.currentTimeMillis());
            }
        }

        return validServers;
    }

    /**
     * Works on a copy so filterFailed's removals leave the caller's list intact. Up to 3 servers
     * per area key are picked; if fewer than 10 result, recently failed servers are appended and
     * the list is cut to 20. E.g. 2 areas give 6, plus 18 failed is 24, cut to 20. VIP users then
     * get VIP picks in front, and duplicates by host are dropped.
     */
    private List<ServerInfo> selectServers(List<ServerInfo> servers, String protocol) {
        List<ServerInfo> serverList = new ArrayList<>(servers);
        List<ServerInfo> failedServers = filterFailed(serverList, protocol);
        List<ServerInfo> topServers = pickTopServers(serverList, protocol, 3, false);
        topServers = new ArrayList<>(topServers);
        if (topServers.size() < 10) {
            topServers.addAll(failedServers);
            if (topServers.size() > 20) {
                topServers = topServers.subList(0, 20);
            }
        }

        if (ServerCache.isVip()) {
            topServers.addAll(0, pickTopServers(serverList, protocol, 3, true));
        }
        return dedupeServers(topServers);
    }

    /**
     * For a repeated host the later entry wins; the result follows HashMap iteration order, not
     * input order.
     */
    private List<ServerInfo> dedupeServers(List<ServerInfo> servers) {
        Map<String, ServerInfo> map = new HashMap<>();
        for (ServerInfo serverInfo : servers) {
            map.put(serverInfo.host, serverInfo);
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Groups servers with the given VIP flag and protocol by area key and keeps up to portCount
     * from each group.
     */
    private List<ServerInfo> pickTopServers(List<ServerInfo> servers, String protocol, int portCount, boolean vip) {
        Map<String, List<ServerInfo>> areaServers = new HashMap<>();
        for (ServerInfo serverInfo : servers) {
            if (serverInfo.vip != vip) {
                continue;
            }

            if (!TextUtils.equals(serverInfo.protocol, protocol)) {
                continue;
            }

            String area = VpnUtils.buildServerKey(serverInfo);
            if (!areaServers.containsKey(area)) {
                areaServers.put(area, new ArrayList<>());
            }
            areaServers.get(area).add(serverInfo);
        }

        DelayComparator comparator = new DelayComparator();
        List<ServerInfo> topServers = new ArrayList<>();
        // For ipsec each group is sorted with DelayComparator and its first portCount entries are
        // taken.
        if (TextUtils.equals(protocol, "ipsec")) {
            for (List<ServerInfo> serverInfos : areaServers.values()) {
                Collections.sort(serverInfos, comparator);
                int topIndex = Math.min(portCount, serverInfos.size());
                topServers.addAll(serverInfos.subList(0, topIndex));
            }
        } else {
            // OpenVPN servers without ports are skipped; those with scoreRecord 4 or more count as
            // good. The best good one by score goes first, then up to portCount minus 1 more by
            // delay, and other servers fill the gaps. E.g. with portCount 3: 5 good give 1 plus 2,
            // leaving 2; 1 good and 4 others give 1 plus 2 others.
            ScoreComparator scoreComparator = new ScoreComparator();
            for (List<ServerInfo> serverInfos : areaServers.values()) {
                List<ServerInfo> good = new ArrayList<>();
                List<ServerInfo> other = new ArrayList<>();
                for (ServerInfo serverInfo : serverInfos) {
                    if (serverInfo.getPorts() == null || serverInfo.getPorts().isEmpty()) {
                        continue;
                    }

                    if (serverInfo.scoreRecord >= 4) {
                        good.add(serverInfo);
                    } else {
                        other.add(serverInfo);
                    }
                }

                int cnt = 0;
                if (!good.isEmpty()) {
                    Collections.sort(good, scoreComparator);
                    topServers.add(good.remove(0));
                    cnt += 1;

                    if (!good.isEmpty()) {
                        Collections.sort(good, comparator);
                        int topIndex = Math.min(portCount - 1, good.size());
                        List<ServerInfo> sub = good.subList(0, topIndex);
                        topServers.addAll(sub);
                        cnt += sub.size();

                        // Good servers beyond the picks are kept in serversByGroup under their own
                        // area key, except for fallback lists.
                        if (!fromFallback && good.size() > sub.size()) {
                            List<ServerInfo> rest = good.subList(sub.size(), good.size());
                            Collections.sort(rest, comparator);
                            String groupKey = VpnUtils.buildServerKey(rest.get(0));
                            ServerCache.serversByGroup.put(groupKey, rest);
                        }
                    }
                }

                if (cnt < portCount && !other.isEmpty()) {
                    Collections.sort(other, comparator);
                    topServers.addAll(other.subList(0, Math.min(portCount - cnt, other.size())));
                }
            }
        }

        return topServers;
    }

    /**
     * Applies the "config" section before parsing servers. This order is required because
     * parseServerArray accepts ipsec entries only once the eap credentials stored here are
     * present. Custom servers from "ext" are appended last.
     */
    private List<ServerInfo> parseServers(JSONObject json) throws JSONException {
        if (json.has("config")) {
            configJson = json.getJSONObject("config");

            if (configJson.has("connect_priority")) {
                JSONArray array = configJson.getJSONArray("connect_priority");
                if (array != null && array.length() != 0) {
                    // Only the first entry counts, and only when automatic protocol choice is on:
                    // 4 selects ipsec, 3 selects OpenVPN, and other values change nothing.
                    int first = array.getInt(0);
                    VpnManager vpnManager = VpnManager.getInstance(context);
                    if (vpnManager.isAutoProtocolEnabled()) {
                        if (first == 4) {
                            vpnManager.setPreferredProtocol("ipsec");
                        } else if (first == 3) {
                            vpnManager.setPreferredProtocol("ov");
                        }
                    }
                }
            }

            if (configJson.has("ipsec")) {
                JSONObject ipsecJson = configJson.getJSONObject("ipsec");
                String user = ipsecJson.getString("eap_user");
                String passwd = ipsecJson.getString("eap_passwd");
                VpnUtils.setVpnPrefString(context, "eap_user", user);
                VpnUtils.setVpnPrefString(context, "eap_passwd", passwd);
            }
        }

        // A missing "servers" array throws JSONException, which each caller turns into null. VIP
        // servers are appended after the free ones.
        List<ServerInfo> servers = parseServerArray(json.getJSONArray("servers"), AccountType.FREE);
        if (json.has("vip_servers")) {
            List<ServerInfo> vipServers = parseServerArray(json.getJSONArray("vip_servers"), AccountType.VIP);
            servers.addAll(vipServers);
        }

        // Only the first ext element is read. A non-empty tag is stored only when it brings custom
        // servers; an empty tag is stored as is, and with no usable ext the stored name is null.
        String serverTag = null;
        if (json.has("ext")) {
            JSONArray array = json.optJSONArray("ext");
            if (array != null && array.length() > 0) {
                JSONObject ext = array.optJSONObject(0);
                if (ext != null) {
                    String tag = ext.optString("tag");
                    if (!TextUtils.isEmpty(tag)) {
                        if (ext.has("servers")) {
                            JSONArray customServers = ext.optJSONArray("servers");
                            if (customServers != null && customServers.length() > 0) {
                                List<ServerInfo> customServerArr = parseServerArray(customServers, AccountType.CUSTOM);
                                servers.addAll(customServerArr);
                                serverTag = tag;
                            }
                        }
                    } else {
                        serverTag = tag;
                    }
                }
            }
        }
        VpnPrefs.setCustomServerTabName(context, serverTag);

        return servers;
    }

    /**
     * The type decides the vip flag, so CUSTOM servers count as VIP too. service_type defaults to
     * 3 (OpenVPN); 4 is ipsec and is kept only when ipsec is not banned and both eap values are
     * stored; any other value is dropped.
     */
    private ArrayList<ServerInfo> parseServerArray(JSONArray serverArray, AccountType type) throws JSONException {
        ArrayList<ServerInfo> list = new ArrayList<>();
        if (serverArray.length() == 0) {
            return list;
        }

        boolean banIpsec = VpnManager.getInstance(context).isBanIpsec();
        boolean excluded = banIpsec || TextUtils.isEmpty(VpnUtils.getVpnPrefString(context, "eap_user")) || TextUtils.isEmpty(VpnUtils.getVpnPrefString(context, "eap_passwd"));
        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject object = serverArray.getJSONObject(i);
            ServerInfo serverInfo = new ServerInfo(object.getString("country"));
            serverInfo.host = object.getString("host_ip");
            serverInfo.load = object.optInt("server_load");
            serverInfo.vip = type != AccountType.FREE;
            serverInfo.type = type;
            serverInfo.area = object.optString("city");

            int serviceType = object.optInt("service_type", 3);
            if (serviceType == 3) {
                serverInfo.protocol = "ov";
                if (object.has("config")) {
                    applyPortConfig(serverInfo, object.getJSONObject("config"));
                } else if (configJson.has("openvpn")) {
                    applyPortConfig(serverInfo, configJson.getJSONObject("openvpn"));
                } else {
                    applyPortConfig(serverInfo, configJson);
                }
                list.add(serverInfo);
            } else if (serviceType == 4 && !excluded) {
                serverInfo.protocol = "ipsec";
                // An ipsec server gets a single TCP port 80 entry, which gives it a non-empty port
                // list.
                serverInfo.addPort(new HostPort(serverInfo.host, "tcp", 80));
                list.add(serverInfo);
            }
        }

        return list;
    }

    /**
     * Builds plain ports first and keyed "prior" ports after them, each TCP before UDP, then
     * replaces the server's port list even when it is empty. optInt turns a non-numeric entry into
     * 0; e.g. tcp [443] with udp [1194] gives two HostPort entries.
     */
    private void applyPortConfig(ServerInfo serverInfo, JSONObject config) {
        List<ConnectParams> params = new ArrayList<>();
        if (config.has("ports")) {
            JSONObject portsObject = config.optJSONObject("ports");
            JSONArray array = portsObject.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    params.add(new HostPort(serverInfo.host, "tcp", array.optInt(i)));
                }
            }
            array = portsObject.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    params.add(new HostPort(serverInfo.host, "udp", array.optInt(i)));
                }
            }
        }

        if (config.has("prior_ports")) {
            JSONObject priorPortsObject = config.optJSONObject("prior_ports");
            // Every keyed port of this server shares the same obscure-key, which is an empty
            // string when absent.
            String obscureKey = priorPortsObject.optString("obscure-key");
            JSONArray array = priorPortsObject.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    params.add(new KeyedPort(obscureKey, serverInfo.host, "tcp", array.optInt(i)));
                }
            }
            array = priorPortsObject.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    params.add(new KeyedPort(obscureKey, serverInfo.host, "udp", array.optInt(i)));
                }
            }
        }

        serverInfo.setPorts(params);
    }

    /**
     * Logs an event with Wi-Fi state, country and seconds since construction, plus one optional
     * key and value. Steps more than 120 seconds after construction, or when the clock moved
     * backwards, are not sent as events or to the debug log.
     */
    private void logStep(ConnectStep step, String key, String value) {
        if (step == null) {
            return;
        }

        long timeNow = System.currentTimeMillis();
        int sec = (int) ((timeNow - startTime) / 1000L);
        if (sec < 0 || sec > 120) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        params.put("country", AppInfoUtils.getCountryCode(context));
        params.put("sec_used", String.valueOf(sec));

        if (key != null && value != null) {
            params.put(key, value);
        }

        StatAgent.logEvent(context, step.eventName, params);

        StatLogger.d("VPN", "Activate step:" + step.eventName + ", key:" + key + ", value:" + value);
    }

}
