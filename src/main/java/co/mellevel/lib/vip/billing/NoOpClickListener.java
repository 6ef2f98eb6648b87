/*
 * Cancel handler of the retry dialog; it does nothing, and AlertDialog closes itself after a
 * button click.
 */
package co.mellevel.lib.vip.billing;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final BillingAgent agent;

    NoOpClickListener(BillingAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
