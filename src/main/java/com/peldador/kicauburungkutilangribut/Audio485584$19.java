package com.peldador.kicauburungkutilangribut;

import android.widget.Toast;

final class Audio485584$19 implements Runnable {
    final Audio485584 audio;

    Audio485584$19(Audio485584 audio485584) {
        this.audio = audio485584;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
