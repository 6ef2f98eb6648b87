/*
 * Callback that the rating dialog fires when its feedback text is tapped.
 */
package co.mellevel.lib.rate;

public interface FeedbackListener {
    void onFeedback();
}
