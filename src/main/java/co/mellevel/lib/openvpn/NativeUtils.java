package co.mellevel.lib.openvpn;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Native helpers of the OpenVPN side, in plain Java: the ABI the openvpn executable is picked for,
 * and closing a raw descriptor.
 */
public class NativeUtils {
    public static String getNativeAPI() {
        return Build.SUPPORTED_ABIS[0];
    }

    public static void jniclose(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (IOException ignored) {
        }
    }
}
