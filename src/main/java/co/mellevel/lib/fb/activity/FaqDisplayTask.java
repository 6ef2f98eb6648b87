/*
 * Posted by FaqLoader through runOnUiThread, so that showFaqList, which touches views, runs on the
 * UI thread with the loaded JSON.
 */
package co.mellevel.lib.fb.activity;

import org.json.JSONObject;

class FaqDisplayTask implements Runnable {
    final ACFaqActivity activity;
    final JSONObject faqJson;
    final ACFaqActivity.FaqLoader loader;

    FaqDisplayTask(ACFaqActivity.FaqLoader loader, ACFaqActivity activity, JSONObject faqJson) {
        this.loader = loader;
        this.activity = activity;
        this.faqJson = faqJson;
    }

    @Override
    public void run() {
        activity.showFaqList(faqJson);
    }
}
