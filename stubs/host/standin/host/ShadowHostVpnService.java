/*
 * Host stand-in (Robolectric shadow) for VpnService.protect(...). On the JVM host there is no tun that could
 * capture a socket, so every socket already reaches the network directly: protecting one succeeds. (The
 * framework's protect(DatagramSocket) needs a member the JVM's DatagramSocket lacks.) Robolectric's own
 * VpnService shadow (prepare, setPrepareResult) stays in force.
 */
package standin.host;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {
    /** Robolectric's answer: consent still needed until ShadowVpnService.setPrepareResult(null) grants it (statics of a shadow are not inherited). */
    @Implementation
    protected static Intent prepare(Context context) {
        return ShadowVpnService.prepare(context);
    }

    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }
}
