package free.vpn.unblock.proxy.vpn.master.pro.activity;

import common.app.vpn.base.shared.lib.kit.helper.GuideUtils;
import common.app.vpn.base.shared.lib.kit.util.SpHelper;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PrivacyPolicyFragment;

class GuideContainerListener implements PrivacyPolicyFragment.PrivacyPolicyListener {
    final GuideContainerActivity activity;

    GuideContainerListener(GuideContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        ((AppContext) activity.getApplication()).init();
        boolean needShowVipGuide = GuideUtils.needsPolicyConsent(activity.context) && GuideUtils.needsVipGuide(activity.context);
        if (needShowVipGuide) {
            activity.showGuideStep();
            activity.showFragment(activity.currentFragment);
        } else {
            SpHelper.putBoolean(activity.context, "finished_guide", true);
            AppContext.guideState = 2;

            activity.finishToMain();
        }
    }

    @Override
    public void onClose() {
        activity.onStepBack();
    }
}
