/*
 * Reads colours and resource ids from a context's theme. resolveColor underlies both colour
 * getters, and getThemedContext supplies a context with another theme applied to pass to them.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour that the context's theme gives the attribute, or 0 when the theme does not set it.
	 */
	public static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// References are followed here. A colour resource or state list leaves its id in
		// resourceId, and ContextCompat loads the colour from it; a literal colour in the theme
		// leaves resourceId at 0 and the colour in data.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/**
	 * The resource id that the context's theme gives the attribute, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// References are not followed here, so data holds the id the attribute points at, for
		// example a drawable's id, rather than the resource's value.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	public static Context getThemedContext(final Context context, final int themeRes) {
		// The wrapper applies themeRes on top of the context's theme without changing the context
		// itself.
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text colour: the colour of the controls drawn on it.
	 */
	public static int getPrimaryColor(final Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the fallback when the theme gives none.
	 */
	public static int getSecondaryColor(final Context themed, final int fallback) {
		final int color = resolveColor(themed, android.R.attr.textColorSecondary);
		// A theme colour that is itself 0, fully transparent, also takes the fallback.
		return color != 0 ? color : fallback;
	}
}
