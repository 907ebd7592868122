package com.peldador.kicauburungkutilangribut;

import android.widget.Toast;

final class Audio485599$19
    implements Runnable
{
    final Audio485599 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it does not stay on screen behind the failure toast.
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio485599$19(Audio485599 this$addy)
    {
        this$0 = this$addy;
    }
}
