package com.peldador.kicauburungkutilangribut;

final class Audio485584$18 implements Runnable {
    final Audio485584 audio;
    final AudioItem item;

    Audio485584$18(Audio485584 audio485584, AudioItem audioItem) {
        this.audio = audio485584;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // No lookup result here: only title and description come from the item, the rest are
        // cleared, and access$5500 runs before the fields are set.
        this.audio.removeDialog(3);
        Audio485584.access$5300(this.audio);
        Audio485584.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio485584.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
