package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94524ServiceConnection implements ServiceConnection {

    final Radio94524 activity;

    Radio94524ServiceConnection(Radio94524 activity) {
        this.activity = activity;
    }

    /**
     * The binder must be a ServiceBinder, so this works only for a service bound in the same
     * process.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        // Extract service instance from binder
        activity.audioService =
                (AudioService) ((ServiceBinder) binder).getTarget();

        activity.serviceBound = true;

        activity.refreshPlaybackUi();

        // Special case: playback of this playlist is paused
        if (activity.audioService != null
                && activity.isServicePlayingPlaylist()
                && activity.audioService.getPlayerState() == PlayerState.Paused) {

            activity.startProgressBlink();
        }

        // Synchronize playlist state between UI and service
        if (activity.playlist != null
                && activity.audioService != null) {

            // An empty service takes the activity's playlist. Otherwise the service's list wins,
            // and the activity adopts it when it is the same playlist; another station's list is
            // left alone.
            final Playlist serviceList = activity.audioService.getPlaylist();

            if (serviceList == null || serviceList.size() == 0) {

                // Service has no playlist → push current one
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio94524.getDefaultRepeatMode());

            } else {

                // Same playlist → adopt the service's instance and re-sync service
                if (activity.playlist.isSamePlaylist(serviceList)) {

                    // The adapter is switched to the same list, so the rows match the service.
                    activity.playlist = serviceList;

                    activity.audioService.refreshPlaylist();

                    activity.audioService.setRepeatMode(Radio94524.getDefaultRepeatMode());

                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }

            // The scroll restore runs only after the playlist is settled, so the saved position
            // applies to the final list.
            if (activity.initialLoad) {

                activity.updateListAdapter(activity.getListView());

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
