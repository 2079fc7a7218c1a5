package com.dallerio.radio70;

import android.widget.Toast;

/**
 * Posted when the progress dialog (3) is shown with no item to look up.
 */
final class Radio94525UnableToGetInfoRunnable implements Runnable {

    final Radio94525 activity;

    Radio94525UnableToGetInfoRunnable(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // Dialog 3 is removed before the toast, and dialog 2 is not shown.
        activity.removeDialog(Radio94525.DIALOG_GET_TRACK_INFO);

        // Display message that track information could not be retrieved.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
