/*
 * Links the VIP guide fragment to GuideContainerActivity: starting a trial sets the purchase
 * placement to "guide", and closing steps back in the guide.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.VipGuideFragment;

class GuideStepListener implements VipGuideFragment.VipGuideListener {
    final GuideContainerActivity activity;

    GuideStepListener(GuideContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTrial() {
        activity.buyPlacement = "guide";
    }

    @Override
    public void onClose() {
        activity.onStepBack();
    }
}
