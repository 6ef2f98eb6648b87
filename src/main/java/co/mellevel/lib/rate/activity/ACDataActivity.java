/*
 * Sends the user to this app's store listing and, on return, decides whether the rating counts.
 * onCreate records the launch time and opens the store. The next onStart, after the user comes
 * back, clears the saved star count if the visit was shorter than the limit, then finishes.
 */
package co.mellevel.lib.rate.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.vpn.util.AppUtils;

import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.rate.anim.RateUtils;

public class ACDataActivity extends AppCompatActivity {
    /**
     * Stays false through the first onStart, so only a return from the store runs the time check.
     */
    private boolean hasStarted = false;
    private int backSecondsLimit = 20;

    //记录点击评星的时间
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RatePrefs.putLong(this, "click_star_millis", System.currentTimeMillis());
        // A missing or zero extra keeps the default of 20 seconds.
        if (getIntent().getIntExtra("back_seconds_limit", 0) != 0) {
            backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 0);
        }
        AppUtils.openStoreListing(this, getPackageName());

    }

    @Override
    protected void onStart() {
        super.onStart();
        //已经点击评分,回到页面
        if (hasStarted) {
            // Example: with the 20 second default, returning after 15 s gives 15000 < 20000, so
            // the star count is set to 0.
            if (System.currentTimeMillis() - RatePrefs.getLong(this, "click_star_millis") < backSecondsLimit * 1000) {
                RateUtils.log("评星操作时长不超过" + backSecondsLimit + "秒，视为未评星");
                RatePrefs.putInt(this, "click_star_num", 0);
            }
            finish();
        }
        hasStarted = true;
    }

}
