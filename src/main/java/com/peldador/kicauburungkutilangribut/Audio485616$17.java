package com.peldador.kicauburungkutilangribut;

final class Audio485616$17
  implements MetadataCallback
{
  final Audio485616 owner;
  final AudioItem item;

  Audio485616$17(Audio485616 paramAudio485616, AudioItem paramAudioItem)
  {
    this.owner = paramAudio485616;
    this.item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. With null metadata, artist, album and year
   * become empty strings rather than null. The Shoutcast field is always cleared here.
   */
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.owner.removeDialog(3);
    Audio485616.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (paramTrackMetadata != null)
    {
      this.owner.trackInfoArtist = paramTrackMetadata.artist;
      this.owner.trackInfoAlbum = paramTrackMetadata.album;
      this.owner.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio485616.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio485616.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
