/*
 * Host stand-in (Robolectric shadow) for VpnService.Builder where the JVM host lacks the device's part:
 * establish() reaches no VPN manager here (the framework returns null), so it opens the tun as a working
 * descriptor, a file under java.io.tmpdir that takes what the app writes to the interface (nothing arrives from
 * a network); and the String forms of addAddress/addRoute/addDnsServer parse numeric addresses with a libcore
 * call the JVM lacks, so they parse them here and go on through the framework's InetAddress forms. The API
 * stand-ins listen on loopback, and the app splits its routes around the API servers' addresses; the framework
 * refuses a route that starts at a loopback address, which a device never meets, so such a route is left out
 * here. Everything else stays the framework's.
 */
package standin.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            return builder;
        }
        return Shadow.directlyOn(builder, VpnService.Builder.class, "addRoute",
                ClassParameter.from(InetAddress.class, address), ClassParameter.from(int.class, prefixLength));
    }

    private static InetAddress numeric(String address) {
        if (address == null || address.isEmpty() || !address.matches("[0-9a-fA-F:.%]+")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }
}
