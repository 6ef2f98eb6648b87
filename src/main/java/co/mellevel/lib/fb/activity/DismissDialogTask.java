/*
 * Runs two seconds after a submit and dismisses the success dialog only if it is still showing and
 * the activity isn't finishing. That dismissal triggers DismissFinishListener, and any exception
 * from dismiss is ignored.
 */
package co.mellevel.lib.fb.activity;

class DismissDialogTask implements Runnable {
    final SubmitClickListener submitListener;

    DismissDialogTask(SubmitClickListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    public void run() {
        if (submitListener.activity.successDialog != null && submitListener.activity.successDialog.isShowing() && !submitListener.activity.isFinishing()) {
            try {
                submitListener.activity.successDialog.dismiss();
            } catch (Exception e) {
                // ignore dismiss failures
            }
        }
    }
}
