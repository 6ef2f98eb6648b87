/*
 * Dialog offering a retry or the purchase of a subscription. onViewCreated takes its description
 * and button labels from FailedPromotionHelper's config where present, and keeps the layout's own
 * texts otherwise. It then wires the close, retry and upgrade actions. Retry dismisses the dialog
 * and then calls the listener given to setListener. Upgrade starts a billing purchase and leaves
 * the dialog open. onStart sizes the window to 80% of the screen width with a transparent
 * background.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.ads.helper.FailedPromotionHelper;
import app.vpn.util.AppUtils;

import co.mellevel.lib.vip.billing.BillingAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import org.json.JSONObject;

public class FailedPromotionDialogFragment extends BaseFragment {
    /**
     * Optional; if none is set, a retry click only dismisses the dialog.
     */
    private FailedPromotionDialogFragment.FailedPromotionListener listener;

    public interface FailedPromotionListener {
        void onRetry();
    }

    public void setListener(FailedPromotionDialogFragment.FailedPromotionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The width is 80% of the screen width, truncated: a 1080 px wide screen gives 864 px.
            // The height wraps the content.
            dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        TextView retryTv = rootView.findViewById(R.id.tv_retry);
        TextView upgradeTv = rootView.findViewById(R.id.tv_upgrade);

        JSONObject config = FailedPromotionHelper.getConfig();
        String desc = "";
        String retry = "";
        String upgrade = "";
        // A null config leaves all three strings empty. optString returns an empty string for a
        // missing key, so each absent key keeps the layout's default text.
        if (config != null) {
            desc = config.optString("desc");
            retry = config.optString("retry_text");
            upgrade = config.optString("upgrade_text");
        }

        if (!TextUtils.isEmpty(desc)) {
            TextView descTv = rootView.findViewById(R.id.tv_desc);
            descTv.setText(desc);
        }
        if (!TextUtils.isEmpty(retry)) {
            retryTv.setText(retry);
        }
        if (!TextUtils.isEmpty(upgrade)) {
            upgradeTv.setText(upgrade);
        }

        rootView.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        retryTv.setOnClickListener((v) -> {
            // The listener is read into a local after dismissing; a null listener makes retry a
            // plain close.
            dismiss();
            FailedPromotionDialogFragment.FailedPromotionListener listener = this.listener;
            if (listener != null) {
                listener.onRetry();
            }
        });
        upgradeTv.setOnClickListener((v) -> {
            // Starts a purchase of the product id below with type subs and logs an event. The
            // dialog is not dismissed here.
            BillingAgent.getInstance(activity).purchase("vpn_sub_1week_id", "subs");
            AppUtils.logEvent(context, "vpn_6_connect_fail_popup_upgrade");
        });

        // The billing client connection is posted to the activity's decor view, so it runs later
        // on the main thread, after onViewCreated has returned.
        activity.getWindow().getDecorView().post(() -> {
            BillingAgent.getInstance(activity).connectBillingClient();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_failed_promotion;
    }
}
