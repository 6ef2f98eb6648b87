/*
 * Retries FeedbackAdapter.showDetailAndCheck after the delay it was posted with, giving up if the
 * context is an Activity that is already finishing; since showDetailAndCheck posts a new task
 * while the row still has zero width, the retries repeat until layout completes.
 */
package co.mellevel.lib.feedback.adapter;

import android.app.Activity;
import android.view.View;

import co.mellevel.lib.feedback.other.QuestionBean;

class QuestionCheckTask implements Runnable {
    final FeedbackAdapter owner;
    final View view;
    final FeedbackAdapter.QuestionHolder holder;
    final QuestionBean item;


    QuestionCheckTask(FeedbackAdapter owner, View view, FeedbackAdapter.QuestionHolder holder, QuestionBean item) {
        this.owner = owner;
        this.view = view;
        this.holder = holder;
        this.item = item;
    }


    @Override
    public void run() {
        if (owner.context instanceof Activity) {
            boolean destroy = ((Activity) owner.context).isFinishing();
            if (destroy) {
                return;
            }
        }
        owner.showDetailAndCheck(view, holder, item);
    }
}
