/*
 * Reads configuration by key, preferring Firebase Remote Config and falling back to JSON files in
 * the app's assets. init must run first: it stores the context used for asset reads, applies
 * defaults and starts a fetch that FetchCompleteListener activates. Keys are normalized, so Remote
 * Config and the cache use the key without ".json", while asset file names always carry it. Asset
 * content read once is kept in a process-wide JSONObject, so later lookups of the same key skip
 * the file.
 */
package co.mellevel.lib.stat.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.StatLogger;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConfigManager {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Keyed by the stripped key; values are JSONObject (from getJsonObject) or String (from
     * getStringWithFallback).
     */
    private static JSONObject cache = new JSONObject();

    /**
     * 初始化配置功能
     *
     * @param context          上下文
     * @param defaultsResId 默认配置的资源ID，仅在大于0时设置
     */
    public static void init(Context context, int defaultsResId) {
        appContext = context.getApplicationContext();
        FirebaseApp.initializeApp(context.getApplicationContext());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        config.setConfigSettings(configSettings);

        if (defaultsResId > 0) {
            config.setDefaults(defaultsResId);
        }

        // The argument is the cache expiration in seconds, so values fetched within the last two
        // hours are reused.
        config.fetch(7200L).addOnCompleteListener(new FetchCompleteListener());
    }

    /**
     * Checks Remote Config only, with no asset fallback; returns null when the value is empty or
     * not valid JSON.
     */
    public static JSONObject getRemoteJsonObject(String key) {
        try {
            String remoteValue = FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
            if (!TextUtils.isEmpty(remoteValue)) {
                return new JSONObject(remoteValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getStringValue(String key) {
        return getString(key, true);
    }

    public static JSONObject getJsonObjectWithFallback(String key) {
        return getJsonObject(key, true);
    }

    public static boolean isKeyMissing(String key) {
        // True only when Remote Config is empty and nothing is cached; assets are not checked, so
        // a key whose asset has not been read yet still counts as missing.
        return TextUtils.isEmpty(getRemoteString(key)) && !cache.has(stripJsonSuffix(key));
    }

    private static String withJsonExtension(String key) {
        // Uses contains, not endsWith: "ads" becomes "ads.json", while "a.json.bak" is left
        // unchanged.
        return key.contains(".json") ? key : (key + ".json");
    }

    private static JSONObject getCachedJsonObject(String key) {
        // optJSONObject gives null when the cached value is a String stored by
        // getStringWithFallback.
        return cache.has(key) ? cache.optJSONObject(key) : null;
    }

    private static String getCachedString(String key) {
        // optString turns a cached JSONObject into its JSON text.
        return cache.has(key) ? cache.optString(key) : null;
    }

    private static String readAssetText(String key) {
        return readAssetFile(appContext, key);
    }

    private static String stripJsonSuffix(String key) {
        // Cuts at the first ".json": "ads.json" gives "ads" and "a.json.bak" gives "a".
        int index = key.indexOf(".json");
        return (index != -1) ? key.substring(0, index) : key;
    }

    /**
     * Lookup order is remote value, then cache, then asset parse; an empty key returns null at
     * once.
     */
    public static JSONObject getJsonObject(String key, boolean withFallback) {
        if (TextUtils.isEmpty(key)) return null;

        String remoteValue = getRemoteString(key);
        JSONObject result = null;

        // 如果远程存在值，优先用远程
        if (!TextUtils.isEmpty(remoteValue)) {
            try {
                result = new JSONObject(remoteValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (result != null) return result;

        // 本地兜底
        if (withFallback) {
            try {

                // A string cached by getString for the same key gives null here, so the asset is
                // read again and the entry is replaced by an object.
                JSONObject cachedJsonObject = getCachedJsonObject(stripJsonSuffix(key));
                if (cachedJsonObject != null) {
                   return cachedJsonObject;
                }

                String json = readAssetText(key);
                if (TextUtils.isEmpty(json)) {
                    return null;
                }
                JSONObject obj = new JSONObject(json);
                cache.put(stripJsonSuffix(key), obj); // 用无.json的key存储
                return obj;

            } catch (Exception e) {
                // Covers asset text that is not a JSON object; the method then returns null.
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    public static String getRemoteString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
    }

    public static String getString(String key, boolean fallback) {
        return getStringWithFallback(appContext, key, fallback);
    }

    /**
     * The context is used only for the asset read, not for Remote Config.
     */
    public static String getStringWithFallback(Context context, String key, boolean withFallback) {
        String remoteValue = getRemoteString(key);

        // 优先远程取值（无论key带不带.json都一样用无.json的key）
        if (!TextUtils.isEmpty(remoteValue)) {
            return remoteValue;
        }

        // fallback到本地asset，仅在需要兜底时
        if (withFallback) {
            try {
                // A cached JSONObject entry comes back as its JSON text.
                String cachedString = getCachedString(stripJsonSuffix(key));
                if (!TextUtils.isEmpty(cachedString)) {
                    return cachedString;
                }
                String content = readAssetFile(context, key);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // Arrays and objects are parsed before caching, so malformed JSON is not
                        // cached, but its raw text is still returned below; any other text is
                        // cached as is.
                        if (content.startsWith("[") && content.endsWith("]")) {
                            JSONArray jsonArray = new JSONArray(content);
                            cache.put(stripJsonSuffix(key), jsonArray.toString());
                        } else if (content.startsWith("{") && content.endsWith("}")) {
                            JSONObject jsonObject = new JSONObject(content);
                            cache.put(stripJsonSuffix(key), jsonObject.toString());
                        } else {
                            cache.put(stripJsonSuffix(key), content);
                        }
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                    }
                }
                // Returns the raw content, or null or empty when the asset is missing or empty.
                return content;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * 从assets目录中获取json文件对应的内容
     *
     * @param context  上下文
     * @param fileName 名称，缺少.json后缀时自动补上
     * @return json内容
     */
    private static String readAssetFile(Context context, String fileName) {
        String result = null;
        try {
            String assetsName = withJsonExtension(fileName);
            // Any failure, including a missing asset or a null context before init, is logged and
            // yields null.
            result = readStream(context.getAssets().open(assetsName));
        } catch (Throwable e) {
            StatLogger.log("stat_FirebaseConfigManager", "getJsonFromAssets:" + e.getMessage());
        }
        return result;
    }

    /**
     * 解析流，读取流的内容
     *
     * @param is 结果流
     */
    private static String readStream(InputStream is) throws IOException {
        // Decodes as UTF-8; closing the reader in finally also closes the asset stream.
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        StringBuilder result = new StringBuilder();
        try {
            char[] buffer = new char[8 * 1024];
            int len;
            while ((len = isr.read(buffer, 0, buffer.length)) > 0) {
                result.append(buffer, 0, len);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            isr.close();
        }
        return result.toString();
    }

}
