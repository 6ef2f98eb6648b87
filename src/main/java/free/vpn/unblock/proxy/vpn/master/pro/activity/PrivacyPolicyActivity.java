package free.vpn.unblock.proxy.vpn.master.pro.activity;

import com.freevpn.vpnprivate.vpnmaster.R;

// The privacy policy page opened from the policy links.
public class PrivacyPolicyActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }
}
