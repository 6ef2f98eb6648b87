package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Application;

import app.ads.helper.AdPreloader;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

// The application: analytics, remote config and the saved user at start; the VPN and ads once the guide lets the
// user through (privacy accepted, guide shown, or straight to the main screen).
public class AppContext extends Application {
    private static AppContext instance;
    // how the user reached the main screen: 1 directly, 2 privacy accepted, 3 guide closed, 4/5 VIP in the guide
    public static int launchStage;
    private boolean servicesStarted;
    private long lastPauseTime;
    private boolean inBackground;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        StatAgent.init(this);
        StatAgent.initFlurry(this, VpnUtils.getMetaDataString(this, "flurry_key", ""));
        FirebaseConfigManager.init(this, 0);
        ServerCache.userInfo = ServerCache.loadUser(this);
        RateManager.loadDefaultConfig();
        ReturnAdLifecycleCallbacks.register(this);
    }

    public void initServices() {
        if (servicesStarted) return;
        servicesStarted = true;
        AdPreloader.init(this);
        ACVpnService.setActivityClass(MainActivity.class);
        VpnManager.getInstance(this).onInitialized();
    }

    public void onVipGuideShown() {
        initServices();
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    public void setLastPauseTime(long lastPauseTime) {
        this.lastPauseTime = lastPauseTime;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isForeground() {
        return !inBackground;
    }
}
