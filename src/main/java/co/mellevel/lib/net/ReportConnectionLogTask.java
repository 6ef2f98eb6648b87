/*
 * Reports a finished connection to the server. ConnectionLogBuilder checks the connect time, the
 * cached user and the chosen server port, returning null when any is unusable, and otherwise
 * creates the task. run() first saves the visible and daily connection counts to preferences when
 * they changed since the previous run. reportConnectionLog then loads remote servers, builds a
 * JSON report of user, server, network, app and installer details and posts it. Start and success
 * events go to StatAgent, and every failure is swallowed silently.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.auth.HttpClient;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.stat.util.AppInfoUtils;
import co.mellevel.lib.stat.util.StatLogger;

/**
 * 连接上根据网络状态上报
 */
public class ReportConnectionLogTask implements Runnable, Prioritized {

    private Context context;
    private long connTime; // 连接时间
    private String host; // 连接用的服务器
    private String protocol;
    private int port;
    private int connCount; // 总连接次数
    private int dailyConnCount; // 每日连接次数

    //记录上次上传的连接数，数量不变时不更新本地记录
    private static int lastConnCount;
    private static int lastDailyConnCount;


    private TaskPriority priority = TaskPriority.NORMAL;

    private ReportConnectionLogTask(Context context, long connTime, String host,
                                    String protocol, int port, int connCount, int dailyConnCount) {
        this.context = context.getApplicationContext();
        this.connTime = connTime;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
        this.connCount = connCount;
        this.dailyConnCount = dailyConnCount;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        // The static last values start at 0, so a count of 0 is never written; e.g. runs with
        // connCount 5 then 5 write it only once.
        if (connCount != lastConnCount) {
            VpnPrefs.setVisibleConnectCount(context, connCount);
        }

        if (dailyConnCount != lastDailyConnCount) {
            VpnPrefs.setDailyConnectCount(context, dailyConnCount);
        }

        // Updated on every run and shared by all instances, so the comparison is against whichever
        // task ran last.
        lastConnCount = connCount;
        lastDailyConnCount = dailyConnCount;

        reportConnectionLog();
    }

    private void reportConnectionLog() {
        ProxyServerPool.loadRemoteServers();
        try {
            // If ServerCache.userInfo is null by now, the exception from buildReportJson is caught
            // below and nothing is sent.
            JSONObject report = buildReportJson(ServerCache.userInfo);
            StatAgent.logEvent(context, "report_connection_log_start");
            final Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("User-Agent", VpnUtils.buildUserAgent(this.context));

            String resp = HttpClient.reportConnectionLog(context, requestHeaders, report.toString());
            // Any reply that parses as a JSON object or array counts as success; the reply's
            // content is not examined.
            if (isJsonValid(resp)) {
                StatAgent.logEvent(context, "report_connection_log_success");
            }
        } catch (Throwable e) {
        }
    }

    private boolean isJsonValid(String resp) {
        if (TextUtils.isEmpty(resp)) {
            return false;
        }

        try {
            new JSONObject(resp);
            return true;
        } catch (JSONException e) {
        }

        try {
            new JSONArray(resp);
            return true;
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * A JSONException at any put discards the partial request and yields an empty object, which is
     * still posted.
     */
    private JSONObject buildReportJson(UserInfo info) {
        JSONObject request = new JSONObject();
        try {
            request.put("token", info.userToken);
            request.put("user_id", info.userId);
            request.put("is_vip", info.isVip());
            request.put("user_country", AppInfoUtils.getUserCountry(context));
            request.put("host", host);
            request.put("protocol", protocol);
            request.put("port", port);
            request.put("isWifi", VpnUtils.isWifiConnected(context));
            request.put("version_name", AppInfoUtils.getVersionName(context));
            request.put("channel_name", "google_play");
            request.put("system_language", Locale.getDefault().toString());
            request.put("conn_time", connTime);

            // Counts of 0 or less are left out of the report rather than sent as zero.
            if (connCount > 0) {
                request.put("conn_count", connCount);
            }

            if (dailyConnCount > 0) {
                request.put("daily_conn_count", dailyConnCount);
            }

            request.put("installer", getInstallerInfo());
            String group = VpnPrefs.getUserGroup(context);
            if (!TextUtils.isEmpty(group)) {
                request.put("user_group", group);
            }
            return request;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Joins installer and package as installer#package, using unknown when no installer is
     * recorded, then Base64-encodes it on one line with NO_WRAP.
     */
    private String getInstallerInfo() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        String info = TextUtils.isEmpty(installer) ? "unknown" : installer;
        info += "#";
        info += context.getPackageName();

        return Base64.encodeToString(info.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Collects the values for one report; unset fields stay 0, null or false, and build() returns
     * null whenever they can't describe a valid connection.
     */
    public static class ConnectionLogBuilder {
        private Context context;
        private long timeMillis;
        private int serverIndex;
        private int connCount, dailyConnCount;
        private ServerInfo server;
        private boolean checkRecent;

        public ConnectionLogBuilder(Context context) {
            this.context = context;
        }

        public ConnectionLogBuilder setTimeMillis(long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        public ConnectionLogBuilder setServerIndex(int serverIndex) {
            this.serverIndex = serverIndex;
            return this;
        }

        public ConnectionLogBuilder setConnCount(int connCount) {
            this.connCount = connCount;
            return this;
        }

        public ConnectionLogBuilder setServer(ServerInfo server) {
            this.server = server;
            return this;
        }

        public ConnectionLogBuilder setDailyConnCount(int dailyConnCount) {
            this.dailyConnCount = dailyConnCount;
            return this;
        }

        public ConnectionLogBuilder setCheckRecent(boolean checkRecent) {
            this.checkRecent = checkRecent;
            return this;
        }

        public ReportConnectionLogTask build() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            long connTime = timeMillis;
            // A zero timeMillis or no cached user means there is nothing to report.
            if (connTime == 0 || ServerCache.userInfo == null) return null;

            // With checkRecent, timeMillis is the connect moment and connTime becomes the time
            // since it, which must lie within 0 to 60,000 ms; e.g. a connect 45,000 ms ago reports
            // 45000, and one 61,000 ms ago returns null.
            if (checkRecent) {
                connTime = System.currentTimeMillis() - timeMillis;
                if (connTime < 0L || connTime > 60 * 1000L) {
                    return null;
                }
            } else {
                // Without checkRecent, connTime is timeMillis minus now, with no range check; it
                // is negative when timeMillis lies in the past.
                connTime = timeMillis - System.currentTimeMillis();
            }

            // serverIndex must select an entry of the server's ports list, since port and protocol
            // are read from it.
            if (server == null || server.getPorts() == null
                    || serverIndex < 0 || serverIndex >= server.getPorts().size()) {
                return null;
            }

            int port;
            String protocol;

            port = server.getPorts().get(serverIndex).port;
            // For servers whose protocol is ipsec the reported protocol is always IKEv2, while the
            // port still comes from the selected entry.
            protocol = TextUtils.equals(server.protocol, "ipsec")
                    ? "IKEv2" : server.getPorts().get(serverIndex).proto;

            return new ReportConnectionLogTask(this.context, connTime, server.host, protocol, port,
                    connCount, dailyConnCount);
        }
    }
}
