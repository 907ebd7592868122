package com.peldador.kicauburungkutilangribut;

final class Audio485616$16
  implements StreamMetadataReader.TrackCallback
{
  final Audio485616 owner;
  final AudioItem item;

  Audio485616$16(Audio485616 paramAudio485616, AudioItem paramAudioItem)
  {
    this.owner = paramAudio485616;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int errorCode)
  {
    // Only -3 and -1 fall through to store paramString in lastBadHtml. Every other code returns
    // without effect.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    Audio485616.access$3300(this.owner, this.item, paramStreamMetadata);
  }
}
