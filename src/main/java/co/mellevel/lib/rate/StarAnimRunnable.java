package co.mellevel.lib.rate;

import co.mellevel.lib.rate.anim.AnimationUtils;

class StarAnimRunnable implements Runnable {

    final RateDialogFragment outer;
    final int stars;

    StarAnimRunnable(RateDialogFragment fragment, int count) {
        outer = fragment;
        stars = count;
    }

    @Override
    public void run() {
        if (stars < 5) {
            //非 5 星，切换到反馈面板
            outer.ratePanel.startAnimation(AnimationUtils.createSlideOutAndHide(outer.ratePanel));
            outer.feedbackPanel.startAnimation(AnimationUtils.createSlideDown(outer.feedbackPanel));
        } else {
            //评五星，打开 ACDataActivity 后关闭弹窗
            outer.openDataActivity();
            outer.dismiss();
        }
    }
}
