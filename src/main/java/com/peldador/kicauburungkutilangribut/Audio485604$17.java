package com.peldador.kicauburungkutilangribut;

/**
 * Fills the track info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio485604$17 implements TrackInfoCallback {
    final Audio485604 audio;
	final AudioItem item;

	Audio485604$17(final Audio485604 audio, final AudioItem s) {
        this.audio = audio;
		this.item = s;
	}

	@Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty; title and description always come
		// from the item.
		if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
		} else {
            this.audio.trackInfoArtist = ""; //$NON-NLS-1$
            this.audio.trackInfoAlbum = ""; //$NON-NLS-1$
            this.audio.trackInfoYear = ""; //$NON-NLS-1$
		}
        this.audio.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
		this.audio.refreshTrackInfoDialog();
        this.audio.showDialog(2);
	}

}
