package co.mellevel.lib.vip.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

// Tells the registered screens, by a local broadcast, that the server verified a VIP order.
public class VipOrderVerifiedReceiver extends BroadcastReceiver {
    private static final Map<OnVerifiedListener, VipOrderVerifiedReceiver> receivers = new HashMap<>();
    private final OnVerifiedListener listener;

    private VipOrderVerifiedReceiver(OnVerifiedListener listener) {
        this.listener = listener;
    }

    private static String action(Context context) {
        return context.getPackageName() + ".vipsdk.vip_order_verified";
    }

    public static void register(Context context, OnVerifiedListener listener) {
        unregister(context, listener);
        VipOrderVerifiedReceiver receiver = new VipOrderVerifiedReceiver(listener);
        receivers.put(listener, receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action(context)));
    }

    public static void unregister(Context context, OnVerifiedListener listener) {
        VipOrderVerifiedReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public static void send(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action(context)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onVipVerified();
    }

    public interface OnVerifiedListener {
        void onVipVerified();
    }

    // holds its screen weakly; the screen is gone once it is finished
    public abstract static class Callback<T extends Activity> implements OnVerifiedListener {
        private final WeakReference<T> activity;

        public Callback(T activity) {
            this.activity = new WeakReference<>(activity);
        }

        public T getActivity() {
            return activity.get();
        }
    }

    public abstract static class OrderVerifiedListener<T extends Activity> extends Callback<T> {
        public OrderVerifiedListener(T activity) {
            super(activity);
        }
    }
}
