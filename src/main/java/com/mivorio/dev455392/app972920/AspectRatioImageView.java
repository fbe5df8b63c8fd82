/*
 * Sizes an image view so that its drawable keeps its own aspect ratio. The constructor reads the
 * mode flags, an ancestor id and two ratios from layout attributes once. onMeasure then takes the
 * space the parent offers, less padding, and may shrink it to a fraction of a chosen ancestor's
 * size. It scales the drawable's intrinsic size to fit that space. When a scaled size can be
 * computed it passes EXACTLY specs to ImageView's own measuring; otherwise the parent's specs go
 * through unchanged.
 */
package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Resource id of the ancestor whose size caps this view; the default of -1 turns the cap off.
	 */
	private final int targetViewId;
	/**
	 * Fractions of the ancestor's width and height used for the cap; both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // Bit 1 of aspectRatioMode enables the width ratio and bit 2 the height ratio, so a value of 3
	    // enables both.
	    useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
	    useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
	    targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
	    // Recycling comes after every read, because the TypedArray must not be used again.
	    a.recycle();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // An unspecified size (e.g. the height inside a vertical scroller) bounds nothing
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                : (double) (widthSize - horizontalPadding);
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                : (double) (heightSize - verticalPadding);
        // Limit the available size by a ratio of the size of the target ancestor view
        if (targetViewId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
        	View v = (View)this.getParent();
        	while (v != null) {
        		if (v.getId() == targetViewId) {
        			ViewGroup.LayoutParams lp = v.getLayoutParams();
        			if (lp != null) {
        				// A fixed layout size wins; MATCH_PARENT or WRAP_CONTENT are not positive
        				// and fall back to the ancestor's last measured size. For example, a width
        				// of 800 with widthRatio 0.5 and padding 20 gives 380.
        				double w = (double) (lp.width > 0 ? lp.width : v.getMeasuredWidth());
        				double h = (double) (lp.height > 0 ? lp.height : v.getMeasuredHeight());
        				w *= widthRatio;
        				w -= horizontalPadding;
        				h *= heightRatio;
        				h -= verticalPadding;
        				// The cap only narrows an existing bound, and a non-positive result is
        				// ignored.
        				if (w > 0 && maxWidth > w) maxWidth = w;
        				if (h > 0 && maxHeight > h) maxHeight = h;
        			}
        			break;
        		}
        		v = (View)v.getParent();
        	}
        }
        final Drawable drawable = getDrawable();
        if (null != drawable) {   
        	if (useWidthRatio && useHeightRatio) {
	            final double intrinsicWidth = (double) drawable.getIntrinsicWidth();
	            final double intrinsicHeight = (double) drawable.getIntrinsicHeight();
	            if (intrinsicWidth > 0 && intrinsicHeight > 0
	                    && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY) {
		            // The smaller scale makes the drawable fit both bounds: intrinsic 400x200 in
		            // 300x300 gives min(0.75, 1.5) = 0.75, so 300x150 plus padding. If one bound
		            // is infinite, its quotient is infinite and the other bound decides.
		            final double scaleRatio = Math.min(
		                    Math.abs(maxWidth / intrinsicWidth),
		                    Math.abs(maxHeight / intrinsicHeight));
		            // Adding 0.5 before the cast rounds to the nearest pixel.
		            final int w = (int) (intrinsicWidth * scaleRatio + 0.5d);
		            final int h = (int) (intrinsicHeight * scaleRatio + 0.5d);                
		            super.onMeasure(
		                    MeasureSpec.makeMeasureSpec(w + horizontalPadding, MeasureSpec.EXACTLY),
		                    MeasureSpec.makeMeasureSpec(h + verticalPadding, MeasureSpec.EXACTLY));
		            return;
	            }
        	}
        	else if (useWidthRatio) {
        		final double intrinsicWidth = (double) drawable.getIntrinsicWidth();
        		if (intrinsicWidth > 0 && maxWidth < Double.POSITIVE_INFINITY) {
        			final double intrinsicHeight = (double) drawable.getIntrinsicHeight();
        			// The width spec is passed through as given and only the height is derived:
        			// maxWidth 300 with a 400x200 drawable gives a height of 150.
        			double w = maxWidth;
        			double h = w * intrinsicHeight / intrinsicWidth;
        			super.onMeasure(widthMeasureSpec,
    	                    MeasureSpec.makeMeasureSpec((int) (h + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
    	            return;
        		}
        	}
        	else if (useHeightRatio) {
        		final double intrinsicHeight = (double) drawable.getIntrinsicHeight();
        		if (intrinsicHeight > 0 && maxHeight < Double.POSITIVE_INFINITY) {
        			final double intrinsicWidth = (double) drawable.getIntrinsicWidth();
        			// Mirrors the width case: the height is kept and the width follows, so
        			// maxHeight 100 with a 400x200 drawable gives a width of 200.
        			double h = maxHeight;
        			double w = h * intrinsicWidth / intrinsicHeight;
        			super.onMeasure(
	                    MeasureSpec.makeMeasureSpec((int) (w + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
        				heightMeasureSpec);
        			return;
        		}
        	}
        }
        // Reached when there is no drawable, no ratio flag is set, the intrinsic size is
        // unknown (-1), or the size that the ratio needs is unbounded.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
