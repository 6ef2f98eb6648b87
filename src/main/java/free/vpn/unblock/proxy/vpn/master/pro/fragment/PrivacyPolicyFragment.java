/*
 * Privacy agreement screen whose close and accept buttons report to an optional
 * PrivacyPolicyListener. Accepting also stores agree_privacy as true, after the listener has run;
 * closing stores nothing. In the policy sentence, the policy name is colored and made clickable,
 * and tapping it opens PrivacyPolicyActivity through PrivacyPolicySpan.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.vpn.util.PrefsHelper;

import com.freevpn.vpnprivate.vpnmaster.R;

public class PrivacyPolicyFragment extends BaseFragment {
    private PrivacyPolicyListener listener;

    public interface PrivacyPolicyListener {
        void onClose();

        void onAccept();
    }

    public void setListener(PrivacyPolicyListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_agree_privacy;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The return value is ignored because super stores the inflated view in rootView, which
        // the rest of this method uses.
        super.onCreateView(inflater, container, savedInstanceState);
        initPrivacyText();

        rootView.findViewById(R.id.iv_close).setOnClickListener(v -> {
            PrivacyPolicyListener listener = this.listener;
            if (listener != null) {
                listener.onClose();
            }
        });

        rootView.findViewById(R.id.tv_accept).setOnClickListener(v -> {
            PrivacyPolicyListener listener = this.listener;
            if (listener != null) {
                listener.onAccept();
            }
            // Stored after the listener call, so a listener that reads this flag still sees its
            // old value.
            PrefsHelper.putBoolean(context, "agree_privacy", true);
        });

        return rootView;
    }

    /**
     * Factory that stores the caller's origin under "from" in the arguments, which the framework
     * keeps when it recreates the fragment.
     */
    public static PrivacyPolicyFragment newInstance(String from) {
        Bundle args = new Bundle();
        args.putString("from", from);
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initPrivacyText() {
        String privacyPolicy = getString(R.string.privacy_policy);
        String privacyPolicyLine = getString(R.string.privacy_policy_line);

        // Finds the policy name inside the full line: a 10-char name found at index 20 gives the
        // span 20 to 30.
        int startIndex = privacyPolicyLine.indexOf(privacyPolicy);
        int endIndex = startIndex + privacyPolicy.length();

        SpannableString ss = new SpannableString(privacyPolicyLine);

        // The click span and the color span cover the same range.
        ClickableSpan span = new PrivacyPolicySpan(this);
        ss.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = rootView.findViewById(R.id.tv_privacy_policy);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span is only drawn.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ss);
    }
}
