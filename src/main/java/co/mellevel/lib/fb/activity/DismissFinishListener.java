/*
 * Finishes the feedback screen whenever the success dialog is dismissed, whether by
 * DismissDialogTask or by the user.
 */
package co.mellevel.lib.fb.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

class DismissFinishListener implements DialogInterface.OnDismissListener {
    final SubmitClickListener submitListener;

    DismissFinishListener(SubmitClickListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((AppCompatActivity)submitListener.activity.context).finish();
    }
}
