package com.peldador.kicauburungkutilangribut;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStatusBarColor exists only from API 21, and the colour is drawn only once
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}

		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.about_layout);

		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			setSupportActionBar(this.toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		// This is null when the toolbar was missing and the theme supplies no action bar, so all
		// the bar setup is skipped.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(this.getString(R.string.about_dialog_title, this.getString(R.string.app_name)));
		}

		TextView textView = (TextView) findViewById(R.id.app_version);
		if (textView != null) {
			// Html.fromHtml renders markup held in the string resource instead of showing the raw
			// tags.
			textView.setText(Html.fromHtml(this.getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
		}

		textView = (TextView) findViewById(R.id.app_developer);
		if (textView != null) {
			textView.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by, "<b>sampledev</b>")));
			textView.setVisibility(View.VISIBLE);
		}

		textView = (TextView) findViewById(R.id.build_version);
		if (textView != null) {
			textView.setText(this.getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		textView = (TextView) findViewById(R.id.copyright);
		if (textView != null) {
			textView.setText(this.getString(R.string.about_dialog_copyright, "2019"));
		}

		View notice = this.findViewById(R.id.analytics_notice);
		if (notice != null) {
			// The notice follows the analytics state only at creation time; a later opt-in or
			// opt-out is not reflected until the activity is recreated.
			notice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
		}

		View v = findViewById(R.id.about_separator);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.about_andromo);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		v = findViewById(R.id.andromo_logo);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		v = findViewById(R.id.andromo_banner);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.custom_text);
		if (textView != null) {
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// android.R.id.home is the up arrow; finish returns to the previous screen, and the
			// item is still passed to super.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
