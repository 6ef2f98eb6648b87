/*
 * Routes app launch. If the user has agreed to the privacy terms and finished the guide, or is
 * VIP, it starts services, sets launch stage 1 and forwards to MainActivity with the incoming
 * extras. Otherwise it opens the guide. In both cases it then closes itself.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.mellevel.lib.server.ServerCache;
import app.vpn.util.PrefsHelper;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;

public class GodActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // && binds tighter than ||, so a VIP user skips both preference checks.
        if (PrefsHelper.getBoolean(this, "agree_privacy") && PrefsHelper.getBoolean(this, "finished_guide") ||
                ServerCache.isVip()) {
            AppContext appContext = (AppContext) getApplication();
            appContext.initServices();
            AppContext.launchStage = 1;
            Intent intent = new Intent(this, MainActivity.class);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, GuideContainerActivity.class);
            startActivity(intent);

        }
        // Closes this routing activity right after the next screen is started.
        onBackPressed();
    }
}
