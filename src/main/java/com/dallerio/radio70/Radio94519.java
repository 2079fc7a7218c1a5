/*
 * Shows one radio station's track list with play, pause, stop, previous and next controls, and
 * hands playback, caching, ringtone setting and playlist loading to services started or bound from
 * here. onCreate either builds the playlist straight from the station's resource arrays or, for an
 * expandable playlist, asks the playlist manager service to load a saved file and waits for its
 * broadcast. onStart binds the audio and cache services and registers four receivers, and onStop
 * undoes all of it. audioService and audioCacheService are therefore null at times, and nearly
 * every method checks them before use. Shuffle and repeat modes are written to the activity's
 * playlist, mirrored to the service and stored in shared preferences. Context menu items carry the
 * action in their group id and the list row in their item id.
 */
package com.dallerio.radio70;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the control buttons wired in onCreate send their clicks to
 * onClick, which dispatches on the view id, including the shuffle and repeat indicator boxes.
 */
public class Radio94519 extends SherlockListActivity implements
        View.OnClickListener {

    /**
     * Hands playlist to the bound service while carrying over the service's current position. If
     * the service holds a list with the same identity but different contents, the current index is
     * taken from the service, or is found again by item and then by URI. If the service holds a
     * list with a different identity, the service is left untouched. If the service holds no list
     * at all, the new one is simply set.
     */
    static void syncServicePlaylist(Radio94519 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist current = activity.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Equal contents need no index carried over; only the player state is copied
                // below.
                if (!current.contentEquals(activity.playlist)) {
                    // A different identity means the service is busy with another list, so the
                    // service is neither changed nor refreshed.
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while the item at that index is
                    // the one the service reports as current.
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(current.getItem(index),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem audioitem = activity.audioService.getCurrentItem();
                        if (audioitem != null) {
                            // Matching by item first and then by URI still finds a track whose
                            // item was rebuilt with the same URI, for example after the playlist
                            // was expanded again.
                            index = playlist.indexOf(audioitem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioitem.getUri());
                            }
                        } else {
                            // With no current item in the service there is nothing to look up, so
                            // the new playlist keeps its own index.
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves the new
                    // playlist's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied in both the equal-contents and same-identity cases, so the list shows the
                // same playing or paused state the service has.
                playlist.setPlayerState(activity.audioService.getPlayerState());
            }
            // The service is refreshed after every set so that it picks up the new list object.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refreshPlaylist();
        }
    }

    /**
     * Gives OFF, the same repeat mode that both playlist builders in this class pass.
     */
    static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Brings the cache entries of the playlist in line with storage and playback in the
     * background; the list is redrawn when an entry changed.
     */
    void startCacheSync() {
        // The previous task is asked to cancel before the field is replaced, so the old run does
        // not go on redrawing the list alongside the new one.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new Radio94519CacheSyncTask();
        // The task reaches this activity through station, which must be set before execute.
        cacheSyncTask.station = this;
        cacheSyncTask.execute();
    }

    /**
     * An item counts as cached only when the cache service is bound, the URI is non-empty and the
     * file path the service gives for that URI exists. While the service is unbound, every item
     * reads as not cached, so the context menu then offers the two cache entries.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks SetRingtoneService to set the item at the given playlist index as a ringtone, notification
     * or alarm sound. type takes the RingtoneManager types that getRingtoneTypeName accepts; any
     * other value throws there when an error toast needs the name. Every failure ends in a long
     * toast, and nothing is started.
     */
    private void setRingtone(int position, int type) {
        // Read once, so the toast on the else branch reports the same state that was tested.
        String storageState = Environment.getExternalStorageState();
        AudioItem audioitem = null;
        // Shared storage must be available before a sound can be set.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // With no playlist, the else branch shows error_no_playlist and nothing else happens.
            if (playlist != null) {
                // An out-of-range position leaves audioitem null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position))
                    audioitem = playlist.getItem(position);
                if (audioitem == null)
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                else if (audioitem.getType().isLiveStream()) {
                    // A live stream has no file to store, so it is refused, and the type name is
                    // built into the message.
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The intent carries the item itself, the playlist id as its folder and
                        // the requested type; the outcome comes back through the ringtone receiver
                        // registered in onStart.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM",
                                audioitem);
                        intent.putExtra(
                                "com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getId());
                        intent.putExtra(
                                "com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                        // The return skips the no-telephony toast that follows.
                        return;
                    }
                    // Reached only for TYPE_RINGTONE on a device that has a TelephonyManager
                    // reporting PHONE_TYPE_NONE.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            // Also reached for shared-storage states such as read-only or unmounted, since only
            // MEDIA_MOUNTED passes the check above.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Asks the playlist manager service to expand a playlist built without tracks, using the
     * station's four track arrays, and to save the result as Radio94519_playlist.json. The
     * playlist object goes to the manager through its static setPlaylist, not through the intent.
     * A spinner then replaces the refresh action until hideProgress runs.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.dallerio.radio70.Radio94519.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio94519_PlaylistManager.class);
        // The current playlist mode is reused so that an expansion keeps shuffle as it was, while
        // the repeat mode is set to OFF.
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setId("Radio94519/radio_playlist_464011_378700_94519")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();
        // If no playlist could be built, nothing is sent and the list is redrawn with whatever
        // playlist the activity still holds.
        if (newPlaylist != null) {
            Radio94519_PlaylistManager.setPlaylist(newPlaylist);
            intent.putExtra(
                    "com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio94519_track_files);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94519_track_titles);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94519_track_descriptions);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio94519_track_types);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME",
                    "Radio94519_playlist.json");

            // Makes the manager write the file right after expanding, so the load with a one-day
            // limit in onRestart can find it.
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the options menu is not built yet, this only sets progressOnActionReady, and
            // onCreateOptionsMenu shows the spinner later.
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Takes the mode from the activity's playlist first, then from the bound service, and falls
     * back to SEQUENTIAL when neither exists. onClick's shuffle toggle and both playlist builders
     * rely on this order.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistmode = null;
        if (playlistmode == null) {
            if (this.playlist != null) {
                playlistmode = playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                playlistmode = this.audioService.getPlaylistMode();
            } else {
                playlistmode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistmode;
    }

    /**
     * Builds the share text for an item. The title is followed by the non-empty parts of artist,
     * album and year in parentheses: title "T", album "A", year "Y" gives "T (A, Y)". When all
     * three are empty there are no parentheses. Link items get their URI appended after a space,
     * and without a title the URI alone is used. A non-empty label is wrapped in
     * R.string.listening_to; a null item, or one with no title and no URI, gives "".
     */
    private String getTrackLabel(AudioItem audioitem) {
        String message = "";
        if (audioitem != null) {
            message = audioitem.getTitle();
            if (message != null && message.length() > 0) {
                String artist = audioitem.getArtist();
                String album = audioitem.getAlbum();
                String year = audioitem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    // Artist, album and year are joined with ", " in that order, skipping the
                    // empty ones; for example, artist "R" and year "Y" with no album give "T (R,
                    // Y)".
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                           message = message + ", " + year;
                        }
                    } else if (hasYear) {
                       message = message + year;
                    }
                    message = message + ")";
                }
                if (audioitem.hasLink()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + audioitem.getUri();
                }
            } else {
                // A title that is null or empty is treated the same way: the URI stands in for the
                // whole label, and no metadata or link suffix is added.
                String uri = audioitem.getUri();
                if (uri != null && uri.length() > 0) {
                    message = audioitem.getUri();
                } else {
                    message = "";
                }
            }
        }
        // Wrapping happens only here, so an empty label stays "" and callers can test its length
        // to choose their own fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is what a device without a cellular radio reports, such as a Wi-Fi-only
        // tablet; that case hides the ringtone entry and refuses TYPE_RINGTONE.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers expandPlaylist in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dallerio.radio70.Radio94519.PlaylistManager.action.LOAD", null,
                this, Radio94519_PlaylistManager.class);
        intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94519_playlist.json");
        intent.putExtra(
                "com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer arrives as a broadcast to the playlist manager receiver that onStart
        // registers.
        startService(intent);
    }

    /**
     * Accepts the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The time view is looked up lazily and cached. While the layout has no such view, the lookup
     * is repeated on each call and the text is dropped.
     */
    void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is stored even when no title view exists, so onSaveInstanceState can carry the
     * text across a rotation and onCreate can put it back.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Sets a PlaylistAdapter on the first call and afterwards swaps the playlist into the existing
     * adapter. It then restores the scroll position that savePreferences stored. On the first load
     * of a fresh activity, it also starts track 0 if the service is idle, or if the service is
     * active with another playlist. Playback of this same playlist is left running.
     */
    final void updateListView(ListView listview) {
        if (listview == null) {
            return;
        }
        // Both branches end with the adapter showing the current playlist field, which may be
        // null.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this,
                    playlist, R.layout.audio_list_row_radio94519));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            int listTop = sharedpreferences.getInt("listTop", 0);
            // Without stored values this scrolls to row 0 at offset 0; the position is applied to
            // the activity's own list view.
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        // The autostart needs both the playlist and the service; if the service is not bound yet,
        // initialLoad stays true and a later call can still start track 0.
        if (initialLoad && playlist != null && audioService != null) {
            boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isIdle()
                    || (audioService.isActive() && !playlistIsActive))
                playTrack(0);
            // Cleared after the check whether or not it started playback, so later refreshes do
            // not restart tracks.
            initialLoad = false;
        }
    }

    /**
     * False until the player connection reports in and again after onStop unbinds; onStart and
     * playTrack bind only while it is false.
     */
    boolean serviceConnected;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Remembers a spinner request made before the refresh item existed; onCreateOptionsMenu acts
     * on it, and it is kept in the saved bundle across rotation.
     */
    private boolean progressOnActionReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set for expandable playlists
     * and saved across rotation.
     */
    private boolean needRefreshAction;
    private Radio94519CacheSyncTask cacheSyncTask;
    /**
     * Carries the list's scroll state from onRestoreInstanceState to onResume, where it is applied
     * once and cleared.
     */
    private Parcelable savedListState;
    /**
     * Null while the menu is not built or has no refresh item; showProgress and hideProgress put
     * the spinner on it or take it off.
     */
    private MenuItem refreshMenuItem;

    private Toast toast = null;
    /**
     * Created on the thread that builds the activity, so the runnables posted from onPrepareDialog
     * run there after the current call returns.
     */
    private final Handler uiHandler = new Handler();

    private static boolean useDefaultSettings = true;
    /**
     * Static and shared by every instance of this screen; onCreate asks it for the action bar
     * label.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * True only when onCreate ran without a saved bundle; updateListView uses it once to decide on
     * autostart.
     */
    boolean initialLoad;
    /**
     * Null until the player connection supplies the service and again after onDestroy; check it
     * before each use.
     */
    AudioService audioService;

    /**
     * Null while the cache service is unbound; the context menu actions then fall back to intents
     * sent with startService where one exists.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    SeekBar seekBar;
    AudioCacheStore cacheStore;
    Playlist playlist;
    /**
     * Drives the blink runnable created in the constructor; onDestroy stops it.
     */
    PeriodicTimer blinkTimer;

    /**
     * Posted one second ahead on the time view by updateNowPlaying while the service plays.
     */
    Runnable positionUpdater;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation;
    private View trackInfoView;
    /**
     * The track info fields below are saved in onSaveInstanceState and read back in onCreate, so
     * the info dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The item whose info is being fetched; when it is non-null in the saved bundle, onCreate
     * knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    boolean blinkVisible;
    /**
     * The running info fetch; onDestroy cancels it and clears the field.
     */
    CancellableTask trackInfoTask;
    String trackInfoDescription;
    /**
     * Added to list positions to turn them into playlist indices in the click and context menu
     * handlers.
     */
    private int listOffset;
    /**
     * True when the station's track arrays call for an expanded playlist; then onStop saves it and
     * onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches fixed in the constructor; each gates both a context menu entry and its
     * handler, except showShareAction, which gates the share action of the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Last now-playing text given to setTrackTitle; saved across rotation.
     */
    String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    private TextView trackTitleView;
    TextView timeCurrentView;
    int themeId;
    /**
     * Each receiver field is null while unregistered: onStart registers only the null ones and
     * onStop unregisters and clears them, so a receiver is not registered twice.
     */
    private Radio94519AudioServiceReceiver audioServiceReceiver;
    private Radio94519SetRingtoneReceiver setRingtoneReceiver;
    private Radio94519PlaylistManagerReceiver playlistManagerReceiver;
    private Radio94519AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The two connections are made once in the constructor and reused for every bind and unbind,
     * which must use the same object.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Service connections and timer runnables are created here so they exist before onCreate and
     * onStart use them. themeId -1 means not yet resolved; onCreate fetches it once. sourceType
     * is replaced from the preferences in onStart.
     */
    public Radio94519() {
        super();
        // STREAM holds only until onStart reads the default play mode from the preferences.
        sourceType = AudioSourceType.STREAM;
        toast = null;
        themeId = -1;

        serviceConnected = false;
        displayRotation = -1;
        bindRequested = false;
        blinkVisible = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        playerConnection = new Radio94519PlayerServiceConnection(this);
        cacheConnection = new Radio94519CacheServiceConnection(this);
        blinkTimer = new PeriodicTimer(new Radio94519BlinkRunnable(this));
        positionUpdater = new Radio94519ProgressRunnable(this);
    }

    /**
     * Replaced in each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private AudioSourceType sourceType;

    /**
     * Set when bindService is called for the player and cleared when onStop unbinds; it both
     * prevents a second bind and gates the unbind.
     */
    private boolean bindRequested;

    /**
     * Starts playback of the given index in the bound service. Requires a list adapter, so it must
     * run after updateListView has set one. Without a bound service only the playlist's current index
     * changes.
     */
    void playTrack(int position) {
        // The index is set before the item is read, so the playlist and the service agree on which
        // track is current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the list adapter, with the same position that is sent to the
        // service.
        AudioItem audioitem = (AudioItem) getListAdapter().getItem(position);
        if (audioitem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // The chosen track starts from its beginning rather than from any saved position.
                audioService.setResumeSavedPosition(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.dallerio.radio70.extra.TRACK_INDEX", position);
                // Started as well as bound, so playback goes on after onStop unbinds this screen.
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying write the new title on its
                // next run.
                trackTitleView = null;
                // When not connected yet, the same play intent is used to bind; otherwise the
                // now-playing controls are refreshed at once.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(intent, playerConnection,
                            BIND_AUTO_CREATE);
                } else {
                  updateNowPlaying();
                }
            }
        }
    }

    /**
     * Saves the list scroll position and the playlist's player state and current track in this
     * activity's private preferences. updateListView reads listIndex and
     * listTop back.
     */
    private void savePreferences() {
        // listTop is the pixel offset of the first visible row, negative when that row is scrolled
        // partly out of view; row 4 with 20 px hidden gives listIndex 4 and listTop -20.
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop;
        if (view == null) {
            listTop = 0;
        } else {
            listTop = view.getTop();
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState()
                              .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

      /**
       * Applies the mode to the activity's playlist and to whatever playlist the service holds,
       * then stores its name under PLAYLIST_MODE in the shared com.dallerio.radio70.AudioActivity
       * preferences. The options menu passes a null message, so it shows no toast; the indicator
       * toggle passes one.
       */
      private void setPlaylistMode(PlaylistMode playlistmode,
              String message) {
          if (playlist != null) {
              playlist.setPlaylistMode(playlistmode);
          }
          Playlist serviceList = null;
          if (audioService != null) {
              serviceList = audioService.getPlaylist();
          }
          if (serviceList != null) {
              serviceList.setPlaylistMode(playlistmode);
          }
          SharedPreferences sharedpreferences = getSharedPreferences(
                  "com.dallerio.radio70.AudioActivity", MODE_PRIVATE);
          if (sharedpreferences != null) {
              SharedPreferences.Editor editor = sharedpreferences.edit();
              if (editor != null) {
                  editor.putString("PLAYLIST_MODE", playlistmode.name());
                  editor.commit();
              }
          }
          if (message != null && message.length() > 0) {
              showToast(message);
          }
      }

    /**
     * True when the service is bound and its playlist has the same identity as this activity's; it
     * says nothing about whether audio is playing right now.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

      /**
       * Unlike setPlaylistMode, this gives the mode to the service itself rather than to the
       * service's playlist. It stores the name under REPEAT_MODE in the same preferences file.
       */
      private void setRepeatMode(RepeatMode repeatmode,
              String message) {
          if (audioService != null) {
              audioService.setRepeatMode(repeatmode);
          }
          if (playlist != null) {
              playlist.setRepeatMode(repeatmode);
          }
          SharedPreferences sharedpreferences = getSharedPreferences(
                  "com.dallerio.radio70.AudioActivity", MODE_PRIVATE);
          if (sharedpreferences != null) {
              SharedPreferences.Editor editor = sharedpreferences.edit();
              if (editor != null) {
                  editor.putString("REPEAT_MODE", repeatmode.name());
                  editor.commit();
              }
          }
          if (message != null && message.length() > 0) {
              showToast(message);
          }
      }


    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message)     {
          if (message != null && message.length() > 0) {
              if (toast == null) {
                  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
              }
              if (toast != null) {
                  toast.setText(message);
                  toast.show();
              }
          }
      }

    /**
     * Puts the indeterminate spinner in place of the refresh action. If that item does not exist
     * yet, the request is deferred through progressOnActionReady.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressOnActionReady = false;
        } else {
            progressOnActionReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a menu built later shows no spinner.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressOnActionReady = false;
    }

      /**
       * The pause button shows only while playing is true and the service plays this playlist; the
       * play button shows in every other case.
       */
      void updatePlayButtons(boolean playing) {
          boolean playingThisPlaylist = false;
          if (playing && isPlayingThisPlaylist()) {
              playingThisPlaylist = true;
          }
          // The buttons are looked up lazily, so this works before or after onCreate has cached
          // them.
          if (playButton == null) {
              playButton = (ImageButton) findViewById(R.id.play);
          }
          if (playButton != null) {
              if (playingThisPlaylist) {
                  playButton.setVisibility(View.GONE);
              } else {
                  playButton.setVisibility(View.VISIBLE);
              }
          }
          if (pauseButton == null) {
              pauseButton = (ImageButton) findViewById(R.id.pause);
          }
          if (pauseButton != null) {
              if (playingThisPlaylist) {
                  pauseButton.setVisibility(View.VISIBLE);
              } else {
                  pauseButton.setVisibility(View.GONE);
              }
          }
      }

      /**
       * Hands the current playlist to the manager through its static setter and asks it to write
       * Radio94519_playlist.json; onStop calls this for expandable playlists.
       */
      final void savePlaylist() {
          Intent intent = new Intent(
                  "com.dallerio.radio70.Radio94519.PlaylistManager.action.SAVE", null,
                  this, Radio94519_PlaylistManager.class);
          intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME",
                  "Radio94519_playlist.json");
          Radio94519_PlaylistManager.setPlaylist(playlist);
          startService(intent);
      }


      /**
       * Updates the title, the time and the play and pause buttons only while the service plays
       * this playlist; otherwise the controls are left as they are.
       */
      final void updateNowPlaying() {
          if (audioService != null && isPlayingThisPlaylist()) {
              if (audioService.hasCurrentTrack()) {
                  // The title is written only after playTrack or onStop has cleared the cached
                  // view, so the repeated calls while a track plays do not rewrite it.
                  if (trackTitleView == null) {
                      setTrackTitle(audioService.getNowPlayingText());
                  }
                  int position = audioService.getPosition();
                  // A position of -1 means none is known, and the time shows as 0:00.
                  if (position != -1) {
                      setCurrentTime(TimeFormat.format(position));
                  } else {
                      setCurrentTime("0:00");
                  }
                  // The update is scheduled only while the service plays and a time view exists,
                  // so nothing is queued while paused.
                  if (audioService.isPlaying() && timeCurrentView != null) {
                      timeCurrentView.postDelayed(positionUpdater, 1000L);
                  }
              } else {
                  setCurrentTime("0:00");
              }
              updatePlayButtons(audioService.isPlaying());
          }
      }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityLifecycle is told before the superclass handles the key and finishes the
        // activity.
        ActivityLifecycle.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play resumes from the playlist's current index, or index 0 without a playlist, with
            // player type 3, the same type onStart binds with.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.dallerio.radio70.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra(
                            "com.dallerio.radio70.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                }
                return;
            }
            // Pause and stop are sent only while the service is bound; otherwise the click does
            // nothing.
            if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                return;
            }
            if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                return;
            }
            // When the service plays this playlist, it moves to the previous track; otherwise only
            // the activity's playlist index moves, and the list is redrawn to show the new
            // selection.
            if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
                    if (baseadapter != null) {
                        baseadapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }
            // Works like previous, but MANUAL tells the playlist that the user asked for the move.
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
                    if (baseadapter != null) {
                        baseadapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }
            // Any mode other than SEQUENTIAL counts as shuffle and is turned off on click.
            if (viewId == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode from the
            // playlist, or OFF when there is none.
            if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                return;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the list row, which listOffset turns into a
     * playlist index. Unknown groups go to the superclass. Known groups report the item handled
     * even when a switch that is off, or a service that is not bound, makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(
            android.view.MenuItem menuitem) {
        boolean handled;
        int position = menuitem.getItemId();
        // Items whose id is -1 are not row actions, so the superclass handles them.
        if (position != -1) {
            position += listOffset;
            switch (menuitem.getGroupId()) {
            case 1:
                if (ringtoneEnabled)
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (notificationSoundEnabled)
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (alarmSoundEnabled)
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            case 4:
                // An item with no title and no URI gives an empty label; the app name then fills
                // the listening_to text, so the shared message still names something.
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(position);
                        if (audioitem != null) {
                            String shareText = getTrackLabel(audioitem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        ActionBarHelper.getAppName(this,
                                                themeId));
                            shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        shareIntent = null;
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // The item is kept for onPrepareDialog, which starts the fetch when progress dialog 3
            // opens.
            case 6:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null) {
                        audioitem.getType().isLiveStream();
                        pendingTrackInfoItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // Cache group: with the cache service bound it is called directly; otherwise a
            // DOWNLOAD intent carries the URI. Groups 11 and 12 differ in the last download
            // argument, true here and false in 12, and in the AUTOPLAY extra of the fallback
            // intent, which follows the same value.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null
                            && audioitem.isCacheable()
                            && !audioitem.getType().isLiveStream())
                        if (audioCacheService != null)
                            audioCacheService.download(
                                    audioitem.getUri(), false, true);
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.dallerio.radio70.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.dallerio.radio70.extra.FROM_URI",
                                    audioitem.getUri());
                            downloadIntent.putExtra(
                                    "com.dallerio.radio70.extra.AUTOPLAY",
                                    true);
                            startService(downloadIntent);
                        }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null
                            && audioitem.isCacheable()
                            && !audioitem.getType().isLiveStream())
                        if (audioCacheService != null)
                            audioCacheService.download(
                                    audioitem.getUri(), false, false);
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.dallerio.radio70.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.dallerio.radio70.extra.FROM_URI",
                                    audioitem.getUri());
                            downloadIntent.putExtra(
                                    "com.dallerio.radio70.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback, so an unbound
            // service means nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null)
                        audioCacheService.cancelDownload(audioitem.getUri());
                }
                break;

            // Both play entries restart the row from its beginning through playTrack, even when it
            // is the paused current track.
            case 14:
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

            // Pause and stop act only when the row is the current index of the playlist the
            // service plays; a stale menu for another row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.refreshPlaylist();
                    audioService.setResumeSavedPosition(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.refreshPlaylist();
                    audioService.setResumeSavedPosition(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // Resets the stored progress of the item to 0, rewinding the player first when it is
            // the current track. With no cache service and another row, nothing changes and the
            // list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.refreshPlaylist();
                        audioService.setResumeSavedPosition(false);
                        audioService.rewind();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position),
                                    0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position),
                                0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }
                    if (listChanged) {
                        BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
                        if (baseadapter != null)
                            baseadapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or else through a DELETE intent
            // with the URI.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null)
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioitem
                                    .getUri());
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.dallerio.radio70.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.dallerio.radio70.extra.FROM_URI",
                                    audioitem.getUri());
                            startService(deleteIntent);
                        }
                }
                break;

            // Groups not handled here, including any that belong to the superclass, go to the
            // superclass.
            default:
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Order matters here. The controls are inflated before the buttons are looked up, and the
     * saved state is read before the playlist decision. initialLoad is set before
     * updateListView can run.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The list layout must be set before the stub and buttons can be found in it.
        setContentView(R.layout.audio_list);
        // controls
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();

            // update title text color
            if (view == null) {
                // If inflation gives no view, the stub is hidden so it takes no space.
                viewstub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) view.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // parseColor throws IllegalArgumentException on a malformed string; the
                        // catch keeps the layout's own color in that case.
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // The buttons are cached here and later reused by updatePlayButtons; each one that exists
        // sends its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The theme is resolved only once per instance; a second onCreate keeps the value it has.
        if (themeId == -1)
            themeId = ActionBarHelper.getThemeId(this);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ActionBarHelper.setupActionBar(actionbar, false, activityHelper.getActionBarLabel(this, "list"));
            ActionBarHelper.applyTheme(this, actionbar, themeId);
        }
        boolean gettingTrackInfo = false;
        ListView listview = getListView();
        // Long-pressing a row builds its menu in onCreateContextMenu.
        registerForContextMenu(listview);
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            else
                gettingTrackInfo = false;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The now-playing text is shown right away without waiting for the service to be bound
            // again.
            if (statusText != null)
                setTrackTitle(statusText);
            progressOnActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        initialLoad = bundle == null;
        // While the manager is already loading or expanding this station's playlist, no second
        // request is sent here.
        if (!Radio94519_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94519_track_types, R.array.Radio94519_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                long maxAgeTime = 0L;
                // One day. While track info is showing or pending, 0 is passed instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // one day
                    maxAgeTime = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeTime);
            } else {
                // A playlist that is not expandable is built straight from the four track arrays
                // and shown at once.
                playlist = new PlaylistBuilder(this)
                        .setId("Radio94519/radio_playlist_464011_378700_94519")
                        .setTracks(this, R.array.Radio94519_track_files, R.array.Radio94519_track_titles,
                                R.array.Radio94519_track_descriptions, R.array.Radio94519_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                updateListView(listview);
            }
        } else {
            // After rotation the saved flags are kept; only a fresh start works them out again
            // here.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94519_track_types, R.array.Radio94519_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the spinner is shown again, or deferred until the
            // menu exists.
            if (Radio94519_PlaylistManager.isExpanding(this))
                showProgress();
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycle.onActivityCreated(this);
        ActivityInitializer.initialize(this);
        // The rotation is read once per creation and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The entries offered depend on the player's state and on the item's cache state. Each entry's
     * id is the adapter row without listOffset, and onContextItemSelected adds it back. For
     * example, with listOffset 0, long-pressing row 2 while it is the paused current track adds
     * entries 15 and 17 with id 2.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu contextmenu, View view,
            ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
        // The row plus listOffset is used only to look up the item; the entries themselves keep
        // the raw row.
        int index = adaptercontextmenuinfo.position + listOffset;
        if (playlist != null) {
            // For a row outside the playlist, nothing is added beyond what the superclass put in
            // the menu.
            if (playlist.isValidIndex(index)) {
                AudioItem audioitem = playlist.getItem(index);
                if (audioitem != null) {
                    contextmenu.setHeaderTitle(audioitem.getTitle());
                    contextmenu.add(6, adaptercontextmenuinfo.position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // A missing item still gets a header and the ringtone, notification, alarm and
                    // share entries, though their handlers then show an error toast.
                    contextmenu
                            .setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is hidden without telephony, matching the refusal in
                // setRingtone.
                if (ringtoneEnabled && hasTelephony())
                    contextmenu
                            .add(1, adaptercontextmenuinfo.position, 0,
                                    R.string.audio_context_menu_ringtone);

                if (notificationSoundEnabled)
                    contextmenu
                            .add(2, adaptercontextmenuinfo.position, 0,
                                    R.string.audio_context_menu_notification_sound);

                if (alarmSoundEnabled)
                    contextmenu
                            .add(3, adaptercontextmenuinfo.position, 0,
                                    R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    contextmenu.add(4, adaptercontextmenuinfo.position, 0,
                            R.string.audio_context_menu_share);

                // Play, pause and stop as the player's state allows, then the cache entries.
                if (audioitem != null) {
                    int position = adaptercontextmenuinfo.position;
                    boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                    // A playing current track offers pause and stop, a paused one offers play and
                    // stop, and any other row offers play now.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextmenu.add(16, position, 0, R.string.audio_context_menu_pause_live_play);
                        contextmenu.add(17, position, 0, R.string.audio_context_menu_stop_live_play);
                    } else if (isCurrentTrack && audioService.getPlayerState() == PlayerState.Paused) {
                        contextmenu.add(15, position, 0, R.string.audio_context_menu_play_next_song);
                        contextmenu.add(17, position, 0, R.string.audio_context_menu_stop_live_play);
                    } else {
                        contextmenu.add(14, position, 0, R.string.audio_context_menu_play_now);
                    }
                    // Cache entries appear only for items that are cacheable and not live streams,
                    // the same test the cache handlers repeat.
                    if (audioitem.isCacheable() && !audioitem.getType().isLiveStream()) {
                        String uri = audioitem.getUri();
                        // An active download offers cancel; a cached file offers restart and
                        // delete; an item not cached offers the two cache actions.
                        if (audioCacheService != null
                                && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING) {
                            contextmenu.add(13, position, 0, R.string.audio_context_menu_remove_from_cache);
                        } else if (isCached(uri)) {
                            contextmenu.add(18, position, 0, R.string.audio_context_menu_restart_download);
                            contextmenu.add(19, position, 0, R.string.audio_context_menu_delete_cached_data);
                        } else {
                            contextmenu.add(11, position, 0, R.string.audio_context_menu_cache);
                            contextmenu.add(12, position, 0, R.string.audio_context_menu_cache_for_offline);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 shows track info, and its inflated view is kept
     * in trackInfoView for onPrepareDialog to fill. Dialog 3 is the progress dialog shown while
     * the info loads, and cancelling it goes to Radio94519LoadCancelListener. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            return DialogFactory.create(this);

        case 2:
            // The view is inflated without a parent because the AlertDialog becomes its container.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Radio94519DialogClickListener(this))
                    .setOnCancelListener(new Radio94519DialogCancelListener(this))
                    .create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog
                    .setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new Radio94519LoadCancelListener(this));
            return progressdialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Two menus are inflated into one. The share action is removed unless showShareAction, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu,
                menu);
        if (showShareAction) {
            MenuItem menuitem = menu
                    .findItem(R.id.share);
            if (menuitem != null) {
                ShareActionProvider shareactionprovider = (ShareActionProvider) menuitem
                        .getActionProvider();
                if (shareactionprovider != null) {
                    // Share choices are ranked from their own history file.
                    shareactionprovider
                            .setShareHistoryFileName("share_history.xml");
                    // The share intent is built once, when the menu is created, from what is
                    // playing at that moment.
                    shareactionprovider
                            .setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The default menu is added after the share decision, so removing share cannot touch its
        // items.
        menuinflater.inflate(
                R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            // The refresh item is kept so showProgress can put the spinner on it, and a deferred
            // request is carried out now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnActionReady)
                showProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When the service has a current track, its now-playing text is used, skipping empty text and
     * the no_track placeholder, and a link item's URI is appended. Otherwise the label of the
     * playlist's current item is used. Example: now-playing "Song" on a link item with URI u gives
     * the listening_to text for "Song", then a space and u.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem audioitem = audioService.getCurrentItem();
            if (audioitem != null && audioitem.hasLink()) {
                if (shareText.length() > 0)
                    shareText = shareText + " ";
                shareText = shareText + audioitem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = getTrackLabel(playlist.getCurrentItem());
        }
        // An empty result becomes the listening_to text with the app name, so the intent always
        // has some text.
        String text = shareText.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId)) : shareText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    @Override
    protected void onDestroy() {
        // The track info fetch is cancelled and the pending item dropped, the blink timer is
        // stopped, and the album art drawables are released.
        ActivityLifecycle.onActivityDestroyed(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id) {
        // Adding listOffset to the row gives the playlist index; a negative result starts nothing.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listview, view, position, id);
    }

    /**
     * Items not marked handled go to ActionBarHelper.handleMenuItem and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        switch (menuitem.getItemId()) {
        default:
            break;

        // Stop is reported handled even when no service is bound.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;

        // The scroll position is saved first, so updateListView can restore it once the expanded
        // playlist is shown.
        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        // The shuffle items leave handled false, so they also reach ActionBarHelper.handleMenuItem
        // and possibly the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;

        // The repeat items count as handled only with a playlist; without one they fall through to
        // the helper unchanged.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // This item always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        if (!handled && !ActionBarHelper.handleMenuItem(this, menuitem)) {
            return super.onOptionsItemSelected(menuitem);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        ActivityLifecycle.onActivityPaused(this);
        super.onPause();
        // Saved on every pause, so the list position is current whenever the screen is left or
        // rotated.
        savePreferences();
        retainingConfiguration = false;
    }

    /**
     * For dialog 2, each optional field shows its heading, divider line and text together, or
     * hides all three. For dialog 3, starts the asynchronous
     * track info load for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are filled from the trackInfo* strings; the dialog is left as it was
            // unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder rather than hiding the row, unlike
                        // the other fields.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so that it runs after the pending layout pass, when the
                            // description has its height and the scroll view can be moved.
                            scrollview.post(new Radio94519ScrollToPositionRunnable(this, scrollview));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are looked up remotely by URI, asset items are read through a file
            // descriptor from the app's assets, and any other item is read locally by URI.
            AudioItem audioitem = pendingTrackInfoItem;
            if (audioitem != null) {
                if (audioitem.getType().isLiveStream()) {
                    pendingTrackInfoItem = audioitem;
                    Radio94519MetadataLoadListener metadataloadlistener = new Radio94519MetadataLoadListener(
                            this, audioitem);
                    RemoteTrackInfoTask remotetrackinfotask = new RemoteTrackInfoTask(
                            metadataloadlistener);
                    trackInfoTask = remotetrackinfotask;
                    remotetrackinfotask.execute(new String[] { audioitem.getUri() });
                } else {
                    pendingTrackInfoItem = audioitem;
                    Radio94519TrackInfoLoadListener trackinfoloadlistener = new Radio94519TrackInfoLoadListener(
                            this, audioitem);
                    if (audioitem.isAsset()) {
                        MetadataTask metadatatask = new MetadataTask(
                                trackinfoloadlistener);
                        trackInfoTask = metadatatask;
                        try {
                            String name = audioitem.getUri();
                            String playlistDir = playlist != null ? playlist.getId() : "Radio94519/radio_playlist_464011_378700_94519";
                            // A null or empty folder leaves the URI as the asset name; otherwise
                            // the folder is prefixed, e.g. folder "f" and URI "a.mp3" give
                            // "f/a.mp3". While the playlist loads, its folder is its id.
                            if (playlistDir != null && !"".equals(playlistDir))
                                name = playlistDir + "/" + name;
                            metadatatask
                                    .execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                        } catch (IOException ioexception) {
                            // On a missing or unreadable asset, the task and pending item are
                            // cleared and a reset runnable is posted instead of running a fetch.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio94519ResetTrackInfoRunnable(this, audioitem));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localtrackinfotask = new LocalTrackInfoTask(
                                trackinfoloadlistener);
                        trackInfoTask = localtrackinfotask;
                        localtrackinfotask.execute(new String[] { audioitem.getUri() });
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, an error runnable is posted to run after this call.
                uiHandler.post(new Radio94519TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the user returns to the screen, an expandable playlist is refreshed. An EXPANDED status
     * expands again, and SAVED reloads the file with the one-day limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycle.onActivityRestarted();
            PlaylistStatus playliststatus = Radio94519_PlaylistManager
                    .getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The list state is only held here; onResume applies it.
        savedListState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so a later resume without a restore does not scroll back.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityLifecycle.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Kept in the field as well as in the bundle.
        savedListState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", savedListState);
        // Saved only while a fetch is pending; when it is present, onCreate knows the fetch was
        // under way.
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The dialog's scroll offset is saved only while the info dialog is showing; the
                // restore path reads it with 0 as the default.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady",
                progressOnActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycle.onActivityStarted(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        // Read on each start, so a change made in the preferences takes effect when the user comes
        // back.
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with player type 3, the same type the play button sends, unless a bind is already
        // connected or requested.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dallerio.radio70.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // One receiver takes state, now-playing text, position, track and error broadcasts
            // from the audio service.
            IntentFilter stateFilter = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dallerio.radio70.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio94519AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // The ringtone receiver hears whether SetRingtoneService set the sound or failed.
            IntentFilter ringtoneFilter = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio94519SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts are all scoped
            // to this station's action prefix.
            IntentFilter playlistFilter = new IntentFilter("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio94519PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // The cache service loads this station's cache file once bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (cacheServiceReceiver == null) {
            // Cache broadcasts cover loading, already-cached, downloading, downloaded, deleted and
            // error events.
            IntentFilter cacheFilter = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Radio94519AudioCacheServiceReceiver();
            // The receiver reaches this activity through its activity field, which is set before
            // registering.
            cacheServiceReceiver.activity = this;
            registerAppReceiver(cacheServiceReceiver, cacheFilter);
        }

        // Refreshes the controls now in case the service is already connected; without it this
        // does nothing until the service is bound.
        updateNowPlaying();
    }

    /* The screen's receivers take only this app's broadcasts; from Android 13 that is said when
     * registering, which apps targeting Android 14 must do */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then
     * cancels the cache-sync task, unbinds, unregisters the receivers and clears the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is not saved while the manager is already saving or expanding it.
            boolean savingOrExpanding = Radio94519_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        // The sync is cancelled so it does not go on updating a list that is no longer visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only after a requested bind avoids unbinding a connection that was not bound,
        // which throws IllegalArgumentException.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again, and updateNowPlaying
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // Removes any spinner and any deferred request for one.
        hideProgress();
        ActivityLifecycle.onActivityStopped(this);
    }

    /**
     * Empty override; the superclass method is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
