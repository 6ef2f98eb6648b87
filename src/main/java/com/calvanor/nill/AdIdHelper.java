/*
 * Gets the advertising ID by calling AdvertisingIdClient by reflection. If that yields nothing, it
 * falls back to binding the identifier service through AdIdProvider. Both paths block, so callers
 * must be off the main thread.
 */
package com.calvanor.nill;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class AdIdHelper {

    public static String getAdvertisingId(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot get advertising info on main thread.");
        }

        Method method = UrlUtil.getMethodByClassName("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class});
        String advertisingId = null;
        if (method != null) {
            Object info = UrlUtil.invokeMethodSafe(null, method, new Object[]{context});
            if (info != null) {
                Method methodId = UrlUtil.getMethodSafe(info.getClass(), "getId", new Class[0]);
                Method methodLimitAdTracking = UrlUtil.getMethodSafe(info.getClass(), "isLimitAdTrackingEnabled", new Class[0]);
                // The ID is read only when both getId and isLimitAdTrackingEnabled exist on the
                // returned object.
                if (methodId != null && methodLimitAdTracking != null) {
                    advertisingId = (String) UrlUtil.invokeMethodSafe(info, methodId, new Object[0]);
                }
            }
        }

        // A null or empty reflective result switches to the Binder path.
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        } else {
            return getIdFromService(context);
        }
    }

    private static String getIdFromService(Context context) {
        try {
            AdIdProvider.AdIdInfo adInfo = AdIdProvider.fetchAdInfo(context);
            if (adInfo == null) {
                return null;
            }
            return adInfo.id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
