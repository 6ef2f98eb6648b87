/*
 * Abstract base for an ad unit that tracks its group, scene, load timing and expiry, and reports
 * load, show, click and close events through AdUtils and StatAgent. Subclasses supply the loading,
 * showing and state checks. isExpired compares loadedTime against a validity window, and
 * loadNextInGroup walks the AdManager group list to start a later ad under a serial load mode.
 */
package co.mellevel.lib.ad.base;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.fullscreen.FacebookInterstitialAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAd {

    /**
     * 广告加载模式
     */
    public enum LoadMode {
        // 串行
        SERIAL_LOAD,
        // 并行
        PARALLEL_LOAD,
        // 串行，reload
        SERIAL_RELOAD,
        // 并行，reload
        PARALLEL_RELOAD
    }

    public Context context;
    public AdListener listener;

    private String scene;
    private String groupKey;
    public long requestTime = 0;    //开始请求的时间
    public long loadedTime = 0;     //广告加载成功的时间
    private long timeoutMs = -1;    //小于等于0表示永不过期，其它表示广告有效时长（毫秒）
    /**
     * With this default parallel mode, loadNextInGroup does nothing; only the two serial modes
     * advance through the group.
     */
    private LoadMode loadMode = LoadMode.PARALLEL_LOAD;

    private boolean forceLoad = false;

    public boolean isForceLoad() {
        return forceLoad;
    }

    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }

    protected String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public abstract String getId();

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public abstract String getAdType();

    public abstract boolean show();

    public boolean isExpired() {
        // Facebook interstitial and native ads with no timeout get 30 × 60 × 1000 = 1,800,000 ms.
        // The assignment persists, so after setTimeoutMinutes(0) the next call restores 30 minutes
        // for these types.
        if (timeoutMs <= 0 && (this instanceof FacebookInterstitialAd || this instanceof FacebookNativeAdLoader)) {
            timeoutMs = 30 * 60 * 1000;
        }
        if (timeoutMs <= 0) {
            return false;
        }
        // A loadedTime of 0 means no successful load was recorded, which counts as not expired.
        if (loadedTime == 0) {
            return false;
        }
        return System.currentTimeMillis() - loadedTime >= timeoutMs;
    }

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public abstract void load();

    public abstract void reload();

    public boolean isLoadLocked() {
        return false;
    }

    public boolean isReloadable() {
        return true;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Minutes become milliseconds, e.g. 5 gives 300,000. Zero or negative stores -1, meaning the
     * ad never expires.
     */
    public void setTimeoutMinutes(int time) {
        if (time > 0) {
            this.timeoutMs = time * 60 * 1000L;
        } else {
            this.timeoutMs = -1;
        }
    }

    public void setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
    }

    public void loadNextInGroup() {
        if (loadMode == BaseAd.LoadMode.SERIAL_LOAD || loadMode == BaseAd.LoadMode.SERIAL_RELOAD) {
            List<BaseAd> adList = AdManager.getAds(getGroupKey());
            if (adList != null) {
                boolean foundNext = false;
                // The first ad whose type equals this ad's type marks the position; matching is by
                // type, not identity. Each ad after it receives this mode. Under SERIAL_LOAD, an
                // ad that is already loaded or loading ends the walk and a locked ad is passed
                // over. The first unlocked ad is then loaded (or reloaded under SERIAL_RELOAD).
                // E.g. with [A x, B y locked and idle, C z] called on A with SERIAL_LOAD, C is
                // loaded.
                for (BaseAd ad : adList) {
                    if (foundNext) {
                        ad.setLoadMode(loadMode);

                        // 序列加载模式下，正在显示的广告或者缓存未过期时不需要加载下一个
                        if (loadMode == BaseAd.LoadMode.SERIAL_LOAD && (ad.isLoaded() || ad.isLoading())) {
                            return;
                        }

                        if (loadMode == BaseAd.LoadMode.SERIAL_LOAD && !ad.isLoadLocked()) {
                            ad.load();
                            return;
                        }

                        if (loadMode == BaseAd.LoadMode.SERIAL_RELOAD && !ad.isLoadLocked()) {
                            ad.reload();
                            return;
                        }

                    } else if (TextUtils.equals(ad.getAdType(), getAdType())) {
                        foundNext = true;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Produces e.g. "g1 / t1 / id=42"; a null group key prints as "null".
        return getGroupKey() + " / " + getAdType() + " / id=" + getId();
    }

    /**
     * 打印广告加载成功log
     *
     * @param baseAd   加载成功的广告
     * @param loadTime 毫秒，-1 表示不记录耗时
     */
    public void reportLoaded(BaseAd baseAd, long loadTime) {
        Map<String, String> paramsMap = null;
        // 添加广告加载耗时log，只添加美国区
        if (loadTime != -1 && TextUtils.equals("US", AdUtils.getCountryCode(context))) {
            paramsMap = new HashMap<>();
            paramsMap.put(getAdType() + "/US", formatLoadTime(loadTime));
        }
        AdUtils.logAdEventWithParams(context, "sdk100_loaded_", baseAd.groupKey, baseAd.getAdType(), paramsMap);
    }

    public void reportLoadFail(BaseAd baseAd, int errorCode) {
        AdUtils.logAdErrorEvent(context, "sdk100_loadFail_", baseAd.groupKey, baseAd.getAdType(), errorCode);
    }

    protected void reportShow(BaseAd baseAd, Map<String, String> paramsMap) {
        // Each show is counted once under one total event, then again under the per-group,
        // per-type event.
        StatAgent.logEvent(context, "sdk100_ad_show_all");
        AdUtils.logAdEventWithParams(context, "sdk100_show_", baseAd.groupKey, baseAd.getAdType(), paramsMap);
    }

    public void reportShowDefault(BaseAd baseAd) {
        reportShow(baseAd, null);
    }

    public void reportClick(BaseAd baseAd) {
        AdUtils.logAdEvent(context, "sdk100_click_", baseAd.groupKey, baseAd.getAdType());
    }

    public void reportClose(BaseAd baseAd) {
        AdUtils.logAdEvent(context, "sdk100_close_", baseAd.groupKey, baseAd.getAdType());
    }

    private String formatLoadTime(long loadTime) {
        // Buckets are inclusive upper bounds that widen after 4s: 5000 ms gives "<=6s" and 9001 ms
        // gives ">9s". Zero or negative times fall in "<=1s".
        if (loadTime <= 1000) {
            return "<=1s";
        } else if (loadTime <= 2000) {
            return "<=2s";
        } else if (loadTime <= 3000) {
            return "<=3s";
        } else if (loadTime <= 4000) {
            return "<=4s";
        } else if (loadTime <= 6000) {
            return "<=6s";
        } else if (loadTime <= 9000) {
            return "<=9s";
        }

        return ">9s";
    }

}
