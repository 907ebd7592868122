package com.peldador.kicauburungkutilangribut;

/**
 * Shows dialog 2 with only the item's title and description, the other fields left empty.
 */
final class Audio485604$18 implements Runnable {
    final Audio485604 audio;
	final AudioItem item;

	Audio485604$18(final Audio485604 audio, final AudioItem s) {
        this.audio = audio;
		this.item = s;
	}

	@Override
    public final void run() {
        this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Unlike Audio485604$17, this refreshes the dialog before the fields are set.
		this.audio.refreshTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = ""; //$NON-NLS-1$
        this.audio.trackInfoAlbum = ""; //$NON-NLS-1$
        this.audio.trackInfoYear = ""; //$NON-NLS-1$
        this.audio.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
	}
}
