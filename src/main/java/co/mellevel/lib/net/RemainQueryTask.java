/*
 * Refreshes the user's remaining-time (VIP) info from the server as a NORMAL-priority runnable.
 * run() marks the task running and loads remote servers, then queryRemain posts the user's token,
 * id and app_type. On a non-empty reply it stores the parsed RemainInfo on the user and stamps the
 * update time, after which run caches and saves the user. The static shouldQueryRemain gate reads
 * that stamp and the running flag to decide when the next query is due.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.auth.HttpClient;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.stat.util.JsonUtils;
import co.mellevel.lib.stat.util.StatLogger;

public class RemainQueryTask implements Runnable, Prioritized {

    private static final String TAG = "RemainQueryTask";

    private Context context;
    private UserInfo user;
    private TaskPriority priority;
    /**
     * Shared by all instances: stamped with the current time when a task is built and reset to 0
     * when one starts running.
     */
    private static AtomicLong lastRemainCheckTime = new AtomicLong(0L);
    /**
     * True only while some instance's run() is executing; shouldQueryRemain refuses a new query
     * during that time.
     */
    private static volatile boolean running;

    public RemainQueryTask(Context context, UserInfo user) {
        this.context = context.getApplicationContext();
        this.user = user;

        priority = TaskPriority.NORMAL;
        lastRemainCheckTime.set(System.currentTimeMillis());
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    private boolean queryRemain(Context context, UserInfo user) {
        if (user == null) {
            return false;
        }

        try {
            JSONObject objRequest = new JSONObject();
            objRequest.put("token", user.userToken);
            objRequest.put("user_id", user.userId);
            objRequest.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));
            final Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("User-Agent", VpnUtils.buildUserAgent(this.context));

            String respString = HttpClient.queryRemain(requestHeaders, objRequest.toString());
            if (!TextUtils.isEmpty(respString)) {
                RemainInfo info = JsonUtils.fromJson(respString, RemainInfo.class);
                // A non-empty reply that parses to null still counts as success: the user gets a
                // default RemainInfo and the time is stamped.
                if (info == null) {
                    info = new RemainInfo();
                }
                user.setVipInfo(info);

                VpnPrefs.setUpdateUserInfoTime(context, System.currentTimeMillis());
                return true;
            }
        } catch (Throwable e) {
            StatLogger.error(TAG, "query remain exception", e);
        }

        return false;
    }

    @Override
    public void run() {
        lastRemainCheckTime.set(0L);
        running = true;

        ProxyServerPool.loadRemoteServers();
        // The cached and saved user is replaced only after a successful query; on failure the
        // previous cache stays.
        if (queryRemain(context, user)) {
            ServerCache.userInfo = user;
            ServerCache.saveUser(context, user, true);
        }

        running = false;
    }

    // Query again once twice the rewarded time, or two hours without it, has passed since the last update.
    public static boolean shouldQueryRemain(Context context) {
        if (running || !VpnUtils.shouldQueryRemain(context)) {
            return false;
        }

        long lastTimestamp = VpnPrefs.getUpdateUserInfoTime(context);
        long rewardedTime = VpnPrefs.getRewardedTimeMillis(context);

        // E.g. with 1,800,000 ms rewarded, a query is due once more than 3,600,000 ms pass since
        // the last stamp; with none it waits 7,200,000 ms.
        if (rewardedTime > 0) {
            return System.currentTimeMillis() - lastTimestamp > rewardedTime * 2;
        } else {
            return System.currentTimeMillis() - lastTimestamp > 2 * 3600 * 1000;
        }
    }
}
