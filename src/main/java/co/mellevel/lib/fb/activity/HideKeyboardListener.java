/*
 * Hides the soft keyboard on every touch of the feedback list. It returns false, so the touch
 * still reaches the list for scrolling and clicks.
 */
package co.mellevel.lib.fb.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardListener implements View.OnTouchListener {
    final ACFeedbackActivity feedbackActivity;

    HideKeyboardListener(ACFeedbackActivity feedbackActivity) {
        this.feedbackActivity = feedbackActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) feedbackActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If no input method service is returned, the touch passes through untouched.
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }
}
