package com.peldador.kicauburungkutilangribut;

/**
 * Listener for track info tasks
 */
final class Audio485612$16 implements com.peldador.kicauburungkutilangribut.StreamInfoTask.TrackCallback {
	final Audio485612 audio;
    final AudioItem item;

    Audio485612$16(Audio485612 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

    /**
     * Only codes -3 and -1 keep the response body on the activity. Every other code is ignored.
     */
    @Override
    public final void onError(String html, int code) {
        switch(code) {
        case -3: /* FALL THROUGH */
        case -1:
                // Falls through to default, which just returns.
                audio.lastBadHtml = html;

        default:
            return;
        }
    }

    @Override
    public final void onTrackInfo(com.peldador.kicauburungkutilangribut.StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
    }
}
