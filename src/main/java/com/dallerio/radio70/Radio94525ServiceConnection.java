package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94525ServiceConnection implements ServiceConnection {

    final Radio94525 activity;

    Radio94525ServiceConnection(Radio94525 activity) {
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

        // serviceBound tracks the playback service, while cacheServiceBound in this activity tracks
        // the cache service.
        activity.serviceBound = true;

        activity.updateNowPlaying();

        // Playback of this playlist is paused.
        if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
                activity.audioService.getPlayerState() == PlayerState.Paused) {
            activity.startProgressBlink();
        }

        // Synchronize the playlist between activity and service.
        if (activity.playlist != null && activity.audioService != null) {

            // Get the playlist stored in the service.
            final Playlist playList = activity.audioService.getPlaylist();

            // If playlist in service is empty or not set, then load current playlist into service.
            if (playList == null || playList.size() == 0) {

                activity.audioService.setPlaylist(activity.playlist);

                activity.audioService.refreshPlaylist();

                activity.audioService.setRepeatMode(Radio94525.getDefaultRepeatMode());

            } else {

                // The service holds this station's playlist; another station's list is left alone.
                if (activity.playlist.isSamePlaylist(playList)) {

                    // From here the service's playlist wins, and the activity and its adapter
                    // adopt it.
                    activity.playlist = playList;

                    activity.audioService.refreshPlaylist();

                    activity.audioService.setRepeatMode(Radio94525.getDefaultRepeatMode());

                    final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playList);
                    }

                }

            }

            // The initial-load scroll restore runs only after the playlist is settled, so it
            // applies to the final list.
            if (activity.initialLoad) {

                activity.refreshList(activity.getListView());

                activity.initialLoad = false;
            }

        }

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared, and audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
