/*
 * Installs MultiDex before anything else runs. It keeps the resources and application context in
 * static fields for global access, initialises ads on create, and forwards analytics consent
 * changes.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Opt-out passes appContext, which stays null until onCreate has run.
	 */
	static void updateAnalytics(final boolean optIn) {
		if (optIn) {
			Analytics.optIn();
		} else {
			Analytics.optOut(appContext);
		}
	}

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes in secondary dex files load during
		// application startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = getResources();
		appContext = this.getApplicationContext();

		AdManager.init(this);
	}
}
