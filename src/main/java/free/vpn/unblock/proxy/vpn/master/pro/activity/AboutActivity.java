/*
 * Shows the about screen with the layout from getLayoutId, fills the version label with the app's
 * version name, and opens the privacy policy screen when the policy label is tapped.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.vpn.util.AppUtils;

import com.freevpn.vpnprivate.vpnmaster.R;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.policy_tv).setOnClickListener(view -> startActivity(new Intent(context, PrivacyPolicyActivity.class)));
        ((TextView) findViewById(R.id.version_tv)).setText(AppUtils.getVersionName(context));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }
}
