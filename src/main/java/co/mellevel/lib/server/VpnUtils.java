/*
 * Static helpers for a VPN client library: they cache server lists under the app's files
 * directory, read device network state and manifest meta-data, build request authentication values
 * and write an OpenVPN profile. For each cached list, the choice between AES-encrypted and plain
 * storage is shared through a boolean flag in the "vpn_prefs" SharedPreferences. Each save method
 * decides and records that flag, and the matching load method reads the same flag to pick its
 * reader, so a file is read the way its last save wrote it. The AES key material is the
 * signing-certificate hash from getAppSignatureHash, which also feeds buildAuthToken. The remote
 * config from getEncryptConfig and the result of l.m(context) decide whether encryption may stay
 * switched off.
 */
package co.mellevel.lib.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.R;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.OvpnConfig;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.auth.HttpClient;
import co.mellevel.lib.stat.ConnRecord;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.AppInfoUtils;
import co.mellevel.lib.stat.util.StatLogger;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.a.b.l;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnUtils {
    /**
     * Country code to display name, built on the first getCountryName call and reused by later
     * calls.
     */
    private static Map<String, String> countryNames;
    /**
     * Lower-case hex alphabet shared by toHexString and generateRandomToken; its length, 16, is
     * the modulus in the token check arithmetic.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Maps a country code such as "US" to its name in the default locale. A code with no entry, or
     * null (HashMap allows a null key), comes back unchanged.
     */
    public static String getCountryName(String countryCodeString) {
        if (countryNames == null) {
            countryNames = buildCountryNames();
        }
        String name = countryNames.get(countryCodeString);
        if (name == null) {
            name = countryCodeString;
        }
        return name;
    }

    /**
     * Collects every available locale that carries a country. getDisplayCountry depends only on
     * the country and the default locale, so locales that share a country overwrite each other
     * with the same name.
     */
    private static Map<String, String> buildCountryNames() {
        Map<String, String> map = new HashMap<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String country = locale.getCountry();
            if (country != null && country.length() != 0) {
                map.put(country, locale.getDisplayCountry());
            }
        }
        return map;
    }

    /**
     * An empty list deletes the cache file instead of writing an empty one; loadValidIpsecServers
     * also treats a missing file as no cache.
     */
    public static void saveValidIpsecServers(Context context, List<ServerInfo> serverList) {
        String validServerPath = getFilePath(context, "server_valid_cached_ipsec.ser");
        if (serverList.isEmpty()) {
            File file = new File(validServerPath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            SharedPreferences vpnPrefs = getVpnPrefs(context);
            // Encryption stays on while the stored flag is true, and true is also its default.
            // Once the flag is false, encryption stays off only when l.m(context) is false and the
            // remote config is absent or has valid_ipsec_server_mandatory false. A mandatory true,
            // or l.m returning true, turns it back on.
            boolean encryption = true;
            if (!vpnPrefs.getBoolean("valid_ipsec_server_encryption", true)) {
                JSONObject jsonEncryptConfig = getEncryptConfig(context);
                boolean isGpDistribution = l.m(context);
                if (!isGpDistribution) {
                    if (jsonEncryptConfig != null) {
                        encryption = jsonEncryptConfig.optBoolean("valid_ipsec_server_mandatory", false);
                    } else {
                        encryption = false;
                    }
                }
            }

            if (encryption) {
                FileUtils.saveEncryptedList(validServerPath, serverList, getAppSignatureHash(context));
            } else {
                FileUtils.saveList(validServerPath, serverList);
            }

            // Recorded after the write, so loadValidIpsecServers picks the reader that matches how
            // this file was written.
            getVpnPrefs(context).edit().putBoolean("valid_ipsec_server_encryption", encryption).apply();
        }
    }

    public static void setVpnPrefString(Context context, String key, String value) {
        getVpnPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns "no_net" when offline, an SSID or "wifi" on Wi-Fi, and otherwise a mobile generation
     * label followed by the SIM operator code, such as "4G" plus the digits from getSimOperator.
     */
    @SuppressLint({"MissingPermission"})
    public static String getNetworkName(Context context) {
        if (!isNetworkConnected(context)) {
            return "no_net";
        } else if (isWifiConnected(context)) {
            String name = "wifi";
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Up to API 26 the SSID comes straight from WifiInfo. Newer releases look it
                    // up among the configured networks by network id, and fall back to "wifi" when
                    // the list is null or nothing matches.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                        return wifiInfo.getSSID();
                    }

                    List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
                    if (wifiConfigurationList != null) {
                        for (WifiConfiguration config : wifiConfigurationList) {
                            if (config.networkId == wifiInfo.getNetworkId()) {
                                return config.SSID;
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure, including a missing permission, is logged and the generic "wifi"
                // label is returned.
                Crashlytics.logException(ex);
            }

            return name;
        } else {
            String type = getMobileNetworkType(context);

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String mcc = telephonyManager.getSimOperator();
                // The operator code is appended only when it is non-empty, so a device without a
                // SIM gives just the type, such as "3G".
                if (!TextUtils.isEmpty(mcc)) {
                    type += mcc;
                }
            }

            return type;
        }
    }

    /**
     * Returns 0 when the key has never been set.
     */
    public static long getVpnPrefLong(Context context, String key) {
        return getVpnPrefs(context).getLong(key, 0L);
    }

    /**
     * Reads an integer from the manifest meta-data. A missing key, a null meta-data bundle (the
     * NullPointerException is caught) and a real value of 0 all give 0.
     */
    @SuppressLint({"WrongConstant"})
    public static int getMetaDataInt(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_ACTIVITIES
                                    | PackageManager.GET_META_DATA
                    );

            int value = applicationInfo.metaData.getInt(key);
            if (value != 0) {
                return value;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Single private preference file that holds the encryption flags and every other value the
     * pref helpers here read or write.
     */
    public static SharedPreferences getVpnPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored VPN account name. On first use it generates a random token and stores it,
     * so later calls return the same name; loadActivation can overwrite it with a name from the
     * server.
     */
    public static String getOrCreateUserName(Context context) {
        String username = VpnPrefs.getVpnAccount(context);
        if (TextUtils.isEmpty(username)) {
            username = generateRandomToken();
            VpnPrefs.setVpnAccount(context, username);
        }

        return username;
    }

    /**
     * Same lazy pattern as getOrCreateUserName, applied to the password.
     */
    public static String getOrCreateUserPasswd(Context context) {
        String passwd = VpnPrefs.getVpnPassword(context);
        if (TextUtils.isEmpty(passwd)) {
            passwd = generateRandomToken();
            VpnPrefs.setVpnPassword(context, passwd);
        }

        return passwd;
    }

    @SuppressLint({"MissingPermission"})
    public static boolean isNetworkConnected(Context context) {
        // A null context or a missing ConnectivityManager counts as offline, but an exception
        // during the query counts as connected, so a failing query reports true.
        if (context == null) {
            return false;
        } else {
            boolean connected;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return false;
                }

                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                connected = networkInfo != null && networkInfo.isConnected();
            } catch (Throwable ex) {
                connected = true;
            }

            return connected;
        }
    }

    @SuppressLint({"WrongConstant"})
    public static boolean shouldQueryRemain(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_ACTIVITIES
                                    | PackageManager.GET_META_DATA
                    );
            return applicationInfo.metaData.getBoolean("query_remain", true);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return true;
        }
    }

    @SuppressLint({"MissingPermission"})
    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        } else {
            boolean connected = false;

            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return false;
                }

                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                connected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
            } catch (Throwable ignore) {
            }

            return connected;
        }
    }

    /**
     * Loads the backup cache written by saveBackupServers and groups it by buildServerKey, with
     * each group sorted by DescendingComparator. A missing or unreadable file gives an empty map.
     */
    public static Map<String, List<ServerInfo>> loadBackupServers(Context context) {
        String backupServerPath = getFilePath(context, "backup_servers.ser");
        JSONObject jsonEncryptConfig = getEncryptConfig(context);
        boolean isGpDistribution = l.m(context);
        boolean encryption;
        String key = null;
        // key names the preference handed to FileUtils.loadEncryptedList. It is set only when
        // l.m(context) is false, the remote config exists and backup_server_mandatory is false;
        // otherwise it stays null.
        if (!isGpDistribution && jsonEncryptConfig != null) {
            encryption = jsonEncryptConfig.optBoolean("backup_server_mandatory", false);
            if (!encryption) {
                key = "backup_server_encryption";
            }
        }

        List<ServerInfo> result;
        // The flag recorded by saveBackupServers picks the reader. Its default of true means a
        // cache that was never saved is read as encrypted.
        if (getVpnPrefs(context).getBoolean("backup_server_encryption", true)) {
            result = FileUtils.loadEncryptedList(context, backupServerPath, getAppSignatureHash(context), key);
        } else {
            result = FileUtils.loadList(backupServerPath);
        }

        // Either loader may return null, which is treated as an empty list.
        if (result == null) {
            result = new ArrayList<>();
        }

        Map<String, List<ServerInfo>> groupMap = new HashMap<>();
        if (result.isEmpty()) {
            return groupMap;
        }
        for (ServerInfo serverInfo : result) {
            // key is reused here as the group key, in the form countryCode:area:type code.
            key = buildServerKey(serverInfo);
            if (!groupMap.containsKey(key)) {
                groupMap.put(key, new ArrayList<ServerInfo>());
            }

            groupMap.get(key).add(serverInfo);
        }

        // Each group is sorted in place, so every list in the returned map is ordered by
        // DescendingComparator.
        DescendingComparator descendingComparator = new DescendingComparator();
        Iterator<List<ServerInfo>> sortCollections = groupMap.values().iterator();

        while (sortCollections.hasNext()) {
            List<ServerInfo> list = sortCollections.next();
            Collections.sort(list, descendingComparator);
        }

        return groupMap;
    }

    /**
     * Reads the area keys saved by saveServerAreas for the preferred protocol: the IPsec file for
     * "ipsec", the OpenVPN file otherwise. Any failure, such as a JSON parse error, returns the
     * keys collected so far, possibly none.
     */
    public static List<String> loadServerAreas(Context context) {
        List<String> serverAreaList = new ArrayList<>();

        try {
            String protocol = VpnManager.getInstance(context).getPreferredProtocol();
            String areaPath;
            if (TextUtils.equals(protocol, "ipsec")) {
                areaPath = getFilePath(context, "server_areas_ipsec.json");
            } else {
                areaPath = getFilePath(context, "server_areas.json");
            }

            if (!(new File(areaPath)).exists()) {
                return serverAreaList;
            } else {
                String jsonString = FileUtils.readText(areaPath, "UTF-8");
                JSONArray jsonArray = new JSONArray(jsonString);

                for (int i = 0; i < jsonArray.length(); ++i) {
                    String serverAreaKey = jsonArray.getString(i);
                    // A key that contains none of the VIP, CUSTOM or FREE codes gets ":" and the
                    // FREE code appended, so a two-part key such as "US:x" becomes a three-part
                    // free-area key. The check is a substring match anywhere in the key.
                    if (!serverAreaKey.contains(AccountType.VIP.code) && !serverAreaKey.contains(AccountType.CUSTOM.code) && !serverAreaKey.contains(AccountType.FREE.code)) {
                        serverAreaKey = serverAreaKey + ":" + AccountType.FREE.code;
                    }

                    serverAreaList.add(serverAreaKey);
                }
            }
        } catch (Throwable ignore) {
        }

        return serverAreaList;
    }

    /**
     * Loads the valid-server cache and copies each stored connection score onto the server whose
     * host equals the record's serverIp. An empty or unreadable cache deletes the file and returns
     * a new empty list.
     */
    public static List<ServerInfo> loadValidServers(Context context) {
        String validServerPath = getFilePath(context, "server_valid_cached.ser");
        JSONObject jsonEncryptConfig = getEncryptConfig(context);
        boolean isGpDistribution = l.m(context);
        boolean encryption;
        String key = null;
        // Same key selection as loadBackupServers, using valid_server_mandatory and the
        // valid_server_encryption flag.
        if (!isGpDistribution && jsonEncryptConfig != null) {
            encryption = jsonEncryptConfig.optBoolean("valid_server_mandatory", false);
            if (!encryption) {
                key = "valid_server_encryption";
            }
        }

        List<ServerInfo> servers;
        if (getVpnPrefs(context).getBoolean("valid_server_encryption", true)) {
            servers = FileUtils.loadEncryptedList(context, validServerPath, getAppSignatureHash(context), key);
        } else {
            servers = FileUtils.loadList(validServerPath);
        }

        if (servers != null && !servers.isEmpty()) {
            StatRoomDatabase statRoomDatabase = StatRoomDatabase.getInstance(context);
            if (statRoomDatabase != null) {
                List<ConnRecord> records = null;
                try {
                    // A database failure is ignored, and the servers are returned without scores.
                    records = statRoomDatabase.connDao().getAll();
                } catch (Exception ignore) {
                }

                if (records != null && !records.isEmpty()) {
                    // For each record, only the first server with a matching host is updated. When
                    // several records share an IP, the last one read wins.
                    for (ConnRecord record : records) {
                        Iterator<ServerInfo> it = servers.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                ServerInfo info = it.next();
                                if (TextUtils.equals(record.serverIp, info.host)) {
                                    info.scoreRecord = record.score;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            (new File(validServerPath)).delete();
            servers = new ArrayList<>();
        }

        return servers;
    }

    /**
     * Works like loadValidServers but for the IPsec cache, and adds no scores.
     */
    public static List<ServerInfo> loadValidIpsecServers(Context context) {
        String validServerPath = getFilePath(context, "server_valid_cached_ipsec.ser");
        JSONObject jsonEncryptConfig = getEncryptConfig(context);
        boolean isGpDistribution = l.m(context);
        boolean encryption;
        String key = null;
        if (!isGpDistribution && jsonEncryptConfig != null) {
            encryption = jsonEncryptConfig.optBoolean("valid_ipsec_server_mandatory", false);
            if (!encryption) {
                key = "valid_ipsec_server_encryption";
            }
        }

        List<ServerInfo> servers;
        if (getVpnPrefs(context).getBoolean("valid_ipsec_server_encryption", true)) {
            servers = FileUtils.loadEncryptedList(context, validServerPath, getAppSignatureHash(context), key);
        } else {
            servers = FileUtils.loadList(validServerPath);
        }

        if (servers != null && !servers.isEmpty()) {
            return servers;
        } else {
            (new File(validServerPath)).delete();
            servers = new ArrayList<>();
            return servers;
        }
    }

    /**
     * Flattens every group in ServerCache.serversByGroup into one list and stores it;
     * loadBackupServers later rebuilds the groups with buildServerKey. If every group is empty,
     * the file is deleted.
     */
    public static void saveBackupServers(Context context) {
        List<ServerInfo> serverList = new ArrayList<>();
        for (List<ServerInfo> serverInfos : ServerCache.serversByGroup.values()) {
            serverList.addAll(serverInfos);
        }

        String backupServerPath = getFilePath(context, "backup_servers.ser");
        if (serverList.isEmpty()) {
            File file = new File(backupServerPath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            SharedPreferences vpnPrefs = getVpnPrefs(context);
            // Same rule as saveValidIpsecServers, using backup_server_encryption and
            // backup_server_mandatory.
            boolean encryption = true;
            if (!vpnPrefs.getBoolean("backup_server_encryption", true)) {
                JSONObject jsonEncryptConfig = getEncryptConfig(context);
                boolean isGpDistribution = l.m(context);
                if (!isGpDistribution) {
                    if (jsonEncryptConfig != null) {
                        encryption = jsonEncryptConfig.optBoolean("backup_server_mandatory", false);
                    } else {
                        encryption = false;
                    }
                }
            }

            if (encryption) {
                FileUtils.saveEncryptedList(backupServerPath, serverList, getAppSignatureHash(context));
            } else {
                FileUtils.saveList(backupServerPath, serverList);
            }

            getVpnPrefs(context).edit().putBoolean("backup_server_encryption", encryption).apply();
        }
    }

    /**
     * Maps the TelephonyManager network type to "2G", "3G" or "4G". Any type not listed, including
     * unknown, gives "Unknown_Mobile_Type".
     */
    private static String getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "null_tel_manager";
        } else {
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                default:
                    return "Unknown_Mobile_Type";
            }
        }
    }

    /**
     * Prefixes key with the package name and ".vpnsdk.": key "k" in package "a.b" gives
     * "a.b.vpnsdk.k". A null context leaves ".vpnsdk.k".
     */
    static String buildVpnSdkKey(Context context, String key) {
        return (context == null ? "" : context.getPackageName()) + ".vpnsdk." + key;
    }

    /**
     * Reads the remote "encrypt_config" JSON and returns the sub-object for the lower-cased
     * package type, or else the "default" one. It returns null when the remote value is absent or
     * the chosen entry is not a JSON object.
     */
    public static JSONObject getEncryptConfig(Context context) {
        JSONObject jsonObject = FirebaseConfigManager.getRemoteJsonObject("encrypt_config");
        if (jsonObject != null) {
            String packageType = AppInfoUtils.getPackageType(context).toLowerCase(Locale.US);
            if (jsonObject.has(packageType)) {
                return jsonObject.optJSONObject(packageType);
            } else {
                return jsonObject.optJSONObject("default");
            }
        } else {
            return null;
        }
    }

    public static String getVpnPrefString(Context context, String key) {
        return getVpnPrefs(context).getString(key, null);
    }

    @SuppressLint({"WrongConstant"})
    public static int getAppType(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_ACTIVITIES
                                    | PackageManager.GET_META_DATA
                    );
            return applicationInfo.metaData.getInt("app_type");
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Null is ignored, and a failure while closing is only printed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

    }

    @SuppressLint({"MissingPermission"})
    public static String getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "null_connect_manager";
        } else {
            @SuppressLint({"MissingPermission"}) NetworkInfo netWorkInfoWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            @SuppressLint({"MissingPermission"}) NetworkInfo netWorkInfoMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netWorkInfoWifi != null && netWorkInfoWifi.isConnected()) {
                return "Wifi";
            } else if (netWorkInfoMobile != null && netWorkInfoMobile.isConnected()) {
                return getMobileNetworkType(context);
            } else if (netWorkInfoWifi == null) {
                return "null_wifi";
            } else {
                return netWorkInfoMobile == null ? "null_mobile" : "No_Network";
            }
        }
    }

    /**
     * Reads the whole asset into memory in 1 KB chunks, then decrypts it with key as the AES
     * password and decodes the result as UTF-8. Decryption returns null for a password under 24
     * characters or a cipher failure, and this method then returns null. The null preference key
     * means a failure switches no flag off.
     */
    public static String readAssetDecrypted(Context context, String assetName, String key) {
        InputStream is = null;

        try {
            is = context.getAssets().open(assetName);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            while (true) {
                int count;
                if ((count = is.read(buffer)) == -1) {
                    outStream.flush();
                    buffer = outStream.toByteArray();
                    outStream.close();
                    byte[] result = decryptAes(context, buffer, key, null);
                    if (result != null) {
                        String text = new String(result, "UTF-8");
                        return text;
                    }
                    break;
                }

                outStream.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            // Any read or decode failure returns null; the finally block still closes the stream.
            if (is != null) {
                return null;
            }
        } finally {
            if (is != null) {
                closeQuietly(is);
            }

        }

        return null;
    }

    /**
     * Same encryption decision and flag recording as saveValidIpsecServers, applied to the OpenVPN
     * valid cache with valid_server_encryption and valid_server_mandatory.
     */
    public static void saveValidServers(Context context, List<ServerInfo> serverList) {
        String validServerPath = getFilePath(context, "server_valid_cached.ser");
        if (serverList.isEmpty()) {
            File file = new File(validServerPath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            SharedPreferences vpnPrefs = getVpnPrefs(context);
            boolean encryption = true;
            if (!vpnPrefs.getBoolean("valid_server_encryption", true)) {
                JSONObject jsonEncryptConfig = getEncryptConfig(context);
                boolean isGpDistribution = l.m(context);
                if (!isGpDistribution) {
                    if (jsonEncryptConfig != null) {
                        encryption = jsonEncryptConfig.optBoolean("valid_server_mandatory", false);
                    } else {
                        encryption = false;
                    }
                }
            }

            if (encryption) {
                FileUtils.saveEncryptedList(validServerPath, serverList, getAppSignatureHash(context));
            } else {
                FileUtils.saveList(validServerPath, serverList);
            }

            getVpnPrefs(context).edit().putBoolean("valid_server_encryption", encryption).apply();
        }

    }

    public static String getVpnPrefStringWithDefault(Context context, String key, String defaultValue) {
        return getVpnPrefs(context).getString(key, defaultValue);
    }

    @SuppressLint({"PackageManagerGetSignatures"})
    public static String getAppSignatureHash(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            int count = signatures.length;

            // The loop returns on the first signature, because a 20-byte digest never encodes to
            // an empty string.
            for (int i = 0; i < count; ++i) {
                Signature signature = signatures[i];
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(hash)) {
                    return hash.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "-";
    }

    /**
     * Builds the group and area key countryCode:area:type code. A null type throws a
     * NullPointerException.
     */
    public static String buildServerKey(ServerInfo serverInfo) {
        return serverInfo.countryCode + ":" + serverInfo.area + ":" + serverInfo.type.code;
    }

    /**
     * Writes the distinct area keys of "ov" and "ipsec" servers to the two JSON files that
     * loadServerAreas reads. Servers with any other protocol are left out.
     */
    public static void saveServerAreas(Context context, List<ServerInfo> serverList) {
        Set<String> ovAreas = new HashSet<>();
        Set<String> ipsecAreas = new HashSet<>();

        for (ServerInfo item : serverList) {
            if (TextUtils.equals(item.protocol, "ov")) {
                ovAreas.add(buildServerKey(item));
            } else if (TextUtils.equals(item.protocol, "ipsec")) {
                ipsecAreas.add(buildServerKey(item));
            }
        }

        // Both writes share one try, so a failure writing the OpenVPN file also skips the IPsec
        // file, and the error is swallowed.
        try {
            JSONArray jsonArray = new JSONArray(ovAreas);
            FileUtils.writeText(getFilePath(context, "server_areas.json"), jsonArray.toString(), "UTF-8");
            jsonArray = new JSONArray(ipsecAreas);
            FileUtils.writeText(getFilePath(context, "server_areas_ipsec.json"), jsonArray.toString(), "UTF-8");
        } catch (Throwable ignore) {
        }

    }

    /**
     * Paths point into the app's private files directory, for example filesDir followed by
     * "/server_valid_cached.ser".
     */
    public static String getFilePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    @SuppressLint({"WrongConstant"})
    public static String getMetaDataString(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_ACTIVITIES
                                    | PackageManager.GET_META_DATA
                    );

            String value = applicationInfo.metaData.getString(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Hashes a fixed-order string of label and value pairs: signature hash, package name, version
     * code, version name, nonce and the auth_key meta-data. The 20-byte SHA-1 becomes 40
     * lower-case hex characters, so recomputing the token needs the same order and nonce. getBytes
     * uses the platform default charset. Any exception gives "-".
     */
    public static String buildAuthToken(Context context, String nonce) {
        try {
            String dataString = "apk_sign" + getAppSignatureHash(context) + "" + "app_package_name" + context.getPackageName() + "" + "app_ver_code" + AppInfoUtils.getVersionCode(context) + "" + "app_ver_name" + AppInfoUtils.getVersionName(context) + "" + "nonce" + nonce + "" + "auth_appkey" + getMetaDataString(context, "auth_key", "");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(dataString.getBytes());
            return toHexString(md.digest());
        } catch (Exception ex) {
            return "-";
        }
    }

    /**
     * The nonce is sent in X-Nonce next to the token that was hashed from it. The package and
     * version headers carry the same values that went into the hash.
     */
    public static Map<String, String> buildAuthHeaders(Context context, String nonce) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token", buildAuthToken(context, nonce));
        headerMap.put("X-App-Type", String.valueOf(getAppType(context)));
        headerMap.put("X-App-Package-Name", context.getPackageName());
        headerMap.put("X-App-Ver-Code", String.valueOf(AppInfoUtils.getVersionCode(context)));
        headerMap.put("X-App-Ver-Name", AppInfoUtils.getVersionName(context));
        headerMap.put("X-Nonce", nonce);
        headerMap.put("Accept-Language", Locale.getDefault().toString());
        headerMap.put("User-Agent", buildUserAgent(context));

        return headerMap;
    }

    /**
     * Calls HttpClient.authorize and parses token, activated_at and user_id, all three required: a
     * missing one throws JSONException, which is logged and gives null. An empty response also
     * gives null. Non-empty user_name and user_passwd fields replace the stored VPN credentials.
     */
    public static UserInfo loadActivation(Context context) throws AuthorizeException {
        try {
            String loadResult = HttpClient.authorize(context);
            if (!TextUtils.isEmpty(loadResult)) {
                JSONObject jsonResult = new JSONObject(loadResult);
                UserInfo userInfo = new UserInfo();
                userInfo.userToken = jsonResult.getString("token");
                userInfo.activateAt = jsonResult.getString("activated_at");
                userInfo.userId = jsonResult.getInt("user_id");

                if (jsonResult.has("user_name") && !TextUtils.isEmpty(jsonResult.getString("user_name"))) {
                    VpnPrefs.setVpnAccount(context, jsonResult.getString("user_name"));
                }

                if (jsonResult.has("user_passwd") && !TextUtils.isEmpty(jsonResult.getString("user_passwd"))) {
                    VpnPrefs.setVpnPassword(context, jsonResult.getString("user_passwd"));
                }

                return userInfo;
            }
        } catch (JSONException e) {
            StatLogger.error("activate", "activate exception", e);
        }

        return null;
    }

    /**
     * Strips all whitespace from the app name, so "My Vpn" at version 1.0 gives
     * "MyVpn/1.0(Android)".
     */
    public static String buildUserAgent(Context context) {
        String versionName = AppInfoUtils.getVersionName(context);
        return context.getString(R.string.app_name).replaceAll("\\s+", "") + "/" + versionName + "(Android)";
    }

    public static void setLongPref(Context context, String key, long value) {
        getVpnPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Builds an OpenVPN profile from OvpnConfig's template and writes it to OpenVpnHelper's config
     * path, replacing the previous file.
     */
    public static void writeOvpnConfig(Context context, ConnectParams params) throws IOException {
        String configPath = OpenVpnHelper.getConfigPath(context);
        String baseConfig = OvpnConfig.getTemplate();
        String profile;

        // KeyedPort is tested before HostPort, so a params object that matches both takes the
        // keyed branch. The obscure-key line is appended before the remote lines are rewritten.
        // The regex matches "remote" up to the end of its line, because '.' does not cross line
        // breaks, so every such line becomes the one new remote line.
        if (params instanceof KeyedPort) {
            String remoteConfig = String.format(Locale.US, "remote %s %d %s", params.host, params.port, params.proto);
            String obscureKeyConfig = String.format("obscure-key %s\r\n", params.key);
            baseConfig = baseConfig + obscureKeyConfig;
            profile = baseConfig.replaceAll("remote(.*)", remoteConfig);
        } else if (params instanceof HostPort) {
            String remoteConfig = String.format(Locale.US, "remote %s %d %s", params.host, params.port, params.proto);
            profile = baseConfig.replaceAll("remote(.*)", remoteConfig);
        } else {
            profile = baseConfig;
        }

        // these addresses are routed outside the tunnel
        List<String> ipList = ProxyServerPool.resolveServerIps();
        if (!ipList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> it = ipList.iterator();

            while (it.hasNext()) {
                String ip = it.next();
                String ipPart = String.format(Locale.US, "route %s 255.255.255.255 net_gateway\r\n", ip);
                builder.append(ipPart);
            }

            profile = profile + builder.toString();
        }

        // The management block is added last. It opens a Unix socket named mgmtsocket in the cache
        // directory, holds the connection until released, asks for passwords over that socket and
        // switches to machine-readable output, so a controller must attach to the socket.
        String mgmtConfig = String.format(Locale.US, "\r\nmanagement %s/mgmtsocket unix\r\n", context.getCacheDir().getAbsolutePath());
        profile = profile + mgmtConfig;
        profile = profile + "management-client\r\n";
        profile = profile + "management-query-passwords\r\n";
        profile = profile + "management-hold\r\n";
        profile = profile + "machine-readable-output\r\n";
        FileUtils.writeText(configPath, profile, "UTF-8");
    }

    /**
     * Writes two hex digits per byte, high nibble first: the byte -85 masks to 171, which gives
     * 'a' from 171 >>> 4 = 10 and 'b' from 171 & 15 = 11.
     */
    private static String toHexString(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 255;
            buf[i * 2] = hexDigits[b >>> 4];
            buf[i * 2 + 1] = hexDigits[b & 15];
        }

        return new String(buf);
    }

    /**
     * Returns 20 characters: 't', then 18 random hex digits, then one check digit computed over
     * those digits.
     */
    private static String generateRandomToken() {
        int n = hexDigits.length;
        StringBuilder token = new StringBuilder(20);
        token.append('t');
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[18];
        int[] idx = new int[18];
        random.nextBytes(bytes);
        int checkIndex = 0;

        for (int i = 0; i < 18; ++i) {
            // Each random byte is reduced mod 16 to a hex index; 256 is a multiple of 16, so all
            // 16 digits are equally likely.
            idx[i] = (255 & bytes[i]) % n;
        }

        // running value from which the trailing check character is derived
        int state = n;
        for (int i = 0; i < 18; ++i) {
            int digit = idx[i];
            token.append(hexDigits[digit]);
            // For each digit, next = (digit + state) mod 16 with 0 read as 16, then state = 2·next
            // mod 17. Example: digit 5 with the starting state 16 gives next 5 and state 10; a
            // following digit 0 gives next 10 and state 20 mod 17 = 3.
            int next = (digit + state) % n;
            if (next == 0) {
                next = n;
            }
            state = next * 2 % (n + 1);
        }

        // State 1 maps to index 0, and any other state s maps to 17 − s, so a final state 3 gives
        // 14, which is 'e'. Because next runs from 1 to 16, state stays between 1 and 16 and the
        // index stays between 0 and 15.
        if (state == 0) {
            checkIndex = 1;
        } else if (state != 1) {
            checkIndex = n + 1 - state;
        }

        return token.append(hexDigits[checkIndex]).toString();
    }

    @SuppressLint({"GetInstance"})
    static byte[] encryptAes(byte[] data, String password) {
        if (data != null && !TextUtils.isEmpty(password) && password.length() >= 24) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.substring(0, 24).getBytes(), "AES"));
                return cipher.doFinal(data);
            } catch (Exception exception) {
                Crashlytics.logException(exception);
            }
        }
        return null;
    }

    /**
     * Decodes the Base64 input, decrypts it with the signature hash, and returns the plaintext
     * bytes Base64-encoded again without line wraps. Empty input gives null. A failed decryption
     * logs the vpn_ipsec_password_exception event and gives null.
     */
    public static String decryptBase64Password(Context context, String encryptedPassword) {
        if (!TextUtils.isEmpty(encryptedPassword)) {
            byte[] encryptedBytes = Base64.decode(encryptedPassword, Base64.NO_WRAP);
            String key = getAppSignatureHash(context);
            byte[] decryptedPassword = decryptAes(context, encryptedBytes, key, null);
            if (decryptedPassword != null) {
                return Base64.encodeToString(decryptedPassword, Base64.NO_WRAP);
            } else {
                StatAgent.logEvent(context, "vpn_ipsec_password_exception");
                return null;
            }
        } else {
            return null;
        }
    }

    // on failure, the optional preference key is switched off
    @SuppressLint({"GetInstance"})
    static byte[] decryptAes(Context context, byte[] data, String password, String key) {
        // Uses the same 24-character key rule as encryptAes. A cipher failure, such as bad padding
        // from a wrong key or from plain data, is logged and, when key is given, writes false
        // under that preference name; the load methods here read such flags to choose the plain
        // reader.
        if (data != null && !TextUtils.isEmpty(password) && password.length() >= 24) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.substring(0, 24).getBytes(), "AES"));
                return cipher.doFinal(data);
            } catch (Exception exception) {
                Crashlytics.logException(exception);
                if (!TextUtils.isEmpty(key)) {
                    getVpnPrefs(context).edit().putBoolean(key, false).apply();
                }

                return null;
            }
        } else {
            return null;
        }
    }
}
