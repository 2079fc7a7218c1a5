package com.dallerio.radio70;

final class ShowTrackInfoTaskAlt implements Runnable {
    final Radio94518 radio;
    final AudioItem item;

    ShowTrackInfoTaskAlt(Radio94518 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopBufferingAnimation();
        Radio94518.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoUrl = this.item.getUrl();
        this.radio.setTrackInfoText();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
