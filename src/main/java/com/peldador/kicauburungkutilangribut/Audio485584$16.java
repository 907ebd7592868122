package com.peldador.kicauburungkutilangribut;

final class Audio485584$16 implements TrackInfoLoader.DialogListener {
    final Audio485584 audio;
    final AudioItem item;

    Audio485584$16(Audio485584 audio485584, AudioItem audioItem) {
        this.audio = audio485584;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio485584.access$3300(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other code is dropped with
        // no feedback.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
