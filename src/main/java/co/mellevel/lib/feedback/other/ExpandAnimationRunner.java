package co.mellevel.lib.feedback.other;

// Steps the expand/collapse scroll animation and records the final state when it ends.
class ExpandAnimationRunner implements Runnable {
    final ExpandLayout layout;

    ExpandAnimationRunner(ExpandLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        if (this.layout.scroller.computeScrollOffset()) {
            this.layout.getLayoutParams().height = this.layout.scroller.getCurrY();
            this.layout.requestLayout();
            this.layout.post(this);
            return;
        }
        if (this.layout.scroller.getCurrY() == this.layout.getTotalCollapseHeight()) {
            ExpandLayout expandLayout = this.layout;
            expandLayout.state = ExpandLayout.ExpandState.COLLAPSED;
        } else {
            ExpandLayout expandLayout2 = this.layout;
            expandLayout2.state = ExpandLayout.ExpandState.EXPANDED;
        }
    }
}
