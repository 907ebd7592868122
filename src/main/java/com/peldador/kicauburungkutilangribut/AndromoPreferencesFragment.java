package com.peldador.kicauburungkutilangribut;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * The body is empty, so calls to it here do nothing.
	 */
	@Override
	public final void a() {
	}
}
