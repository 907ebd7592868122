package com.peldador.kicauburungkutilangribut;

import android.widget.Toast;

final class Audio485612$19
    implements Runnable {
        final Audio485612 audio;

        Audio485612$19(Audio485612 audio) {
            this.audio = audio;
        }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }


}
