/*
 * Loads the preference screen from XML and binds its "analytics" checkbox. The checkbox starts
 * from the current analytics state, and every toggle is forwarded as a Boolean to the
 * application-wide consent handler.
 */
package com.peldador.kicauburungkutilangribut;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * The analytics opt-in shows the state Analytics keeps, and a change goes to AndromoApplication.
	 */
	@Override
	public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		addPreferencesFromResource(R.xml.preferences);
		// The preferences resource must define a CheckBoxPreference under the key "analytics";
		// otherwise the cast or the next call fails.
		final CheckBoxPreference analytics = (CheckBoxPreference) findPreference("analytics");
		analytics.setChecked(Analytics.isEnabled());
		analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				AndromoApplication.updateAnalytics((Boolean) newValue);
				// Returning true lets the checkbox persist and show the new value; false would
				// reject the change.
				return true;
			}
		});
	}
}
