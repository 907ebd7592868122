/*
 * Shows the settings screen and declares its parent screens for up navigation.
 */
package com.peldador.kicauburungkutilangribut;

/**
 * Hosts the app's preferences.
 */
public class SettingsActivity extends AndromoActivity {
	@Override
	protected void setContentView() {
		setContentView(R.layout.settings);
		// After a recreation the fragment manager restores the fragment itself, so the fragment is
		// added only when absent, which avoids two copies.
		if (getSupportFragmentManager().findFragmentById(R.id.settings_content) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.settings_content, new AndromoPreferencesFragment()).commit();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}
}
