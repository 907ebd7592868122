/*
 * Measures an image view so its content keeps the drawable's aspect ratio. The fit is bounded by
 * the incoming measure spec and, optionally, by a fraction of a chosen ancestor's size. The
 * constructor reads the styled attributes once into final fields. onMeasure then works out the
 * content box available after padding, may tighten it from the ancestor, and passes EXACTLY specs
 * for the derived dimensions to the standard ImageView measurement. It falls back to the incoming
 * specs when there is no drawable, no fitTo bit is set, or the needed intrinsic size is not
 * positive.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final double heightRatio;
	private final boolean matchHeight;
	private final boolean matchWidth;
	/**
	 * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the content box;
	 * View.NO_ID disables the cap.
	 */
	private final int parentId;
	private final double widthRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// properties
		this.matchWidth = (1 & attributes.getInt(R.styleable.AspectRatioImageView_fitTo, 0)) == 1;
		// fitTo is a bit set: 1 matches width, 2 matches height, 3 matches both.
		this.matchHeight = (2 & attributes.getInt(R.styleable.AspectRatioImageView_fitTo, 0)) == 2;
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor lookup is skipped when both stay at 1.0.
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		// Limits exclude padding, which is added back when the exact specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// Walks up the ancestors and stops at the first one with a matching id; if none matches,
		// the limits stay spec-based.
		if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					// found parent
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size is preferred over the measured size. E.g. ancestor
						// width 600, widthRatio 0.5, horizontal padding 20: w = 280.
						double w = ((layoutParams.width > 0) ? layoutParams.width : parent.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
						double h = ((layoutParams.height > 0) ? layoutParams.height : parent.getMeasuredHeight()) * this.heightRatio - verticalPadding;
						// The ancestor only shrinks a limit, and a non-positive result is ignored,
						// so a 280 cap applies only when the spec allows more than 280.
						if ((w > 0) && (maxWidth > w)) {
							maxWidth = w;
						}
						if ((h > 0) && (maxHeight > h)) {
							maxHeight = h;
						}
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		double w = 0;
		double h = 0;
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.matchWidth && this.matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// Scales uniformly to fit both limits. E.g. limits 300x300, drawable 600x200:
					// widthScale 0.5, heightScale 1.5, ratio 0.5, result 300x100.
					double widthScale = Math.abs(maxWidth / intrinsicWidth);
					double heightScale = Math.abs(maxHeight / intrinsicHeight);
					double ratio = Math.min(widthScale, heightScale);
					w = intrinsicWidth * ratio;
					h = intrinsicHeight * ratio;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back so the content area equals the scaled size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.matchWidth) {
				w = drawable.getIntrinsicWidth();
				if (w > 0) {
					// Height follows the available width at the drawable's proportions, e.g.
					// maxWidth 400 with a 200x100 drawable gives h = 200. The width spec is passed
					// through unchanged.
					h = maxWidth * drawable.getIntrinsicHeight() / w;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.matchHeight) {
				h = drawable.getIntrinsicHeight();
				if (h > 0) {
					// The mirror case: width follows the available height, and the height spec is
					// passed through unchanged.
					w = maxHeight * drawable.getIntrinsicWidth() / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
