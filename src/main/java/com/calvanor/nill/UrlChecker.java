/*
 * Opens an ad task's landing address, either through a browser or other matching activity, or
 * through the Play Store app with the address rewritten to carry the ad's package id.
 * openUrlInBrowser and openGooglePlay fall back to each other; each is guarded by the clicked flag
 * and resets it to false just before handing over so the other one runs. Each path reports load
 * info and a stats event ("tctb", "tctp" or "tct"), and successful launches are added to
 * ClickStore. busy is a separate lock-guarded flag that subclasses set and openUrlInBrowser
 * clears, and a lazily built HTTP client is shared by all instances.
 */
package com.calvanor.nill;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class UrlChecker implements Handler.Callback {
    static final String TAG = "bz";

    /**
     * 上报 load_url_info 时附带的地址
     */
    protected String extraInfo = "";
    /**
     * 当前线程的 Handler，当前线程没有 Looper 时为 null
     */
    protected Handler handler;
    /**
     * 系统组件
     */
    Context context;
    /**
     * 正在尝试点击
     */
    protected volatile boolean clicked;
    /**
     * 是否正在尝试点击
     */
    private boolean busy;
    /**
     * 点击结果回调
     */
    public ClickEventListener callback;

    /**
     * 共享的 HTTP 客户端
     */
    private static DefaultHttpClient httpClient;

    /**
     * handler is created only when the constructing thread has a Looper, so subclasses must
     * null-check it before posting.
     */
    UrlChecker(Context c) {
        context = c;
        if (Looper.myLooper() != null)
            handler = new Handler(this);
    }

    /**
     * Returning false leaves every message unhandled here; subclasses override to act on messages
     * sent to handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * 处理点击，用浏览器打开跳转地址
     *
     * @param record 广告任务
     * @param url    跳转地址
     */
    protected final void handleClick(TaskRecord record, String url) {
        openUrlInBrowser(record, url);
    }

    /**
     * 打开浏览器访问广告跳转地址，无浏览器时对直接下载的广告改为打开 Google Play
     *
     * @param record 广告任务
     * @param uri    广告跳转地址
     */
    protected final void openUrlInBrowser(TaskRecord record, String uri) {
        // clicked allows one open per instance until a fallback resets it.
        if (clicked) {
            return;
        }
        clicked = true;
        BehaviorReporter.reportLoadUrlInfo(context, record, extraInfo);
        // This return and the one above happen before clearBusy, so busy keeps its current value
        // on these paths.
        if (uri == null) {
            StatsReporter.report(context, "tct", record);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = context.getPackageManager();
        // The candidate list is searched only if something resolves the VIEW intent at all.
        ResolveInfo defaultInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultInfo != null) {
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String targetPackage = null;
            // Takes the first candidate in resolve order that matches: for direct-download ads the
            // ad's own package, otherwise any package in UrlUtil.getBrowserPackages. The labeled
            // break leaves both loops. Example: candidates [x, b] with b in the browser list gives
            // b.
            browserSearch:
            for (ResolveInfo actInfo : resolveInfos) {
                String packageName = actInfo.activityInfo.packageName;
                if (record.isDirectDownload() && TextUtils.equals(packageName, record.packageName)) {
                    targetPackage = packageName;
                    break;
                }
                for (String browser : UrlUtil.getBrowserPackages(context)) {
                    if (browser.equals(packageName)) {
                        targetPackage = browser;
                        break browserSearch;
                    }
                }
            }
            // With no match, the first resolved activity's package is used; pinning a package
            // keeps the system from offering a chooser.
            intent.setPackage(targetPackage == null ? resolveInfos.get(0).activityInfo.packageName : targetPackage);
            context.startActivity(intent);
            ClickStore.getInstance(context).add(record);
            StatsReporter.report(context, "tctb", record);
        } else if (record.isDirectDownload() && !isPlayStoreUrl(uri)) {// 商店链接无处可开时不再转去 Google Play，免得与 openGooglePlay 互相调用
            // Resetting clicked lets openGooglePlay pass its own guard. If Play also fails, it
            // calls back here with the Play details address, which isPlayStoreUrl accepts, so that
            // call ends in the "tct" branch instead of looping.
            clicked = false;
            openGooglePlay(record, "https://play.google.com/store/apps/details");
        } else {// 没有安装浏览器和 Google Play
            Log.e("AD_ERROR", "No browser or Google Play installed");
            StatsReporter.report(context, "tct", record);
        }
        clearBusy();
    }

    /**
     * 打开应用商店，失败时改用浏览器打开
     *
     * @param record 广告任务
     * @param uri    广告跳转地址
     */
    protected final void openGooglePlay(TaskRecord record, String uri) {
        if (clicked) {
            return;
        }
        clicked = true;
        BehaviorReporter.reportLoadUrlInfo(context, record, extraInfo);
        // playUrl starts as the raw address, so if the rewriting below throws, the store is still
        // opened with the unmodified uri and the error is reported with its stack trace.
        Uri playUrl = Uri.parse(uri);
        try {
            String pName = record.packageName;
            Uri storeUri = Uri.parse(uri);
            String idValue = storeUri.getQueryParameter("id");
            int idIndex = uri.indexOf("id=");
            // An id parameter counts as present when its value is non-empty, or when it is empty
            // and "id=" is not at index 0. Example: "...details?id=com.a" with package "com.b"
            // becomes "...details?id=com.b"; an empty package name leaves the id untouched.
            if (!TextUtils.isEmpty(idValue) || (idValue != null && idIndex > 0)) {//包含Id参数
                if (!TextUtils.isEmpty(pName) && !idValue.equals(pName)) {//参数不匹配，用广告的包名替换
                    storeUri = Uri.parse(uri.replaceAll("(id=[^&]*)", "id=" + pName));
                }
            } else {//不包含Id参数
                StringBuilder sb = new StringBuilder(uri);
                if (storeUri.getQueryParameterNames().size() <= 0) {
                    sb.append("?id=").append(pName);
                } else if (uri.endsWith("?")) {
                    sb.append("id=").append(pName);
                } else if (!uri.endsWith("&")) {
                    sb.append("&id=").append(pName);
                } else {
                    sb.append("id=").append(pName);
                }
                storeUri = Uri.parse(sb.toString());
            }
            String url = storeUri.toString();
            if (url.startsWith("http://play.google.com") || url.startsWith("https://play.google.com")) {
                if (url.contains("?")) {
                    String[] parts = url.split("\\?");
                    if (!parts[0].endsWith("play.google.com/store/apps/details")) {
                        parts[0] = "https://play.google.com/store/apps/details";
                        url = parts[0] + "?" + parts[1];
                    }
                } else {
                    url = "https://play.google.com/store/apps/details?id=" + pName;
                }
            }
            playUrl = Uri.parse(url);
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            error.append(e.getMessage());
            for (StackTraceElement elm : e.getStackTrace()) {
                error.append(",").append(elm);
            }
            StatsReporter.reportError(context, record, error.toString());
        }
        // Reports both the address passed in and the one actually opened.
        BehaviorReporter.reportGpUrlInfo(context, record, uri, playUrl.toString());
        //-- open url --------------------------------
        Intent intent = new Intent(Intent.ACTION_VIEW, playUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the Play Store package means startActivity throws when that app is absent, which
        // sends control to the browser fallback below.
        intent.setPackage("com.android.vending");
        try {
            context.startActivity(intent);
            ClickStore.getInstance(context).add(record);
            StatsReporter.report(context, "tctp", record);
        } catch (Exception e) {
            // Falls back to the browser with the original uri, not the rewritten one.
            clicked = false;
            openUrlInBrowser(record, uri);
        }
    }

    /**
     * 通知点击监听器即将点击
     */
    protected final void notifyPreClick() {
        if (callback != null) {
            callback.onPreClick();
        }
    }

    /**
     * 通知点击监听器已完成
     */
    protected final void notifyFinish() {
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * 清除正在处理标识
     */
    public final synchronized void clearBusy() {
        // The method shares the instance lock with isBusy and setBusy, so the three see one
        // consistent busy value.
        busy = false;
    }

    /**
     * 是否是Google Play链接
     *
     * @param uri 待判断的地址
     * @return 是否是Google play链接
     */
    public static boolean isPlayStoreUrl(String uri) {
        // The match is a case-sensitive prefix check; null or blank input returns false.
        if (uri == null || uri.trim().length() == 0) {
            return false;
        }
        return uri.startsWith("http://market.android.com")
                || uri.startsWith("https://market.android.com")
                || uri.startsWith("https://play.google.com")
                || uri.startsWith("http://play.google.com")
                || uri.startsWith("market://");
    }


    /**
     * 获取请求客户端
     *
     * @return 根据参数定制化的请求客户端
     */
    static synchronized DefaultHttpClient getHttpClient() {
        // Built once under the class lock and reused: 10 s connect timeout, 4 s read timeout, up
        // to 10 redirects, and 3 retries, including for requests already sent.
        // ReportHelper.userAgent is read only at first build.
        if (httpClient != null)
            return httpClient;
        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        final BasicHttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);
        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 4000);
        client.getParams().setIntParameter("http.protocol.max-redirects", 10);
        HttpClientParams.setCookiePolicy(client.getParams(), "compatibility");
        HttpProtocolParams.setUserAgent(client.getParams(), ReportHelper.userAgent);
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        httpClient = client;
        return client;
    }

    /**
     * 是否正在尝试点击
     *
     * @return true 表示正忙，不能再尝试点击
     */
    public final synchronized boolean isBusy() {
        // Read and written under the instance lock, unlike clicked, which is volatile.
        return busy;
    }

    public final synchronized void setBusy(boolean isBusy) {
        this.busy = isBusy;
    }

}
