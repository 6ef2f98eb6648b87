/*
 * Drives a native ad whose content comes from JSON entries and whose images are cached under the
 * app cache dir in pic/. load() runs only on the main thread: it marks the ad as loading and
 * submits a selection task to a single serial executor. parseAd copies one entry's fields;
 * loadIconFile and loadImageFile then use a cached image or start a download into that path.
 * isLoaded combines the loaded flag with the per-image loaded flags. registerView binds click and
 * touch listeners and reports a show, unregisterView undoes that, and reset clears the per-ad
 * state so reload can start over.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.fullscreen.HomeInterstitialAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;

public class HomeNativeAd extends NativeAdBase {
    private String adId;
    String appPkgName;
    private String iconName;
    private String imageName;
    String contentId;
    String adClickUrl;
    public int layoutType;
    boolean useTrackUrl = true;

    private View view;
    Handler mainHandler;

    ExecutorService executor;
    int loadState = 2;
    int showTimes;
    volatile boolean loading = false;
    volatile boolean loaded = false;
    private boolean disabled = false;

    Runnable shutdownTask = new ShutdownRunnable(this);

    View.OnClickListener clickListener = new HomeAdClickListener(this);

    /**
     * new Handler() binds to the calling thread's looper, so the handler is only made here when
     * constructing on the main thread; otherwise load() creates it on its first main-thread call.
     */
    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            mainHandler = new Handler();
        }

        reset();
    }

    /**
     * Logs a show event and keeps a per-contentId show count in "ad.prefs". With placement "home"
     * and contentId "42", the stat param is "home/42".
     */
    private void reportShow() {
        reportShowDefault(this);

        Map<String, String> params = new HashMap<>();
        params.put("placement", getGroupKey());
        params.put("content_id", contentId);
        params.put("stat", getGroupKey() + "/" + contentId);
        // Only HomeInterstitialAd subclasses send layout_type, and only when an entry supplied
        // one; -1 is the default from reset and parseAd.
        if (this instanceof HomeInterstitialAd && layoutType != -1) {
            params.put("layout_type", String.valueOf(layoutType));
        }

        String eventName = "sdk1011_home_app_show";
        String appType = AdUtils.getMetaData(context, "home_app_type");
        if (!TextUtils.isEmpty(appType)) {
            // If the meta-data home_app_type is, say, "2003", the event becomes
            // "sdk2003_home_app_show".
            eventName = eventName.replace("1011", appType);
        }
        StatAgent.logEvent(context, eventName, params);

        // The count is incremented on every show and never cleared here; the shared timestamp is
        // only rewritten once more than a day has passed since the stored one. An empty contentId
        // stores nothing.
        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences pref = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long lastReportDate = pref.getLong("pref_home_ad_show_time", 0);
            int showCount = pref.getInt(contentId, 0);
            showCount++;
            if (System.currentTimeMillis() - lastReportDate > DateUtils.DAY_IN_MILLIS) {
                pref.edit()
                        .putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, showCount)
                        .apply();
            } else {
                pref.edit()
                        .putInt(contentId, showCount)
                        .apply();
            }
        }
    }

    /**
     * Synchronized and create-once, so an image path that calls this repeatedly keeps the first
     * listener; reset nulls listener, which allows a new one.
     */
    private synchronized void initListener() {
        if (listener != null) {
            return;
        }

        listener = new HomeAdErrorListener(this);
    }

    /**
     * Walks the tree depth-first. Every descendant gets a no-op touch listener and loses its click
     * listener, but the root registered view is skipped, so its click listener is cleared
     * separately in unregisterView.
     */
    private void clearTouchListeners(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) v;
            int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                clearTouchListeners(root.getChildAt(i));
            }
        }

        if (v != view) {
            v.setOnTouchListener(new HomeAdNoopTouchListener(this));
            v.setOnClickListener(null);
        }
    }

    /**
     * Clears parsed fields, bitmaps, image listeners and flags, but leaves contentId, adId,
     * view, disabled and the executor untouched.
     */
    final void reset() {
        appPkgName = null;
        iconName = null;
        imageName = null;
        body = null;
        iconBitmap = null;
        coverBitmap = null;
        iconUrl = null;
        coverUrl = null;
        callToAction = null;
        adClickUrl = null;
        loading = false;
        loaded = false;
        title = null;
        iconListener = null;
        coverListener = null;
        coverLoaded = false;
        iconLoaded = false;
        layoutType = -1;
        listener = null;
        loadState = 2;
        useTrackUrl = true;
    }

    /**
     * Rebuilds the executor if it is missing or shut down. Because it is single-threaded,
     * selection tasks from repeated loads run one after another, never in parallel.
     */
    private void startLoad() {
        AdSelectRunnable runnable = new AdSelectRunnable(this);
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(runnable);
    }

    /**
     * Needs both imageName and coverUrl. A cached file is decoded on the calling thread; an
     * OutOfMemoryError leaves coverLoaded false and logs the file name. Otherwise it creates the
     * directory, starts a download to the same path and ensures an error listener exists.
     */
    final void loadImageFile() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(coverUrl)) {
            return;
        }

        String cacheDir = context.getCacheDir().getPath() + "/pic/";
        String file = cacheDir + imageName;
        if (new File(file).exists()) {
            try {
                coverBitmap = BitmapFactory.decodeFile(file);
                coverLoaded = coverBitmap != null;
            } catch (OutOfMemoryError e) {
                coverLoaded = false;
                StatAgent.logEvent(context, "load_big_image_file_exception", imageName);
            }
        } else {
            new File(cacheDir).mkdirs();
            loadCoverImage(file);
            initListener();
        }
    }

    /**
     * Same flow as loadImageFile, but iconLoaded is set before decoding and decode errors are not
     * caught.
     */
    final void loadIconFile() {
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String cacheDir = context.getCacheDir().getPath() + "/pic/";
        String iconPicName = cacheDir + iconName;
        if (new File(iconPicName).exists()) {
            iconLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(iconPicName);
        } else {
            new File(cacheDir).mkdirs();
            loadIconImage(iconPicName);

            initListener();
        }
    }

    /**
     * A disabled module reports ready so callers stop waiting. An ad with neither URL is never
     * ready. For a non-interstitial ad that has only a cover, the cover's width/height must be at
     * least 0.85: 600x800 gives 0.75 and is rejected, 1200x628 gives about 1.91 and passes. After
     * that, the ad must be loaded and every image whose URL is set must be loaded.
     */
    @Override
    public boolean isLoaded() {
        if (disabled) {
            return true;
        }

        boolean readyState = true;
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(coverUrl)) {
            return false;
        }

        if (! (this instanceof HomeInterstitialAd)
                && TextUtils.isEmpty(iconUrl) && coverLoaded && coverBitmap != null) {
            float scale = (float) coverBitmap.getWidth() / coverBitmap.getHeight();
            if (scale < 0.85F) {
                return false;
            }
        }

        if (loaded) {
            if (!TextUtils.isEmpty(coverUrl) && !coverLoaded) {
                readyState = false;
            }
            if (!TextUtils.isEmpty(iconUrl) && !iconLoaded) {
                readyState = false;
            }
        } else {
            readyState = false;
        }
        return readyState;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * The loading flag is not checked, so each main-thread call made before loaded becomes true
     * submits another selection task.
     */
    @Override
    public void load() {
        if (Looper.myLooper() != Looper.getMainLooper())
            return;

        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        if (disabled) {
            return;
        }

        if (loaded) {
            return;
        }

        loading = true;
        startLoad();
        AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
    }

    @Override
    public void reload() {
        if (disabled) {
            return;
        }

        // reset clears loaded first, otherwise load() would return at once for an ad that has
        // already loaded.
        reset();
        load();
    }

    /**
     * An image of the picked entry failed to download: pick again, on the main thread.
     */
    void scheduleRetry() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void unregisterView() {
        if (view != null) {
            view.setOnClickListener(null);
            clearTouchListeners(view);
            view = null;
        }
    }

    /**
     * Gives every descendant a new touch listener; the root itself is excluded because it takes
     * the click listener instead.
     */
    private void bindTouchListeners(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) v;
            int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                bindTouchListeners(root.getChildAt(i));
            }
        }

        if (v != view) {
            v.setOnTouchListener(new HomeAdTouchListener(this));
        }
    }

    /**
     * The root gets the shared click listener, and a show is reported on every registration, so
     * registering the same view twice counts two shows.
     */
    @Override
    public void registerView(View v) {
        this.view = v;
        view.setOnClickListener(clickListener);
        bindTouchListeners(view);
        reportShow();
    }

    /**
     * disable the native ad module.
     * this ad module never load anything if set disabled to true;
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // also sets the sdk-wide disabled flag.
        AdConfigManager.disabled = disabled;
    }

    /**
     * Unlike registerView, the root gets no click listener here; each listed view and its
     * descendants get touch listeners, except where a listed view is the root itself.
     */
    @Override
    public void registerViewWithList(View v, List<View> clickableViews) {
        this.view = v;
        for (View item : clickableViews) {
            bindTouchListeners(item);
        }
        reportShow();
    }

    /**
     * optString returns "" for missing keys, so absent fields become empty strings rather than
     * null, which TextUtils.isEmpty treats the same way.
     */
    void parseAd(JSONObject jsonObject) {
        appPkgName = jsonObject.optString("app_pkg_name");
        iconName = jsonObject.optString("icon_name");
        imageName = jsonObject.optString("image_name");
        title = jsonObject.optString("ad_name");
        body = jsonObject.optString("ad_desc");

        iconUrl = jsonObject.optString("icon_url");
        coverUrl = jsonObject.optString("image_url");
        callToAction = jsonObject.optString("action");
        adClickUrl = jsonObject.optString("ad_click");
        contentId = jsonObject.optString("content_id");
        layoutType = jsonObject.optInt("layout_type", -1);
        useTrackUrl = jsonObject.optBoolean("use_track_url", true);
    }

    @Override
    public String getId() {
        return adId;
    }

    /**
     * Flattens the ad arrays under every key into one list, then keeps the icon and image names of
     * ads with no package or whose package is not installed. Every file in pic/ whose name
     * contains none of those names is deleted. So images of installed apps are removed, and if no
     * names are kept the whole folder is emptied. The match is by substring: keeping "a.png" also
     * spares "xa.png". Malformed entries are skipped.
     */
    void cleanCache(JSONObject adMaps) {
        JSONArray ads = new JSONArray();
        Iterator<String> placementIter = adMaps.keys();
        while (placementIter.hasNext()) {
            String key = placementIter.next();
            JSONArray item = adMaps.optJSONArray(key);
            if (item != null) {
                for (int i = 0; i < item.length(); i++) {
                    try {
                        ads.put(item.get(i));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        String cacheDir = context.getCacheDir().getPath() + "/pic/";
        File cachePath =  new File(cacheDir);
        File[] cacheFiles = cachePath.listFiles();
        List<String> picNames = new ArrayList<>();
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (int i = 0; i < ads.length(); i++) {
                try {
                    JSONObject item = ads.getJSONObject(i);
                    String pkgName = item.optString("app_pkg_name");
                    if (TextUtils.isEmpty(pkgName) || !AdUtils.isAppInstalled(context, pkgName)) {
                        String iconPicName = item.optString("icon_name");
                        String imagePicName = item.optString("image_name");
                        if (!TextUtils.isEmpty(iconPicName) && picNames.indexOf(iconPicName) == -1) {
                            picNames.add(iconPicName);
                        }
                        if (!TextUtils.isEmpty(imagePicName) && picNames.indexOf(imagePicName) == -1) {
                            picNames.add(imagePicName);
                        }
                    }
                } catch (Exception ignore) {
                }
            }

            for (File file : cacheFiles) {
                String fileName = file.getName();
                boolean found = false;
                for (String picName : picNames) {
                    if (fileName.contains(picName)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public String getAdType() {
        // Also passed into the load event logged in load().
        return "native_home";
    }

    public boolean isTrackingOnly() {
        return false;
    }

    @Override
    public boolean show() {
        return false;
    }
}
