/*
 * Opens ACFeedbackActivity from the status view's context when the rate dialog that
 * StatusMessageCallback attaches this listener to reports a feedback action.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Intent;

import co.mellevel.lib.rate.BaseFeedbackListener;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;

class FeedbackListener extends BaseFeedbackListener {
    final StatusMessageCallback owner;

    FeedbackListener(StatusMessageCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onFeedback() {
        this.owner.statusView.context.startActivity(new Intent(this.owner.statusView.context, ACFeedbackActivity.class));
    }
}
