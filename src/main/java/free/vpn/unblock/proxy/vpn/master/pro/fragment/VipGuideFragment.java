/*
 * Shows a VIP trial guide with close and trial buttons, styled without a title. Each button
 * notifies an optional VipGuideListener and logs an event. Close also saves finished_guide, while
 * trial starts a monthly trial subscription purchase through BillingAgent. The application is told
 * once the view exists.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.vpn.util.AppUtils;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.vip.billing.BillingAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;

public class VipGuideFragment extends BaseFragment {

    private VipGuideListener listener;

    private void initPolicyText(){
        TextView policyTextView = rootView.findViewById(R.id.policy_tv);
        // LinkMovementMethod lets the links in the privacy policy text respond to taps.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        policyTextView.setText(AppUtils.getPrivacyPolicyText(context));
    }

    public void setListener(VipGuideListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_vip_guide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog style with no title bar using the app theme; the show event is logged at
        // creation.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        AppUtils.logEvent(context,  "vip_guide_show");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is read right after the super call, so that call must have produced it.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.close_tv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.vip_trial_tv).setOnClickListener(clickListener);
        initPolicyText();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppContext)activity.getApplication()).onVipGuideShown();
    }

    private final View.OnClickListener clickListener = v -> {
        // The listener may be null and is called before the button's own work. Close saves
        // finished_guide; trial asks BillingAgent to buy sub_monthly_try as a subscription.
        switch (v.getId()) {
            case R.id.close_tv:
                if (listener != null) {
                    listener.onClose();
                }
                PrefsHelper.putBoolean(context, "finished_guide", true);
                AppUtils.logEvent(context, "vip_guide_close");
                break;
            case R.id.vip_trial_tv:
                if (listener != null) {
                    listener.onTrial();
                }

                BillingAgent.getInstance(activity).purchase("sub_monthly_try", "subs");
                AppUtils.logEvent(context, "vip_guide_click");
                break;
        }
    };

    public interface VipGuideListener {
        void onClose();
        void onTrial();
    }

    /**
     * Stores the caller's source under the from argument key.
     */
    public static VipGuideFragment newInstance(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        VipGuideFragment fragment = new VipGuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
