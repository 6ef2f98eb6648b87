/*
 * Image view whose measured height follows its measured width divided by a width-to-height ratio,
 * so the image keeps a fixed shape whatever height the parent offers. Each constructor reads an
 * optional ratio from the layout attributes before the first measure pass.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedRatioImageView extends AppCompatImageView {

    private float widthHeightRatio = 143.0f / 100.0f;

    public FixedRatioImageView(Context context) {
        super(context);
        initAttributes(null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.FixedRatioImageView);
        // The ratio changes only when the attribute is actually set; the one-argument constructor
        // passes null, which keeps the default.
        if (typedArray.hasValue(StyleableIds.FixedRatioImageView_width_height_ratio)) {
            widthHeightRatio = typedArray.getFloat(StyleableIds.FixedRatioImageView_width_height_ratio, 143.0f / 100.0f);
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // A width of 286 with the default 1.43 gives 286 / 1.43 = 200; the cast drops any
        // fraction, and the superclass's height is discarded.
        int height = (int) (width / widthHeightRatio);
        setMeasuredDimension(width, height);
    }
}
