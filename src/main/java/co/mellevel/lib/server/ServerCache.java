/*
 * Holds process-wide VPN session state in static fields: the user, the current and previously
 * replaced servers, server lists, backups grouped by key, and a VIP flag that ProxyServerPool
 * reads. loadUser and saveUser persist the user as UTF-8 JSON in user.dat and refresh the VIP flag
 * from it, and loadUser also expires a timed reward kept in VpnPrefs. switchServer, off the main
 * thread, takes a backup for a failed server, pings it and broadcasts a replacement request.
 */
package co.mellevel.lib.server;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.PingTester;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.stat.util.JsonUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerCache {
    public static volatile UserInfo userInfo;
    public static ServerInfo currentServer;
    private static ServerInfo previousServer;
    public static List<ServerInfo> validServers = new ArrayList<>();
    public static List<ServerInfo> cachedServers = new ArrayList<>();
    private static volatile boolean switching = false;
    /**
     * Backup servers keyed by VpnUtils.buildServerKey. switchServer consumes entries from the
     * front of each list.
     */
    public static final Map<String, List<ServerInfo>> serversByGroup = new HashMap<>();
    /**
     * Set from UserInfo.isVip() by loadUser and saveUser, and forced false by loadUser once a
     * reward has run out.
     */
    private static volatile boolean vip = false;

    public static boolean isVip() {
        return vip;
    }

    /**
     * Returns null when user.dat is missing, unreadable, or holds a user whose userId is 0.
     */
    public static UserInfo loadUser(Context context) {
        String path = VpnUtils.getFilePath(context, "user.dat");
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        try {
            String json = FileUtils.readText(path,"UTF-8");
            UserInfo info = JsonUtils.fromJson(json, UserInfo.class);
            if (info != null && info.userId != 0) {
                vip = info.isVip();
                long rewardTime = VpnPrefs.getRewardedTimeMillis(context);
                long rewardTimestamp = VpnPrefs.getRewardedTimestamp(context);
                if (vip) {
                    // A reward expires when both prefs are positive and more than rewardTime ms
                    // have passed since rewardTimestamp. For example, a rewardTime of 3600000 and
                    // a timestamp set two hours ago give 7200000 > 3600000, so vip drops to false,
                    // both refresh times reset to 0, the VIP expiry is zeroed and the user is
                    // saved without a broadcast.
                    if (rewardTime > 0 && rewardTimestamp > 0 && System.currentTimeMillis() - rewardTimestamp > rewardTime) {
                        vip = false;
                        VpnPrefs.setUpdateUserInfoTime(context, 0);
                        VpnPrefs.setPingServerTime(context, 0);
                        RemainInfo remainInfo = info.getVipInfo();
                        if (remainInfo != null) {
                            remainInfo.setExpireTime(0L);
                        }

                        VpnPrefs.clearRewardState(context);
                        VpnPrefs.setShowRewardExpired(context, true);
                        saveUser(context, info, false);
                    }
                } else if (rewardTime > 0 && rewardTimestamp > 0) {
                    VpnPrefs.clearRewardState(context);
                    VpnPrefs.setShowRewardExpired(context, true);
                }
                return info;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Checks only for the file that matches the preferred protocol, so an empty or unreadable file
     * still counts as cached.
     */
    public static boolean hasCachedServers(Context context) {
        String path;
        String preProtocol = VpnManager.getInstance(context).getPreferredProtocol();
        if (TextUtils.equals(preProtocol, "ipsec")) {
            path = VpnUtils.getFilePath(context, "server_valid_cached_ipsec.ser");
        } else {
            path = VpnUtils.getFilePath(context, "server_valid_cached.ser");
        }

        File file = new File(path);
        return file.exists();
    }

    public static void switchServer(Context context, ServerInfo failedServer) {
        // Returns at once for a null server, a speed level of 4 or above, the main thread, a
        // running ServerFetcher, the host replaced last time, or a switch already in progress.
        if (failedServer == null || failedServer.getSpeedLevel() >= 4) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper() || ServerFetcher.isRunning()) {
            return;
        }
        if (previousServer != null && TextUtils.equals(previousServer.host, failedServer.host)) {
            return;
        }
        if (switching) {
            return;
        }

        switching = true;
        String key = VpnUtils.buildServerKey(failedServer);
        List<ServerInfo> infos = serversByGroup.get(key);
        if (infos != null && !infos.isEmpty()) {
            // The backup is taken off its group before testing and VpnUtils.saveBackupServers runs
            // right away, so the popped entry is gone whether or not its ping succeeds.
            ServerInfo backup = infos.remove(0);
            VpnUtils.saveBackupServers(context);
            switching = false;

            PingTester pingTester = new PingTester();
            pingTester.setServer(backup);
            // run() is called directly, so the ping blocks the calling thread.
            pingTester.run();

            // A positive ping counts as reachable, and the broadcast is skipped if a fetch started
            // in the meantime. previousServer changes only when the broadcast is sent, which
            // blocks a second switch for that host.
            if (backup.ping > 0 && !ServerFetcher.isRunning()) {
                previousServer = failedServer;
                Intent intent = new Intent(OpenVpnHelper.getReplaceValidServerAction(context));
                intent.putExtra("old_server", failedServer);
                intent.putExtra("new_server", backup);
                context.sendBroadcast(intent);
            }
        }
        switching = false;
    }

    public static void saveUser(Context context, UserInfo info, boolean notify) {
        if (info == null) {
            return;
        }

        String path = VpnUtils.getFilePath(context, "user.dat");
        try {
            // The VIP flag changes before writing, so it holds even if the write fails. With
            // notify set, the refresh broadcast goes out only after writeText returns without
            // throwing.
            vip = info.isVip();

            String json = new Gson().toJson(info);
            FileUtils.writeText(path, json, "UTF-8");

            if (notify) {
                Intent intent = new Intent(OpenVpnHelper.getActivateAction(context));
                intent.putExtra("step", ConnectStep.STEP_REFRESH_USER_INFO);
                context.sendBroadcast(intent);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }
}
