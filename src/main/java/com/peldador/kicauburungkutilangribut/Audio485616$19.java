package com.peldador.kicauburungkutilangribut;

import android.widget.Toast;

final class Audio485616$19
  implements Runnable
{
  final Audio485616 owner;

  Audio485616$19(Audio485616 paramAudio485616)
  {
    this.owner = paramAudio485616;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, and the failure is reported only as a toast.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
