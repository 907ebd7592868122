/*
 * Measures AspectRatioImageView under given MeasureSpecs and checks the size it picks from its
 * drawable's aspect and its fitTo, parentId and widthRatio attributes. Each view is built from a
 * Robolectric attribute set and a blank bitmap drawable, whose pixel size sets the aspect.
 */
package com.peldador.kicauburungkutilangribut;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * A null fitTo builds the view without that attribute, so the view's own default applies.
	 */
	private static AspectRatioImageView view(final String fitTo, final int width, final int height) {
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		if (fitTo != null) {
			attrs.addAttribute(R.attr.fitTo, fitTo);
		}
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		final BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		// The drawable's intrinsic size is scaled to this density on both axes; the expected sizes
		// depend only on its width-to-height ratio.
		drawable.setTargetDensity(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(final int size) {
		// The view must take exactly this size.
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	private static int atMost(final int size) {
		// The view may take any size up to this one.
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
	}

	@Test
	public void matchingWidthKeepsTheDrawablesAspect() {
		final AspectRatioImageView view = view("width", 100, 50);
		// The width is fixed at 300, so the height is 300 × 50 / 100 = 150; the height limit of
		// 1000 never applies.
		view.measure(exactly(300), atMost(1000));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void matchingHeightKeepsTheDrawablesAspect() {
		final AspectRatioImageView view = view("height", 100, 50);
		// The height is fixed at 100, so the width is 100 × 100 / 50 = 200, inside the 1000 limit.
		view.measure(atMost(1000), exactly(100));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void matchingBothFitsWithinBothLimits() {
		final AspectRatioImageView view = view("width|height", 600, 200);
		// Fitting 600 by 200 into 300 by 300: the width limit gives a scale of 0.5, so the result
		// is 300 by 100, which also fits under the height limit. Fitting the height instead would
		// need 900 in width.
		view.measure(atMost(300), atMost(300));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorWithTheParentIdCapsTheLimitsByItsRatio() {
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitTo, "width")
				.addAttribute(R.attr.parentId, "@id/toolbar")
				.addAttribute(R.attr.widthRatio, "0.5");
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The ancestor must carry the id that parentId names for the view to find it.
		parent.setId(R.id.toolbar);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		parent.addView(view);
		// Both the measure width and the parent's layout width are 400.
		view.measure(exactly(400), atMost(1000));
		// maxWidth becomes 400 * 0.5 = 200, so the height follows the drawable's aspect: 100.
		assertEquals(100, view.getMeasuredHeight());
	}
}
