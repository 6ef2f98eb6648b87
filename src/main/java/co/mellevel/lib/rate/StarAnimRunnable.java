/*
 * Runs 320 ms after a star tap and picks the outcome from the star count, which is kept from
 * construction. The fragment must already have bound its panels, because both branches use its
 * views or its attachment state.
 */
package co.mellevel.lib.rate;

import co.mellevel.lib.rate.anim.AnimationUtils;

class StarAnimRunnable implements Runnable {

    final RateDialogFragment fragment;
    final int stars;

    StarAnimRunnable(RateDialogFragment fragment, int count) {
        this.fragment = fragment;
        stars = count;
    }

    @Override
    public void run() {
        if (stars < 5) {
            //非 5 星，切换到反馈面板
            fragment.ratePanel.startAnimation(AnimationUtils.createSlideOutAndHide(fragment.ratePanel));
            fragment.feedbackPanel.startAnimation(AnimationUtils.createSlideDown(fragment.feedbackPanel));
        } else {
            //评五星，打开 ACDataActivity 后关闭弹窗
            fragment.openDataActivity();
            fragment.dismiss();
        }
    }
}
