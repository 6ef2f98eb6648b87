/*
 * Drives the privacy policy step of the guide in GuideContainerActivity. Accepting starts the
 * app's services, then either moves on to the VIP guide step or marks the guide finished and goes
 * to the main screen. Closing steps back.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import app.ads.helper.VipPurchaseHelper;
import app.vpn.util.PrefsHelper;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PrivacyPolicyFragment;

class GuideContainerListener implements PrivacyPolicyFragment.PrivacyPolicyListener {
    final GuideContainerActivity activity;

    GuideContainerListener(GuideContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        ((AppContext) activity.getApplication()).initServices();
        boolean needShowVipGuide = VipPurchaseHelper.shouldShowDoubleGuide(activity.context);
        // Only the branch that leaves the guide here writes the finished_guide flag and
        // launchStage 2; the VIP branch writes neither.
        if (needShowVipGuide) {
            activity.showGuideStep();
            activity.showFragment(activity.currentFragment);
        } else {
            PrefsHelper.putBoolean(activity.context, "finished_guide", true);
            AppContext.launchStage = 2;

            activity.finishToMain();
        }
    }

    @Override
    public void onClose() {
        activity.onStepBack();
    }
}
