/*
 * Robolectric tests of the about, settings and launcher screens. They check what the about screen
 * shows, how a settings change reaches it, and where the launcher menu and up navigation lead.
 * Each test builds fresh activities with setup, which takes them through create, start and resume.
 * The analytics choice is reset after every test.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndromoScreensTest {
	@After
	public void optBackIn() {
		// The opt-out test leaves analytics off; opting back in after every test keeps the about
		// screen's notice visible for the tests that follow.
		Analytics.optIn();
	}

	private static String text(final AndromoAboutActivity about, final int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionDeveloperBuildAndCopyright() {
		final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals("About Kicau Burung Kutilang Ribut", about.getSupportActionBar().getTitle().toString());
		assertEquals("Version 5.1.2", text(about, R.id.app_version));
		assertEquals("Developed by sampledev", text(about, R.id.app_developer));
		assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
		assertEquals("Copyright © 2019", text(about, R.id.copyright));
		// Analytics is on at this point, so the notice shows.
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.andromo_banner).getVisibility());
	}

	@Test
	public void optingOutInSettingsHidesAboutsNotice() {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
		final RecyclerView list = fragment.getListView();
		// A measure spec of 0 is UNSPECIFIED. Laying the list out at 480 by 800 afterwards makes
		// the RecyclerView create its first rows, so child 0, the first preference, exists to be
		// clicked.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Clicking the first preference opts out of analytics, which the about screen built next
		// shows by hiding its notice.
		list.getChildAt(0).performClick();

		final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void launcherMenuOpensAboutAndSettings() {
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(launcher);
		// clickMenuItem returns true only when the activity handles the item. Each click should
		// queue one started activity, and these are read back in order.
		assertTrue(shadow.clickMenuItem(R.id.menu_about));
		assertEquals(AndromoAboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadow.clickMenuItem(R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upGoesToTheParentScreenAndAboutsUpCloses() {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
		final Intent up = shadowOf(settings).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP makes up return to the launcher instance already in the back stack instead of
		// stacking a second one.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Up on settings both starts the parent screen and finishes settings.
		assertTrue(settings.isFinishing());

		final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		// On the about screen the test checks only that up finishes the activity.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
