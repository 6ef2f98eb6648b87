package co.mellevel.lib.feedback.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

// Holds a question's detail input; expand() opens it from collapsed height 0 to its content's height, or
// closes it again when open, stepped by ExpandAnimationRunner.
public class ExpandLayout extends FrameLayout {
    public enum ExpandState {COLLAPSED, EXPANDED}

    Scroller scroller;
    ExpandState state = ExpandState.COLLAPSED;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    int getTotalCollapseHeight() {
        return 0;
    }

    public void expand() {
        measure(MeasureSpec.makeMeasureSpec(((android.view.View) getParent()).getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int from = getLayoutParams().height;
        int to = state == ExpandState.EXPANDED ? getTotalCollapseHeight() : getMeasuredHeight();
        scroller.startScroll(0, from, 0, to - from, 300);
        post(new ExpandAnimationRunner(this));
    }
}
