package com.peldador.kicauburungkutilangribut;

import android.widget.Toast;

final class Audio485604$19 implements Runnable {
    final Audio485604 audio;

	Audio485604$19(final Audio485604 audio) {
        this.audio = audio;
	}

	@Override
    public final void run() {
        // Dismisses dialog 3 and tells the user the track info could not be fetched.
        this.audio.removeDialog(3);
		final Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
