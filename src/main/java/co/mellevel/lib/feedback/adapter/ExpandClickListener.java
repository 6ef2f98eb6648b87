/*
 * Handles a tap on a question row: hides the keyboard, which needs the adapter's context to be an
 * Activity, flips the checkbox and copies the new state into the row's ViewModel. It sets the
 * bean's priority to 9 when checked or 1 when not, which decides how later binds treat the row,
 * and calls expand on every tap.
 */
package co.mellevel.lib.feedback.adapter;

import android.app.Activity;
import android.view.View;

import co.mellevel.lib.feedback.other.QuestionBean;
import co.mellevel.lib.core.net2.DeviceInfo;

class ExpandClickListener implements View.OnClickListener {
    final FeedbackAdapter.QuestionHolder holder;
    final FeedbackAdapter adapter;


    ExpandClickListener(FeedbackAdapter.QuestionHolder holder, FeedbackAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        DeviceInfo.hideKeyboard((Activity) adapter.context);
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
        adapter.items.get(holder.getAdapterPosition()).setChecked(holder.checkBox.isChecked());
        QuestionBean item = adapter.items.get(holder.getAdapterPosition()).getBean();
        item.setPriority(holder.checkBox.isChecked() ? 9 : 1);
        holder.expandLayout.expand();
    }


}
