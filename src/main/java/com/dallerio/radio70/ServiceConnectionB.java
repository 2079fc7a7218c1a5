package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionB implements ServiceConnection {

    final Radio94525 activity;

    ServiceConnectionB(Radio94525 activity) {
        this.activity = activity;
    }

    /**
     * The binder must be a ServiceBinder, so this works only for a service bound in the same
     * process.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        // Retrieve the audio service instance from the binder.
        activity.audioService = (AudioService) ((ServiceBinder) binder).getTarget();

        // serviceConnected tracks the playback service, while serviceBound in this activity tracks
        // the cache service.
        activity.serviceConnected = true;

        Radio94525.access$3700();

        activity.updateNowPlaying();

        // Playback of this playlist is paused.
        if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
                activity.audioService.getState() == PlayerState.Paused) {
            Radio94525.access$6300(activity);
        }

        // Synchronize the playlist between activity and service.
        if (activity.playlist != null && activity.audioService != null) {

            // Get the playlist stored in the service.
            final Playlist playList = activity.audioService.getPlaylist();

            // If playlist in service is empty or not set, then load current playlist into service.
            if (playList == null || playList.size() == 0) {

                activity.audioService.setPlaylist(activity.playlist);

                activity.audioService.reloadPlaylist();

                activity.audioService.setListener(Radio94525.access$4400());

            } else {

                // The service holds a different playlist than the activity.
                if (activity.playlist.differsFrom(playList)) {

                    // From here the service's playlist wins, and the activity and its adapter
                    // adopt it.
                    activity.playlist = playList;

                    activity.audioService.reloadPlaylist();

                    activity.audioService.setListener(Radio94525.access$4400());

                    Radio94525.access$4400();

                    final PlaylistAdapter adapter = ((PlaylistAdapter) activity.getListAdapter());

                    if (adapter != null) {
                        adapter.setPlaylist(playList);
                    }

                }

            }

            Radio94525.access$4400();

            // The initial-load scroll restore runs only after the playlist is settled, so it
            // applies to the final list.
            if (activity.initialLoad) {

                Radio94525.access$6900(activity);

                Radio94525.access$7000(activity);
            }

        }

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared, and audioService keeps its last reference.
        activity.serviceConnected = false;
    }
}
