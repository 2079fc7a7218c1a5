package com.dallerio.radio70;

final class DialogUpdateTaskA implements Runnable {

    final Radio94524 radio;

    final AudioItem item;

    DialogUpdateTaskA(Radio94524 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and location, with every other field blanked. Here
     * access$5000 runs before the fields are set.
     */
    @Override
    public void run() {
        radio.removeDialog(3);

        Radio94524.access$4200(radio);

        Radio94524.access$5000(radio);

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoLocation = item.getLocation();

        Radio94524.access$4600(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

}
