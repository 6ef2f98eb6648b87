/*
 * Copies every edit of a question's detail input into that question's bean as its hint, found
 * through the holder's current adapter position, so the text outlives view recycling and
 * FeedbackAdapter restores it when the row is bound again.
 */
package co.mellevel.lib.feedback.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import co.mellevel.lib.feedback.other.QuestionBean;

class QuestionTextWatcher implements TextWatcher {

    final FeedbackAdapter.QuestionHolder holder;

    final FeedbackAdapter adapter;


    QuestionTextWatcher(FeedbackAdapter.QuestionHolder holder, FeedbackAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        QuestionBean item = adapter.items.get(holder.getAdapterPosition()).getBean();
        item.setHint(s.toString());
    }
}
