/*
 * Shows a five-star rating dialog with a rate panel and a feedback panel, and animates the stars
 * in a loop until the user taps. onStart clears rateClicked and posts 201, which starts the loop
 * that RateAnimHandler runs; onPause and every click call resetStars. A star tap logs an event and
 * fills the chosen stars. 320 ms later, StarAnimRunnable either slides to the feedback panel for
 * fewer than five stars or opens ACDataActivity for five. Each time the view is created, the show
 * count and show times are written to RatePrefs.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.rate.anim.RateUtils;

import java.util.HashMap;

public class RateDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onAttach and used for prefs, logging and intents, so the view code depends on
     * attachment having happened first.
     */
    private Context context;
    private View rootView;
    ConstraintLayout ratePanel, feedbackPanel;
    /**
     * Top-row star views filled by bindViews, with index 0 to 4 standing for stars one to five.
     */
    ImageView[] starViews;
    /**
     * Second set of five star views. RateAnimHandler pulses only index 4, but a tap on any of them
     * counts as a tap on the matching star.
     */
    ImageView[] copyStarViews;
    /**
     * Uses the looper of the thread that builds the fragment. Loop messages 201 to 203 and the
     * delayed runnables all go through it, which lets resetStars cancel pending loop steps.
     */
    Handler handler = new Handler(new RateAnimHandler(this));
    //是否已点击，点击后不再循环播放星星动画
    boolean rateClicked = false;
    private FeedbackListener feedbackListener;
    //评价入口，用于埋点区分
    private String source = "main";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // Setting the flag first makes any loop step still in flight stop at its next 202 or 203
        // check.
        rateClicked = true;
        // Clears animations and queued steps before the tap is handled, so the star fills below
        // start from the normal image.
        resetStars();

        int i = view.getId();
        if (i == ViewIds.feedback_tv) {
            if (feedbackListener != null) {
                feedbackListener.onFeedback();
            }
            dismiss();
        } else if (i == ViewIds.close_rate_iv) {
            // isShown tells which panel is visible, so the close event records whether the user
            // left from rating or from feedback. If neither panel is shown, nothing is logged.
            if (ratePanel.isShown()) {
                RateUtils.logEvent(getContext(), "rate_close_rate_", source);
            } else if (feedbackPanel.isShown()) {
                RateUtils.logEvent(getContext(), "rate_close_feedback_", source);
            }
            dismiss();
        } else {
            // Each star has two views, and either one maps to the same count. An id that matches
            // none leaves 0, which logs a zero-star event and leads StarAnimRunnable to switch to
            // the feedback panel.
            int starCount = 0;
            if (i == ViewIds.rate_star1_iv || i == ViewIds.rate_star1_copy_iv) {
                starCount = 1;
            } else if (i == ViewIds.rate_star2_iv || i == ViewIds.rate_star2_copy_iv) {
                starCount = 2;
            } else if (i == ViewIds.rate_star3_iv || i == ViewIds.rate_star3_copy_iv) {
                starCount = 3;
            } else if (i == ViewIds.rate_star4_iv || i == ViewIds.rate_star4_copy_iv) {
                starCount = 4;
            } else if (i == ViewIds.rate_star5_iv || i == ViewIds.rate_star5_copy_iv) {
                starCount = 5;
            }
            onStarSelected(starCount);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rate, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop while the fragment is paused; onStart restarts it.
        resetStars();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Replaces the theme's window background with a transparent one, so only the inflated
            // layout is seen.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Cleared on each start, so the loop runs again after a pause even if the user had tapped
        // before.
        rateClicked = false;
        handler.sendEmptyMessage(201);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();

        HashMap<String, String> params = new HashMap<>();
        params.put("country", RateUtils.getCountry(context));
        params.put("user_type", RateUtils.isNewUser(context) ? "New" : "Old");
        RateUtils.logEvent(context, "rate_show_", source, params);

        // Incremented once per view creation, so recreating the view counts as another showing.
        int showTimes = RatePrefs.getInt(context, "rate_show_times");
        RatePrefs.putInt(context, "rate_show_times", showTimes + 1);
        //更新上一次显示的时间
        RatePrefs.putLong(context, "last_show_millis", System.currentTimeMillis());
        //保存第一次显示的时间
        if (RatePrefs.getLong(context, "new_show_millis") == 0) {
            RatePrefs.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
        // Back presses and outside touches cannot close the dialog, which leaves the dismiss calls
        // in the click paths.
        setCancelable(false);
    }

    /**
     * Called by StarAnimRunnable for five stars. It returns early if the fragment is no longer
     * added, because startActivity needs an attached fragment.
     */
    final void openDataActivity() {
        if (!isAdded()) {
            return;
        }
        Intent intent = new Intent(context, ACDataActivity.class);
        intent.putExtra("back_seconds_limit", 15);
        startActivity(intent);
        RateUtils.saveLastSource(context, RateUtils.getLastSource(context));
        scheduleHintOrDismiss();
    }

    /**
     * If RateManager.getMarketHint is false, the dialog closes at once. Otherwise it stays open,
     * and a HintStarter runs 2 s later to open ACRateHintActivity.
     */
    private void scheduleHintOrDismiss() {
        if (!RateManager.getMarketHint()) {
            dismiss();
            return;
        }
        handler.postDelayed(new HintStarter(), 2000L);
    }

    /**
     * Captures the activity when it is constructed, so the hint can still start after the dialog
     * is gone. If there was no activity at that point, run does nothing.
     */
    private class HintStarter implements Runnable {

        private Context context = getActivity();

        @Override
        public void run() {
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, ACRateHintActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns every star view to the normal image with no animation and drops queued 201 to 203
     * messages; visibility is left as it is. It needs bindViews to have filled both arrays.
     */
    private void resetStars() {
        copyStarViews[4].clearAnimation();
        copyStarViews[4].setImageResource(R.drawable.ic_star_normal);
        for (ImageView starView : starViews) {
            starView.clearAnimation();
            starView.setImageResource(R.drawable.ic_star_normal);
        }
        handler.removeMessages(201);
        handler.removeMessages(202);
        handler.removeMessages(203);
    }

    public void setSource(String source) {
        this.source = source;
    }

    private void bindViews() {
        // The array order must follow the star numbers, because RateAnimHandler lights the stars
        // by index and onStarSelected fills indices 0 up to stars minus 1.
        starViews = new ImageView[5];
        starViews[0] = rootView.findViewById(ViewIds.rate_star1_iv);
        starViews[1] = rootView.findViewById(ViewIds.rate_star2_iv);
        starViews[2] = rootView.findViewById(ViewIds.rate_star3_iv);
        starViews[3] = rootView.findViewById(ViewIds.rate_star4_iv);
        starViews[4] = rootView.findViewById(ViewIds.rate_star5_iv);
        ratePanel = rootView.findViewById(ViewIds.rate_panel_layout);
        feedbackPanel = rootView.findViewById(ViewIds.rate_feedback_panel_layout);

        copyStarViews = new ImageView[5];
        copyStarViews[0] = rootView.findViewById(ViewIds.rate_star1_copy_iv);
        copyStarViews[1] = rootView.findViewById(ViewIds.rate_star2_copy_iv);
        copyStarViews[2] = rootView.findViewById(ViewIds.rate_star3_copy_iv);
        copyStarViews[3] = rootView.findViewById(ViewIds.rate_star4_copy_iv);
        copyStarViews[4] = rootView.findViewById(ViewIds.rate_star5_copy_iv);
        // All ten star views share this fragment as their click listener, and onClick routes each
        // tap by its id.
        for (int i = 0; i < 5; i++) {
            starViews[i].setOnClickListener(this);
            copyStarViews[i].setOnClickListener(this);
        }
        rootView.findViewById(ViewIds.feedback_tv).setOnClickListener(this);
        rootView.findViewById(ViewIds.close_rate_iv).setOnClickListener(this);
    }

    public void setFeedbackListener(FeedbackListener listener) {
        feedbackListener = listener;
    }

    /**
     * 星级评分埋点事件
     */
    private void onStarSelected(int stars) {
        //用户点击了多少次才去评分
        int count = RatePrefs.getInt(context, "rate_try_show_times");
        // Copies the stored try count into count_click_star at the moment of the tap and records
        // the chosen star count.
        RatePrefs.putInt(context, "count_click_star", count);
        RatePrefs.putInt(context, "click_star_num", stars);

        HashMap<String, String> params = new HashMap<>();
        params.put("country", RateUtils.getCountry(context));
        params.put("user_type", RateUtils.isNewUser(context) ? "New" : "Old");
        params.put("start_num", String.valueOf(stars));
        RateUtils.logEvent(context, "rate_click_rate_", source, params);

        // Fills stars one through stars. For 3, indices 0 to 2 get the checked image; index 4 is
        // touched only when stars is 5, and it gets the best image.
        for (int j = 0; j < stars; j++) {
            if (j == 4) {
                starViews[4].setImageResource(R.drawable.ic_star_best);
            } else {
                starViews[j].setImageResource(R.drawable.ic_star_checked);
                starViews[j].setVisibility(View.VISIBLE);
            }
        }
        // The 320 ms delay lets the filled stars show before StarAnimRunnable switches panels or
        // opens the data screen.
        handler.postDelayed(new StarAnimRunnable(this, stars), 320L);
    }
}
