/*
 * Removes dialog 3 and shows a long toast saying that track information could not be fetched.
 */
package com.dallerio.radio70;

import android.widget.Toast;

final class Radio94523UnableToGetInfoTask implements Runnable {

    final Radio94523 activity;

    Radio94523UnableToGetInfoTask(Radio94523 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        activity.removeDialog(3);

        // Display message that track information could not be retrieved.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
