/*
 * Empty abstract base that classes can extend to implement FeedbackListener.
 */
package co.mellevel.lib.rate;

public abstract class BaseFeedbackListener implements FeedbackListener {
}
