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
        if (Build.VERSION.SDK_INT >= 16) {
            return "pie_openvpn";
        } else {
            return "nopie_openvpn";
        }
    }

    @TargetApi(21)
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
        if (!nativeAbi.equals(abisToTry[0])) {
            abisToTry = new String[]{nativeAbi};
        }

        for (String abi : abisToTry) {
            File executeableFile = new File(context.getCacheDir(), "c_" + getBinaryPrefix() + "." + abi);
            if (executeableFile.exists() && executeableFile.canExecute()) {
                return executeableFile.getPath();
            }

            if (extractBinary(context, abi, executeableFile)) {
                return executeableFile.getPath();
            }
        }
        return null;

    }

    public static String[] useNoPieBinary(String[] nativeAPIs) {
        nativeAPIs[0] = nativeAPIs[0].replace("pie_openvpn", "nopie_openvpn");
        return nativeAPIs;
    }

    private static boolean extractBinary(Context context, String pathSuffix, File executeableFile) {
        try (InputStream is = context.getAssets().open(getBinaryPrefix() + "." + pathSuffix);
             FileOutputStream fos = new FileOutputStream(executeableFile)) {
            byte[] buf = new byte[4096];
            int bytesread = is.read(buf);

            while (bytesread > 0) {
                fos.write(buf, 0, bytesread);
                bytesread = is.read(buf);
            }
        } catch (IOException e) {
            return false;
        }

        return executeableFile.setExecutable(true);
    }

    public static String getActivateAction(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "openvpn_activate");
    }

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
