/*
 * Looks up this app's version label through the package manager.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {
	private VersionUtils() {
	}

	/**
	 * The versionName of this app's package, or null when the package manager does not know it.
	 */
	public static String getVersionName(final Context context) {
		try {
			// Flags of 0 ask for no extra package details; only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
