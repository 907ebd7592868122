package com.peldador.kicauburungkutilangribut;

final class Audio485666$16
implements MetadataTask.Listener {
    final Audio485666 activity;
    final AudioItem audioItem;

    Audio485666$16(Audio485666 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackInfo2) {
        Audio485666.access$3300(this.activity, this.audioItem, trackInfo2);
    }

    @Override
    public final void onFailure(String html, int code) {
        // html is kept only for codes -3 and -1; any other failure code is ignored.
        if (code != -3) {
            if (code != -1) {
                return;
            }
        }
        this.activity.lastBadHtml = html;
    }
}
