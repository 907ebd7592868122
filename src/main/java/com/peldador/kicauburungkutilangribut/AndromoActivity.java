/*
 * Gives the app's screens a shared lifecycle. onCreate lets the subclass inflate its layout
 * through setContentView(), then, unless the toolbar hook says no, installs the layout's
 * R.id.toolbar as the action bar and shows the Up arrow only when isParentReachable() allows it.
 * onPostCreate then reports that no swatch colours exist and fires onDelayedAdLoad, so both hooks
 * run after the layout is in place. The options menu adds About and Settings, and the Up item
 * finds its target through ParentChecker from the names getParentClassNamesArray() lists.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout through the setContentView() hook, installs
 * its toolbar, offers Up navigation to the parent screen and the common About and Settings menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Finds the parent screen of an AndromoActivity: the first class of its getParentClassNamesArray()
	 * that this app holds.
	 */
	public static class ParentChecker {
		/**
		 * Reachable exactly when getParentClass can load a class for this activity.
		 */
		public boolean isReachable(final Activity activity, final String style) {
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(final Activity activity) {
			// Only AndromoActivity subclasses name parents; any other activity, or one that
			// returns the base default of null, has no parent.
			final String[] names = activity instanceof AndromoActivity ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
			if (names != null) {
				for (final String name : names) {
					try {
						// Names are tried in order and the first one that loads wins, so earlier
						// names take priority over later ones.
						return Class.forName(name);
					} catch (final ClassNotFoundException e) {
						// not part of this app: try the next name
					}
				}
			}
			return null;
		}
	}

	protected abstract void setContentView();

	/**
	 * A subclass returns false to skip the whole toolbar and Up setup in onCreate.
	 */
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Only governs whether the Up arrow is shown; acting on Up still needs a class from
	 * getParentClassNamesArray().
	 */
	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	/**
	 * Called once the screen is created, so that a late ad can be placed.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called once the toolbar's colours are known; -1 stands for a colour that no swatch gave.
	 */
	protected void onToolbarSwatchReady(final int backgroundColor, final int controlColor) {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the toolbar lookup below, or findViewById finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			// Read back rather than taken from the toolbar, so an action bar the theme supplies
			// also gets the Up setting; null when there is none.
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No header image gives a palette here, so the screens keep their theme's toolbar colours.
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(final int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Adds the base's own items, About and Settings, to the screen's options menu. Every caller passes
	 * false for the last argument, whose meaning is not known.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean unknown) {
		inflater.inflate(R.menu.andromo_menu, menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.menu_about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (id == android.R.id.home) {
			// Up relaunches the parent with CLEAR_TOP and SINGLE_TOP, so an instance already in
			// the task comes forward instead of a new copy being stacked, and this screen then
			// finishes.
			final Class<?> parent = ParentChecker.getParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		// Unhandled items, and Up when no parent class loads, fall through to the platform.
		return super.onOptionsItemSelected(item);
	}
}
