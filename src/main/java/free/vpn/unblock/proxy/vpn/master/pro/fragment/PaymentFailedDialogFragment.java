/*
 * Dialog fragment that tells the user a payment failed and offers a retry. onCreateView fills the
 * message and button text from a static JSON object stored by newInstance, and falls back to
 * string resources when a field is missing or empty. The positive button calls callback.onConfirm,
 * the close icon dismisses the dialog, and every dismissal reaches callback.onDismiss.
 * showProgress swaps the content for a progress layout and sets progressShown, which the next
 * onCreateView resets. Because dialogData is static, any instance that builds its view shows
 * whatever the most recent newInstance call stored.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.ads.helper.DialogFactory;

import com.freevpn.vpnprivate.vpnmaster.R;

import org.json.JSONObject;

public class PaymentFailedDialogFragment extends BaseFragment {
    private boolean progressShown = false;
    /**
     * Static, so it is shared by all instances. It is written only by newInstance and read each
     * time a view is created.
     */
    private static JSONObject dialogData;
    private PaymentFailedCallback callback;

    public PaymentFailedDialogFragment() {
    }

    public void setCallback(PaymentFailedCallback callback) {
        this.callback = callback;
    }

    public boolean isProgressShown() {
        return progressShown;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_payment_failed_retry;
    }

    /**
     * Needs rootView to be a created ViewGroup. Removing all children also removes the message,
     * the positive button and the close icon, so clickListener can no longer fire until the view
     * is rebuilt.
     */
    public void showProgress() {
        ((ViewGroup) rootView).removeAllViews();
        View progressView = View.inflate(context, R.layout.layout_progress_dialog, null);
        ((ViewGroup) rootView).addView(progressView);
        progressShown = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A rebuilt view shows the message layout again, so the progress flag must start false.
        progressShown = false;
        String message = null;
        String positiveText = null;
        if (dialogData != null) {
            // optString returns an empty string for a missing key, so the isEmpty checks below
            // handle both a missing and an empty value.
            message = dialogData.optString("dialog_message");
            positiveText = dialogData.optString("dialog_positive_txt");
        }

        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.retry_message_payment_failed);
        }
        if (TextUtils.isEmpty(positiveText)) {
            positiveText = context.getString(R.string.retry_positive_txt_payment_failed);
        }

        TextView messageView = rootView.findViewById(R.id.tv_message);
        messageView.setText(message);
        TextView tvPositive = rootView.findViewById(R.id.tv_positive);
        tvPositive.setText(positiveText);
        tvPositive.setOnClickListener(clickListener);
        rootView.findViewById(R.id.iv_close).setOnClickListener(clickListener);

        // Each view creation counts as one showing in DialogFactory's counter.
        DialogFactory.incrementShowTimes(context);
        return this.rootView;
    }

    private View.OnClickListener clickListener = view -> {
        if (view.getId() == R.id.tv_positive) {
            if (callback != null) {
                // Confirm does not dismiss the dialog; the callback decides, for example by
                // calling showProgress.
                callback.onConfirm();
            }
        } else if (view.getId() == R.id.iv_close) {
            // Dismissing leads to onDismiss, which notifies the callback.
            dismissAllowingStateLoss();
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog && null != dialog.getWindow()) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is 80% of the screen width, for example 1080 px becomes 864 px. The
            // transparent background lets the layout's own shape show.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.8d), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Taps outside the dialog do not dismiss it, which leaves the close icon or the
            // callback to do so.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Stores the JSON in the shared static field before constructing the fragment, so it must be
     * called before the fragment's view is created.
     */
    public static PaymentFailedDialogFragment newInstance(JSONObject message) {
        dialogData = message;
        return new PaymentFailedDialogFragment();
    }

    public interface PaymentFailedCallback {
        void onConfirm();

        void onDismiss();
    }
}
