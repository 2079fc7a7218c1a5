package com.dallerio.radio70;

final class Radio94524DialogUpdateTask implements Runnable {

    final Radio94524 radio;

    final AudioItem item;

    Radio94524DialogUpdateTask(Radio94524 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and description, with every other field blanked. Here
     * the task is cleared before the fields are set.
     */
    @Override
    public void run() {
        radio.removeDialog(3);

        radio.trackInfoItem = null;

        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

}
