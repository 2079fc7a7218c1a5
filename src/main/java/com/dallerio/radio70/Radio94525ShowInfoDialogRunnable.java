package com.dallerio.radio70;

/**
 * Posted when the asset of an item cannot be opened: shows the track info dialog with the title
 * and description only.
 */
final class Radio94525ShowInfoDialogRunnable implements Runnable {

    final Radio94525 radio;

    final AudioItem item;

    Radio94525ShowInfoDialogRunnable(Radio94525 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(Radio94525.DIALOG_GET_TRACK_INFO);

        radio.pendingItem = null;

        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        radio.scrollPosition = 0;

        radio.showingTrackInfo = true;

        radio.showDialog(Radio94525.DIALOG_TRACK_INFO);
    }

}
