/*
 * Ad listener that, once the base close handling has run, asks MainActivity to show its exit
 * dialog.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import co.mellevel.lib.ad.base.AdListenerAdapter;

class MainAdCloseListener extends AdListenerAdapter {
    final MainActivity mainActivity;

    MainAdCloseListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onClose() {
        super.onClose();

        mainActivity.showExitDialog();
    }
}
