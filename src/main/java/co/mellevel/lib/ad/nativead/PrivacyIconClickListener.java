package co.mellevel.lib.ad.nativead;

import android.view.View;

import co.mellevel.lib.ad.helper.AdUtils;

/**
 * Opens the MoPub ad's privacy information page when its privacy icon is clicked.
 */
class PrivacyIconClickListener implements View.OnClickListener {
    final MoPubNativeAd owner;

    PrivacyIconClickListener(MoPubNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AdUtils.openUrl(v.getContext(), owner.privacyIconUrl);
    }
}
