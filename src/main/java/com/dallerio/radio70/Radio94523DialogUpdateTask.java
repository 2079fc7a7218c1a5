/*
 * Replaces the track-info dialog with a simpler one built from the item alone. It removes dialog 3
 * and clears the pending lookup state, then fills the activity's trackInfo fields from the item's
 * title and description. Last, it resets the scroll offset and shows dialog 2.
 */
package com.dallerio.radio70;

final class Radio94523DialogUpdateTask implements Runnable {

    final Radio94523 radio;

    final AudioItem item;

    Radio94523DialogUpdateTask(Radio94523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and description, with every other field blanked.
     */
    @Override
    public void run() {
        radio.removeDialog(3);

        // With trackInfoTask null, a later cancel of dialog 3 finds no task and does nothing.
        radio.trackInfoItem = null;

        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        // Starting at 0 keeps the new dialog from reusing an old scroll offset.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

}
