/*
 * Builds the name/value list sent with ad requests. Device and app details that stay fixed are
 * gathered once into a static list under the class lock. Each call copies that list and adds the
 * per-call values: operator, advertising ID, locale, network type, Android ID and optional keys.
 * The advertising ID lookup blocks, so this must run off the main thread.
 */
package com.calvanor.nill;

import android.content.Context;
import android.text.TextUtils;

import com.calvanor.nill.base.DuAdNetwork;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class RequestParamsBuilder {
    private static final List<NameValuePair> baseParams = new ArrayList<>();
    private static boolean initialized = false;

    private RequestParamsBuilder() {
    }

    public static List<NameValuePair> buildParams(Context context, String ls, boolean includePackageKey) {
        synchronized (RequestParamsBuilder.class) {
            // The fixed values are read from the first Context that gets here and are reused for
            // every later call.
            if (!initialized) {
                baseParams.add(new BasicNameValuePair("h", DeviceInfo.getScreenHeight(context)));
                baseParams.add(new BasicNameValuePair("w", DeviceInfo.getScreenWidth(context)));
                baseParams.add(new BasicNameValuePair("model", DeviceInfo.getModel()));
                baseParams.add(new BasicNameValuePair("vendor", DeviceInfo.getVendor()));
                baseParams.add(new BasicNameValuePair("sdk", DeviceInfo.getSdkVersion()));
                baseParams.add(new BasicNameValuePair("dpi", DeviceInfo.getDpi(context)));
                baseParams.add(new BasicNameValuePair("sv", SdkVersion.VERSION));
                baseParams.add(new BasicNameValuePair("svn", "HW-1.2.0"));
                baseParams.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(context)));
                String ver = String.valueOf(DeviceInfo.getVersionCode(context));
                baseParams.add(new BasicNameValuePair("v", ver));
                baseParams.add(new BasicNameValuePair("vn", DeviceInfo.getVersionName(context)));
                initialized = true;
            }
        }
        // Copied so per-call additions never leak into the shared base list.
        List<NameValuePair> params = new ArrayList<>(baseParams);
        String op = DeviceInfo.getOperator(context);
        if (!TextUtils.isEmpty(op)) {
            params.add(new BasicNameValuePair("op", op));
        }
        String gaid = AdIdHelper.getAdvertisingId(context);
        // The ID is base64-encoded and prefixed before sending; it is omitted when the lookup
        // returns nothing.
        if (!TextUtils.isEmpty(gaid)) {
            String encode = UrlUtil.base64Encode(gaid);
            params.add(new BasicNameValuePair("goid", "RSB_" + encode));
        }
        params.add(new BasicNameValuePair("locale", DeviceInfo.getLocale(context)));
        params.add(new BasicNameValuePair("ntt", DeviceInfo.getNetworkType(context)));
        // ls is added even when null or empty, unlike the optional values around it.
        params.add(new BasicNameValuePair("ls", ls));
        String aid = UrlUtil.getAndroidId(context);
        if (!TextUtils.isEmpty(aid)) {
            params.add(new BasicNameValuePair("aid", aid));
        }
        // pk is sent only when the caller asks for it.
        if (includePackageKey) {
            params.add(new BasicNameValuePair("pk", NetworkUtil.getPackageKey(context)));
        }
        String lc = DuAdNetwork.getLocaleCode();
        if (!TextUtils.isEmpty(lc)) {
            params.add(new BasicNameValuePair("lc", lc));
        }
        return params;
    }
}
