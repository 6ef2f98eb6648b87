/*
 * ImageView that draws its image with rounded corners and sizes itself to 16:9 when only one
 * dimension is exact. Every setImage path wraps the incoming image in the nested
 * RoundedCornerDrawable: bitmaps directly, other drawables after rasterizing them, and layer
 * drawables by converting each layer. The wrapped drawable goes to the superclass, then
 * applyToDrawable pushes the view's current scale type and corner radii into it. The drawable
 * paints a rounded-rect path filled with a BitmapShader. It computes that path's rectangle, and
 * rescales the radii, from the canvas clip and matrix on its first draw only. Radii come from XML
 * attributes in the constructor, and a positive corner_radius overrides the four per-corner
 * values.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.freevpn.vpnprivate.vpnmaster.R;

public class CornerImageView extends AppCompatImageView {
    /**
     * The order matches the integer values of the android:scaleType attribute (matrix 0 through
     * centerInside 7), because the constructor indexes this array with that integer.
     */
    private static final ScaleType[] scaleTypes = new ScaleType[]{
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    /**
     * The drawable last handed to the superclass: a RoundedCornerDrawable, a LayerDrawable with
     * converted layers, an unconverted fallback, or null.
     */
    private Drawable drawable;
    /**
     * Lets setImageResource skip reloading the id already shown; the other setters reset it to 0.
     */
    private int imageResId = 0;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * Eight values as x/y radius pairs, clockwise from top-left, which is the layout
     * Path.addRoundRect expects.
     */
    private float[] radii;

    public CornerImageView(Context context) {
        this(context, null);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView, defStyle, 0);
        // -1 means the attribute is absent, so the superclass default stays in place.
        int index = arr.getInt(R.styleable.CornerImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(scaleTypes[index]);
        }

        float leftTop = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_left_top_radius, 0);
        float rightTop = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_right_top_radius, 0);
        float leftBottom = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_left_bottom_radius, 0);
        float rightBottom = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_right_bottom_radius, 0);
        float corner = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_radius, 0);
        // getDimensionPixelSize returns an int; it is stored as float because the radii array is
        // float[].
        if (leftTop < 0 || rightTop < 0 || leftBottom < 0 || rightBottom < 0 || corner < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        }

        // For example, corner_radius 8px gives eight 8s. With corner 0, the per-corner values are
        // laid out left-top, right-top, right-bottom, left-bottom to follow the clockwise order.
        if (corner > 0) {
            radii = new float[]{corner, corner, corner, corner, corner, corner, corner, corner};
        } else {
            radii = new float[]{leftTop, leftTop, rightTop, rightTop,
                    rightBottom, rightBottom, leftBottom, leftBottom};
        }

        arr.recycle();
        // An image set while super() ran saw radii still null, and setRadii ignores null. This
        // call applies the parsed radii and scale type to such a drawable; with no image yet it
        // does nothing.
        applyToDrawable();
    }

    private Drawable loadResourceDrawable() {
        Resources r = getResources();
        // Returns null rather than failing when no Resources are available.
        if (null == r) return null;

        Drawable d = null;
        if (imageResId != 0) {
            d = r.getDrawable(imageResId);
        }

        // A zero id leaves d null, and fromDrawable then returns null, which clears the image.
        return RoundedCornerDrawable.fromDrawable(d, getResources());
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    private void applyToDrawable() {
        // Only RoundedCornerDrawable takes the settings. A LayerDrawable or a fallback drawable
        // draws unrounded, although its layers were converted.
        if (drawable instanceof RoundedCornerDrawable) {
            ((RoundedCornerDrawable) drawable).setScaleType(scaleType);
            ((RoundedCornerDrawable) drawable).setRadii(radii);
        }
    }

    /**
     * @return 图片相对于边界的缩放类型
     */
    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * 16 / 9 = 1.77778
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed before applying the ratio and added back afterwards, so 16:9 holds
        // for the content area.
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int wSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int hSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            // Exact width with free height: for example, a 320 px content width gives (int)(320 /
            // 1.7778 + 0.5) = 180 px of height, plus vertical padding.
            int newHeight = (int) (wSize / (16f / 9f) + 0.5f) + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
        } else if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            int newWidth = (int) (hSize * (16f / 9f) + 0.5f) + getPaddingLeft() + getPaddingRight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Resetting the id lets a later setImageResource with the previous id reload rather than
        // being skipped.
        imageResId = 0;
        drawable = RoundedCornerDrawable.fromBitmap(bm, getResources());
        super.setImageDrawable(drawable);
        applyToDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        imageResId = 0;
        this.drawable = RoundedCornerDrawable.fromDrawable(drawable, getResources());
        super.setImageDrawable(this.drawable);
        applyToDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        // Calling this again with the shown id does nothing, so no new drawable is loaded and the
        // radii are not applied again.
        if (imageResId != resId) {
            imageResId = resId;
            drawable = loadResourceDrawable();
            super.setImageDrawable(drawable);
            applyToDrawable();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The superclass decodes the URI; its result is then fed back through setImageDrawable so
        // it gets wrapped and rounded.
        setImageDrawable(getDrawable());
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        // The superclass also gets the type so it computes its own draw matrix. The stored copy
        // decides how the drawable clips and scales its radii.
        this.scaleType = scaleType;
        applyToDrawable();
    }

    /**
     * Paints a bitmap only inside a rounded rectangle by filling a path with a clamped
     * BitmapShader. Its intrinsic size is the bitmap's size converted to the display density.
     */
    private static class RoundedCornerDrawable extends Drawable {
        private final RectF clipRect = new RectF();
        private final RectF bitmapRect = new RectF();
        private final Bitmap bitmap;
        private final BitmapShader shader;
        private final float[] radii = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        private final Paint paint;
        private final int intrinsicWidth;
        private final int intrinsicHeight;
        private ScaleType scaleType = ScaleType.FIT_CENTER;
        private final Path path = new Path();
        /**
         * Set after the first draw, so configureBounds runs once and scaleRadii divides the radii
         * by the canvas scale once.
         */
        private boolean pathInitialized = false;

        RoundedCornerDrawable(Bitmap bitmap, Resources r) {
            this.bitmap = bitmap;
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // getScaledWidth converts from the bitmap's density to the display's: a 100 px bitmap
            // at 160 dpi on a 480 dpi display reports 300.
            intrinsicWidth = bitmap.getScaledWidth(r.getDisplayMetrics());
            intrinsicHeight = bitmap.getScaledHeight(r.getDisplayMetrics());
            bitmapRect.set(0f, 0f, intrinsicWidth, intrinsicHeight);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
        }

        static RoundedCornerDrawable fromBitmap(Bitmap bitmap, Resources r) {
            if (null != bitmap) {
                return new RoundedCornerDrawable(bitmap, r);
            }

            return null;
        }

        static Drawable fromDrawable(Drawable drawable, Resources r) {
            if (null == drawable) return null;

            // Returned unchanged so it is not wrapped twice, as happens on the setImageURI path.
            if (drawable instanceof RoundedCornerDrawable) {
                return drawable;
            }

            // Each layer is converted recursively and swapped in by its layer id. The
            // LayerDrawable itself is returned, so applyToDrawable does not set radii on it.
            if (drawable instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) drawable;
                int count = ld.getNumberOfLayers();
                for (int i = 0; i < count; ++i) {
                    Drawable d = ld.getDrawable(i);
                    ld.setDrawableByLayerId(ld.getId(i), fromDrawable(d, r));
                }

                return ld;
            }

            // Other drawables are rasterized at their intrinsic size. If that fails, the original
            // drawable is returned and draws without rounded corners.
            Bitmap bm = drawableToBitmap(drawable);
            if (null != bm) {
                return new RoundedCornerDrawable(bm, r);
            } else {
                Log.w("RoundedCornerDrawable", "Failed to create bitmap from drawable!");
            }

            return drawable;
        }

        static Bitmap drawableToBitmap(Drawable drawable) {
            if (null == drawable) return null;

            if (drawable instanceof BitmapDrawable) {
                // The BitmapDrawable's own bitmap is used, not a copy.
                return ((BitmapDrawable) drawable).getBitmap();
            }

            // The intrinsic size is -1 for drawables without one, such as colors, so each side is
            // at least 2 px and such a drawable becomes a 2×2 bitmap.
            int w = Math.max(drawable.getIntrinsicWidth(), 2);
            int h = Math.max(drawable.getIntrinsicHeight(), 2);

            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();

            if (!pathInitialized) {
                configureBounds(canvas);
                pathInitialized = true;
            }

            // The path fill does the clipping: shader pixels outside the rounded rect are never
            // painted.
            path.addRoundRect(clipRect, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);

            canvas.restore();
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getOpacity() {
            // The drawable reports opaque only when the bitmap has no alpha channel and the paint
            // alpha is 255.
            return null == bitmap || bitmap.hasAlpha() || paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }

        private void configureBounds(Canvas canvas) {
            // The clip bounds are in the canvas's current coordinates, and the matrix includes any
            // draw matrix the ImageView applied for its scale type.
            Rect clip = canvas.getClipBounds();
            Matrix matrix = canvas.getMatrix();

            // CENTER leaves the bitmap unscaled, so the radii stay as configured and the visible
            // area is clipped.
            if (ScaleType.CENTER == scaleType) {
                clipRect.set(clip);
            } else if (ScaleType.CENTER_CROP == scaleType) {
                // CENTER_CROP scales the canvas, so the radii are divided by that scale to come
                // out at their configured pixel size, and the visible area is clipped.
                scaleRadii(matrix);
                clipRect.set(clip);
            } else if (ScaleType.FIT_XY == scaleType) {
                Matrix m = new Matrix();
                // Stretches the shader so the bitmap fills the clip: a 100×50 bitmap in a 200×200
                // clip is scaled 2 horizontally and 4 vertically.
                m.setRectToRect(bitmapRect, new RectF(clip), Matrix.ScaleToFit.FILL);
                shader.setLocalMatrix(m);
                clipRect.set(clip);
            } else if (ScaleType.FIT_START == scaleType ||
                    ScaleType.FIT_END == scaleType ||
                    ScaleType.FIT_CENTER == scaleType ||
                    ScaleType.CENTER_INSIDE == scaleType) {
                // The fit types and CENTER_INSIDE place the whole bitmap inside the view, so the
                // clip is the bitmap's own rectangle in scaled canvas coordinates.
                scaleRadii(matrix);
                clipRect.set(bitmapRect);
            } else if (ScaleType.MATRIX == scaleType) {
                scaleRadii(matrix);
                clipRect.set(bitmapRect);
            }
        }

        /**
         * Only MSCALE_X is used for both x and y radii. For example, a 16 px radius under a 2×
         * scale is stored as 8 and drawn back at 16 px. The division is in place, so each further
         * call shrinks the radii again.
         */
        private void scaleRadii(Matrix matrix) {
            float[] m = new float[9];
            matrix.getValues(m);
            for (int i = 0; i < radii.length; ++i) {
                radii[i] /= m[Matrix.MSCALE_X];
            }
        }

        void setRadii(float[] radii) {
            if (null == radii) return;
            // Exactly eight values are required, the same layout Path.addRoundRect uses.
            if (radii.length != 8) throw new ArrayIndexOutOfBoundsException("radii[] needs 8 values");

            // The values are copied into the drawable's own array, so later changes to the
            // caller's array do not reach it.
            System.arraycopy(radii, 0, this.radii, 0, radii.length);
        }

        void setScaleType(ScaleType scaleType) {
            // A null scale type is ignored and the current one is kept.
            if (null == scaleType) return;
            this.scaleType = scaleType;
        }
    }
}
