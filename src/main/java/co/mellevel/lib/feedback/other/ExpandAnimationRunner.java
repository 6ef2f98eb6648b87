/*
 * Animates an ExpandLayout's height from its scroller, reposting itself each frame until the
 * scroller finishes, then records COLLAPSED or EXPANDED from where the scroll stopped.
 */
package co.mellevel.lib.feedback.other;

// Steps the expand/collapse scroll animation and records the final state when it ends.
class ExpandAnimationRunner implements Runnable {
    final ExpandLayout layout;

    ExpandAnimationRunner(ExpandLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        // True while the scroll is still running, so each pass applies one step and schedules the
        // next on the view's queue.
        if (this.layout.scroller.computeScrollOffset()) {
            this.layout.getLayoutParams().height = this.layout.scroller.getCurrY();
            this.layout.requestLayout();
            this.layout.post(this);
            return;
        }
        // Only an exact match with the collapse height counts as collapsed; any other final Y is
        // expanded.
        if (this.layout.scroller.getCurrY() == this.layout.getTotalCollapseHeight()) {
            this.layout.state = ExpandLayout.ExpandState.COLLAPSED;
        } else {
            this.layout.state = ExpandLayout.ExpandState.EXPANDED;
        }
    }
}
