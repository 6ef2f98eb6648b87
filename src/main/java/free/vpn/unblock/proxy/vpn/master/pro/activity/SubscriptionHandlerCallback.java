package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.os.Handler;
import android.os.Message;

// Closes the payment-failed dialog when its wait runs out.
class SubscriptionHandlerCallback implements Handler.Callback {
    final SubscriptionActivity activity;

    SubscriptionHandlerCallback(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == activity.waitMessage && activity.payFailFragment != null && activity.payFailFragment.isAdded()) {
            activity.payFailFragment.dismissAllowingStateLoss();
        }
        return false;
    }
}
