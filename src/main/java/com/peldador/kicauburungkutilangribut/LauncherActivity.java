/*
 * Lists the screen titles and starts the activity at the same position when one is tapped. SCREENS
 * and TITLES are parallel arrays: the title at index i opens the class at index i, so both must
 * keep the same length and order.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: it lists the playlist screens by title and opens the one tapped.
 */
public class LauncherActivity extends AndromoActivity {
	static final Class<?>[] SCREENS = {Audio485584.class, Audio485599.class, Audio485604.class, Audio485612.class,
			Audio485616.class, Audio485666.class};
	static final int[] TITLES = {R.string.Audio485584_activity_title, R.string.Audio485599_activity_title,
			R.string.Audio485604_activity_title, R.string.Audio485612_activity_title, R.string.Audio485616_activity_title,
			R.string.Audio485666_activity_title};

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher);
		final String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			// Resolves each title in TITLES order, so list positions line up with SCREENS.
			titles[i] = getString(TITLES[i]);
		}
		final ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// position indexes SCREENS directly, which holds because the adapter got its
				// titles in TITLES order.
				startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
			}
		});
	}
}
