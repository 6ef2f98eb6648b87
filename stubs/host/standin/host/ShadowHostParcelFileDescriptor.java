/*
 * Host stand-in (Robolectric shadow) adding ParcelFileDescriptor.detachFd() to Robolectric's descriptor shadow,
 * whose framework path needs a member the JVM's FileDescriptor lacks. The descriptor number goes to the caller
 * (native code takes the tun this way) and the file behind it stays open for it; the ParcelFileDescriptor is
 * then closed without closing that file.
 */
package standin.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** The files whose descriptors were detached, held so that nothing closes them behind the new owner. */
    private static final Map<Integer, Object> DETACHED = new ConcurrentHashMap<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, ReflectionHelpers.getField(this, "file"));
        ReflectionHelpers.setField(this, "closed", true);
        return fd;
    }
}
