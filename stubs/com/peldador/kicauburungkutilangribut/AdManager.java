package com.peldador.kicauburungkutilangribut;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager. Ads are an outside service that is not rebuilt here: it shows
 * no ad, and the ad container stays as the layout has it.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void init(final Context context) {
	}

	public static void loadAd(final Activity activity, final LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
