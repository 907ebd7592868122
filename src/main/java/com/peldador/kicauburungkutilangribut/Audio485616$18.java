package com.peldador.kicauburungkutilangribut;

final class Audio485616$18
  implements Runnable
{
  final Audio485616 owner;
  final AudioItem item;

  Audio485616$18(Audio485616 paramAudio485616, AudioItem paramAudioItem)
  {
    this.owner = paramAudio485616;
    this.item = paramAudioItem;
  }

  /**
   * Shows track info from the item alone, with the metadata fields empty. Unlike the metadata
   * callback, access$5500 runs here before the fields are set.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio485616.access$5300(this.owner);
    Audio485616.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio485616.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
