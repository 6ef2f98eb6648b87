/*
 * Posted by FeedbackLoader through runOnUiThread, so that showQuestions, which builds and sets the
 * adapter, runs on the UI thread.
 */
package co.mellevel.lib.fb.activity;

class FeedbackDisplayTask implements Runnable {
    final ACFeedbackActivity activity;
    final String json;
    final ACFeedbackActivity.FeedbackLoader loader;

    FeedbackDisplayTask(ACFeedbackActivity.FeedbackLoader loader, ACFeedbackActivity activity, String json) {
        this.loader = loader;
        this.activity = activity;
        this.json = json;
    }

    @Override
    public void run() {
        activity.showQuestions(json);
    }
}
