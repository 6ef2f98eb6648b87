package free.vpn.unblock.proxy.vpn.master.pro.activity;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.PaymentFailedDialogFragment;

// The payment-failed dialog's buttons: retry the chosen plan, or stop waiting.
class SubscriptionDialogListener implements PaymentFailedDialogFragment.PaymentFailedCallback {
    final SubscriptionActivity activity;

    SubscriptionDialogListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.payFailFragment.showProgress();
        activity.findViewById(R.id.tv_start_trial).performClick();
    }

    @Override
    public void onDismiss() {
        activity.mHandler.removeMessages(activity.waitMessage);
    }
}
