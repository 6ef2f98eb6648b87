/*
 * Finds or unpacks an openvpn executable matching the device ABI and builds the command line that
 * runs it against client.conf in the cache directory. It also derives broadcast and service action
 * strings through VpnUtils.buildVpnSdkKey. buildCommandLine calls findBinaryPath, which reuses an
 * executable already in the cache or copies one out of the APK assets and marks it executable. The
 * binary prefix chosen by API level is shared by the asset name and the cached file name.
 */
package co.mellevel.lib.server;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import co.mellevel.lib.openvpn.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OpenVpnHelper {
    private static String getBinaryPrefix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return "pie_openvpn";
        } else {
            return "nopie_openvpn";
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;

    }

    public static String getReplaceValidServerAction(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "replace_valid_server");
    }

    public static String getTimerTaskAction(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "timer_task");
    }

    public static String getBroadcastStatusAction(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "openvpn_broadcast_status");
    }

    static String getConfigPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
    }

    private static String findBinaryPath(Context context) {
        String[] abisToTry;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            abisToTry = getSupportedAbis();
        else
            abisToTry = new String[]{Build.CPU_ABI, Build.CPU_ABI2};


        String nativeAbi = NativeUtils.getNativeAPI();
        // When the ABI reported by NativeUtils differs from the first listed ABI, only that native
        // ABI is tried. For example, a listed arm64-v8a with a native armeabi-v7a leads to a
        // single attempt with armeabi-v7a.
        if (!nativeAbi.equals(abisToTry[0])) {
            abisToTry = new String[]{nativeAbi};
        }

        for (String abi : abisToTry) {
            // The binary is cached as c_<prefix>.<abi> in the cache directory. An existing
            // executable there is reused without re-extracting, so a changed asset is not picked
            // up while the old file remains.
            File executableFile = new File(context.getCacheDir(), "c_" + getBinaryPrefix() + "." + abi);
            if (executableFile.exists() && executableFile.canExecute()) {
                return executableFile.getPath();
            }

            if (extractBinary(context, abi, executableFile)) {
                return executableFile.getPath();
            }
        }
        // Null means no ABI produced a usable executable, and buildCommandLine then returns null.
        return null;

    }

    /**
     * Changes the caller's array in place by rewriting the pie_openvpn text of element 0, then
     * returns that same array.
     */
    public static String[] useNoPieBinary(String[] nativeAPIs) {
        nativeAPIs[0] = nativeAPIs[0].replace("pie_openvpn", "nopie_openvpn");
        return nativeAPIs;
    }

    /**
     * Copies the asset <prefix>.<abi> in 4 KiB chunks. A missing asset or a write error returns
     * false. Both streams close through try-with-resources before the file is marked executable,
     * and the result then depends on setExecutable.
     */
    private static boolean extractBinary(Context context, String pathSuffix, File executableFile) {
        try (InputStream is = context.getAssets().open(getBinaryPrefix() + "." + pathSuffix);
             FileOutputStream fos = new FileOutputStream(executableFile)) {
            byte[] buf = new byte[4096];
            int bytesRead = is.read(buf);

            while (bytesRead > 0) {
                fos.write(buf, 0, bytesRead);
                bytesRead = is.read(buf);
            }
        } catch (IOException e) {
            return false;
        }

        return executableFile.setExecutable(true);
    }

    public static String getActivateAction(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "openvpn_activate");
    }

    /**
     * Produces binary path, --config and the client.conf path, or null when no binary is
     * available. The config file is neither checked nor written here.
     */
    public static String[] buildCommandLine(Context context) {
        Vector<String> args = new Vector<>();

        String binaryPath = findBinaryPath(context);
        if (binaryPath == null) {
            return null;
        }
        args.add(binaryPath);
        args.add("--config");
        args.add(getConfigPath(context));

        return args.toArray(new String[args.size()]);
    }

    public static String getBindService(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "openvpn_bind_service");
    }
}
