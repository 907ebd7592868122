package com.peldador.kicauburungkutilangribut;

import android.widget.Toast;

final class Audio485666$19
implements Runnable {
    final Audio485666 activity;

    Audio485666$19(Audio485666 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the track-info paths, and then a long toast is shown (1
        // is Toast.LENGTH_LONG).
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
