package co.mellevel.lib;

import android.util.SparseArray;

public class VpnErrorCodes {
    private static SparseArray<String> errorNames = new SparseArray<>();

    static {
        errorNames.put(1, "VPN_TRAFFIC_OUT");
        errorNames.put(2, "VPN_SERVER_INVALID");
        errorNames.put(3, "VPN_CONFIG_INVALID");
        errorNames.put(4, "OS_INCOMPATIBLE");
        errorNames.put(5, "VPN_NOT_AUTH");
        errorNames.put(6, "VPN_NETWORK_INVALID");
        errorNames.put(7, "FAIL_TO_AUTHORIZE");
        errorNames.put(8, "FAIL_TO_START_SERVICE");
    }

    public static String getErrorName(int code) {
        String name = errorNames.get(code);
        if (name == null) {
            name = "UNKNOWN";
        }
        return name;
    }
}
