/*
 * Shows an animated welcome screen with the toolbar hidden. Each time the activity resumes, it
 * posts five runnables to a handler, each set to run 100 ms later, that animate the header, the
 * enjoy image and the two dots; onStop drops any that are still pending. Tapping the background
 * image goes back. The image fields are package-private so the runnable classes can read them, and
 * they are bound in onCreate before onResume posts anything.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.freevpn.vpnprivate.vpnmaster.R;

public class VipWelcomeActivity extends BaseActivity {

    ImageView headerImage;
    ImageView dotLeftImage;
    ImageView dotRightImage;
    ImageView enjoyImage;
    ImageView bgImage;
    private Handler handler;
    private final Runnable welcomeAnimRunnable = new WelcomeAnimationRunner(this);
    private final Runnable headerScaleRunnable = new ScaleHeaderRunnable(this);
    private final Runnable enjoyFadeRunnable = new FadeInEnjoyRunnable(this);
    private final Runnable dotRightSlideRunnable = new SlideDotRightRunnable(this);
    private final Runnable dotLeftSlideRunnable = new SlideDotLeftRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bgImage = findViewById(R.id.vip_welcome_bg_iv);
        headerImage = findViewById(R.id.vip_welcome_header_iv);
        dotLeftImage = findViewById(R.id.vip_welcome_dot_left_iv);
        dotRightImage = findViewById(R.id.vip_welcome_dot_right_iv);
        enjoyImage = findViewById(R.id.vip_welcome_enjoy_iv);
        bgImage.setOnClickListener((view) -> onBackPressed());
        handler = new Handler();
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(welcomeAnimRunnable, 100);
        handler.postDelayed(headerScaleRunnable, 100);
        handler.postDelayed(enjoyFadeRunnable, 100);
        handler.postDelayed(dotLeftSlideRunnable, 100);
        handler.postDelayed(dotRightSlideRunnable, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null removes every pending runnable and message on this handler, so no animation
        // starts on a stopped screen; the next resume posts them all again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_welcome_pro;
    }
}
