/*
 * Finds which colour of a fixed list lies nearest the theme's accent by squared RGB distance, then
 * looks up that colour's display name in a string array kept in the same order. getDefaultIndex
 * gives the index and getName turns it into text, giving an empty string for -1.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Names the theme's accent colour. The screens use the name in their "listening to %s" text when
 * there is no track to name.
 */
public final class ColorNames {
	/** The colours named by R.array.color_names, in the same order. */
	private static final int[] COLORS = {0xF44336, 0xE91E63, 0x9C27B0, 0x3F51B5, 0x2196F3, 0x009688, 0x4CAF50,
			0xFFEB3B, 0xFF9800, 0x795548, 0x9E9E9E, 0x000000, 0xFFFFFF};

	/**
	 * No instances; only the static methods are used.
	 */
	private ColorNames() {
	}

	/** The index of the named colour nearest to the theme's colorAccent; -1 when the theme has none. */
	public static int getDefaultIndex(Context context) {
		TypedValue value = new TypedValue();
		// An attribute that is missing, or that resolves to something other than a colour integer
		// such as a drawable, has no RGB to compare and yields -1.
		if (!context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
				|| value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT)
			return -1;
		int best = -1;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < COLORS.length; i++) {
			// For example, a listed colour that differs from the accent by 3 in red, 4 in green
			// and 0 in blue has distance 9 + 16 + 0 = 25. The smallest sum wins, and a tie keeps
			// the earlier index.
			long r = Color.red(COLORS[i]) - Color.red(value.data), g = Color.green(COLORS[i]) - Color.green(value.data),
					b = Color.blue(COLORS[i]) - Color.blue(value.data), distance = r * r + g * g + b * b;
			if (distance < bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** The colour's name, or "" for an index that names none. */
	public static String getName(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.color_names);
		return index >= 0 && index < names.length ? names[index] : "";
	}
}
