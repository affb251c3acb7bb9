package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can be resized based on the dimensions of the source drawable.
 * If both dimensions are adjusted, the image will be scaled to stay within the view, while
 * leaving the aspect ratio unchanged.
 * <p>
 * If only one of the dimensions is adjusted, that dimension is derived from the other one and the
 * aspect ratio of the drawable.
 * <p>
 * If the view is nested inside another view which has the dimensions relative to the actual size of
 * the containing view, then specify the resource id of the containing view, together with the width
 * and height ratios, in the XML attributes of the ImageView.
 * <p>
 * This is just so neither dimension is excessively large.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit flags read from the styleable's integer attribute; both bits set (value 3) means adjust
     * width and height together.
     */
    private static final int ADJUST_HEIGHT = 0x01;
    private static final int ADJUST_WIDTH = 0x02;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        int adjustFlag = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        this.adjustHeight = ((adjustFlag & ADJUST_HEIGHT) == ADJUST_HEIGHT);
        this.adjustWidth = ((adjustFlag & ADJUST_WIDTH) == ADJUST_WIDTH);
        // NO_ID means no parent view id was given, which disables the parent-size cap in onMeasure.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled once all values have been read; reading after this is
        // not allowed.
        a.recycle();
    }

    /**
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Spec sizes have the padding taken off so the ratios below apply to the content area; the
        // padding is added back when the new specs are built.
        double widthSpecVal = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double heightSpecVal = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The parent lookup only runs when a parent id is set and at least one ratio differs from
        // 1.0; with both ratios at 1.0 the spec sizes are used as given.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View viewParent = (View) getParent();
            // Walks up the view tree until the ancestor with the given id is found; if none
            // matches, the loop ends at the root and the spec sizes stay unchanged.
            while (viewParent != null) {
                if (viewParent.getId() == parentViewId) {
                    double parentWidth;
                    double parentHeight;

                    ViewGroup.LayoutParams lp = viewParent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed size in pixels; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (lp.width > 0) {
                            parentWidth = (lp.width * widthRatio);
                        } else {
                            parentWidth = (viewParent.getMeasuredWidth() * widthRatio);
                        }
                        parentWidth -= horizontalPadding;

                        if (lp.height > 0) {
                            parentHeight = (lp.height * heightRatio);
                        } else {
                            parentHeight = (viewParent.getMeasuredHeight() * heightRatio);
                        }
                        parentHeight -= verticalPadding;

                        // The parent-derived size only lowers the spec size, never raises it, and
                        // a non-positive result (for example an unmeasured parent) is ignored.
                        if (parentWidth > 0 && widthSpecVal>parentWidth) {
                            widthSpecVal = parentWidth;
                        }
                        if (parentHeight > 0 && heightSpecVal>parentHeight) {
                            heightSpecVal = parentHeight;
                        }
                    }
                    // Stops at the first matching ancestor, even when it has no layout params.
                    break;
                }

                viewParent = (View) viewParent.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustHeight && adjustWidth) {
                final double drawableWidth = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables such as colors, so scaling only happens
                // when both sizes are known.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Calculate the ratio required to either fit the drawable width
                    // into the specified width, or the drawable height into the
                    // specified height (smallest ratio is chosen), so guaranteeing
                    // that the entire drawable will be displayed in the view.

                    final double ratioX = Math.abs(widthSpecVal / drawableWidth);
                    final double ratioY = Math.abs(heightSpecVal / drawableHeight);
                    // Taking the smaller ratio keeps the whole drawable inside the box. Example: a
                    // 200x100 drawable in 400x400 gives ratioX 2.0 and ratioY 4.0, so it is
                    // measured at 400x200.
                    final double ratio = Math.min(ratioX, ratioY);

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and both specs
                    // are EXACTLY so the parent view keeps the computed size.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((ratio * drawableWidth) + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) ((ratio * drawableHeight) + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double drawableWidth = d.getIntrinsicWidth();

                // Only the width is needed as a divisor; a zero or negative width would give an
                // invalid height.
                if (drawableWidth > 0) {
                    final double drawableHeight = d.getIntrinsicHeight();

                    // Derive the height from the given width

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    verticalPadding + (int) (0.5 + (widthSpecVal * drawableHeight) / drawableWidth),
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    final double drawableWidth = d.getIntrinsicWidth();

                    // Example: height 300 and a 200x100 drawable give a width of 300*200/100 = 600
                    // plus horizontal padding. The height spec is passed on unchanged.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    horizontalPadding + (int) (0.5 + (heightSpecVal * drawableWidth) / drawableHeight),
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
