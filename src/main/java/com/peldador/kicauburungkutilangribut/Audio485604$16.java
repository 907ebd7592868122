package com.peldador.kicauburungkutilangribut;

/**
 * Passes the result of a metadata lookup for one item to audio.
 */
final class Audio485604$16 implements MetadataTask.DialogListener {
    final Audio485604 audio;
	final AudioItem item;

	Audio485604$16(final Audio485604 audio, final AudioItem s) {
        this.audio = audio;
		this.item = s;
	}

	@Override
    public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
        this.audio.showTrackInfoDialog(this.item, trackInfo);
	}

	@Override
    public final void onError(final String url, final int reason) {
		switch (reason) {
		// Only reasons -3 and -1 record the url; any other reason is ignored.
		case -3:
		case -1:
            this.audio.lastBadPageUrl = url;
			break;
		}
	}
}
