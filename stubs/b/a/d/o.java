/*
 * Stand-in for the AppLovin SDK (the release the app calls is not served here), scrambled name: the SDK (a(context)) and its ad service (a()).
 * No network: a load answers on the main thread with a blank ad of the zone (the default zone when loading by size),
 * or no-fill (204) when a zone id is empty.
 */
package b.a.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class o {
    private static final o instance = new o();
    private final AdService service = new AdService();

    public static o a(Context context) {
        return instance;
    }

    public AdService a() {
        return service;
    }

    public static class AdService {
        public void a(f size, d_2 listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.a(new a_2("default")));
        }

        public void a(String zoneId, d_2 listener) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (TextUtils.isEmpty(zoneId)) {
                    listener.b(204);
                } else {
                    listener.a(new a_2(zoneId));
                }
            });
        }
    }
}
