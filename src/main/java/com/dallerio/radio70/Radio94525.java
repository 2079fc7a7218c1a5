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
 * The class is its own click listener; onClick picks the action from the view id, covering play,
 * pause, stop, previous, next, shuffle and repeat.
 */
public class Radio94525 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Static, so every instance of the activity shares one helper; here it only supplies the
     * action bar label in onCreate.
     */
    static private ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog
     * fills it before each showing.
     */
    static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateContextMenu adds each action under its group with the row
     * position as the item id, and onContextItemSelected switches on the group, so every action
     * needs its own distinct value here.
     */
    private static final int ITEM_GROUP_ID_SET_AS_RINGTONE = 1;
    private static final int ITEM_GROUP_ID_SET_AS_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ID_SET_AS_ALARM = 3;
    private static final int ITEM_GROUP_ID_SHARE = 4;
    private static final int ITEM_GROUP_ID_TRACK_INFO = 6;
    private static final int ITEM_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_ID_DOWNLOAD = 12;
    private static final int ITEM_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_GROUP_ID_PLAY = 14;
    private static final int ITEM_GROUP_ID_PLAY_NEXT_SONG = 15;
    private static final int ITEM_GROUP_ID_PAUSE = 16;
    private static final int ITEM_GROUP_ID_STOP = 17;
    private static final int ITEM_GROUP_ID_RESET_POSITION = 18;
    private static final int ITEM_GROUP_ID_DELETE = 19;

    /**
     * Passed to the playlist manager for load, expand and save alike, so all three read and write
     * the same file.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio94525_playlist.json";
    /**
     * Maximum age sent with loadPlaylist from onCreate and onRestart; onCreate sends 0 instead
     * while track info is showing or being restored.
     */
    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;
    private static boolean sFirstLaunch = true;

    /**
     * Keys for the instance bundle; onSaveInstanceState writes them, onCreate reads them back, and
     * STATE_LIST is read in onRestoreInstanceState.
     */
    private static final String STATE_LIST = "listState";
    private static final String STATE_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getThemeId. It also picks
     * the app name used in share text.
     */
    int themeId = -1;

    /**
     * Stays STREAM until onStart replaces it with the default play mode from preferences.
     */
    private AudioSourceType playerMode = AudioSourceType.STREAM;

    /**
     * One toast reused by showStatusToast, so each new mode message replaces its text rather than
     * creating a new toast every time.
     */
    private Toast statusToast = null;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a null value
     * means the receiver is not registered.
     */
    private Radio94525PlaylistManagerReceiver playlistReceiver;
    /**
     * Running sync task, if any; startCacheSync cancels the old one before starting another, and
     * onStop cancels it and clears it.
     */
    private Radio94525CacheSyncTask cacheSyncTask;
    /**
     * View of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description; saved in the bundle only while the
     * dialog shows, and read back in onCreate with 0 as the default.
     */
    int scrollPosition;
    /**
     * Fields shown in the track-info dialog; onPrepareDialog hides a section whose value is null
     * or empty, and all five travel in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; onPrepareDialog starts the lookup for it, and it is
     * saved in the bundle only when non-null so the lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Kept so onDestroy can cancel a lookup that is still running.
     */
    CancellableTask trackInfoTask;
    /**
     * True only for a fresh create without saved state; refreshList uses it once to start track 0
     * and then clears it.
     */
    boolean initialLoad;
    /**
     * Refresh item of the options menu, or null when the menu has none; showProgress puts the
     * spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it, and it is kept in the instance bundle.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; it is saved so onPrepareDialog and
     * onCreate can bring the dialog back.
     */
    boolean showingTrackInfo;
    /**
     * Added to a list row position to get the playlist index, in onListItemClick and both
     * context-menu methods.
     */
    private int listOffset;
    /**
     * The activity's own playlist; the service may hold a different one, and isPlayingThisPlaylist
     * compares the two.
     */
    Playlist playlist;
    AudioCacheStore cacheStore;

    // Variables for managing audio playback using an AudioService
    AudioService audioService;

    /**
     * serviceBound is managed with bindRequested. bindRequested blocks a second bindService
     * while a bind is still pending. onStop clears both after unbinding, so the next onStart binds
     * again.
     */
    boolean serviceBound = false;
    /**
     * Cleared in onStop together with cacheBindRequested after the cache service is unbound.
     */
    boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Gates for the context-menu actions; both onCreateContextMenu and onContextItemSelected check
     * them, so a disabled action is neither offered nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu sets up the share action provider or removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * True when the track arrays must be expanded through the playlist manager; it picks loading
     * over building in onCreate, and makes onStop save and onRestart reload.
     */
    private boolean playlistExpandable;
    boolean blinkVisible = false;
    /**
     * Handler on the main thread; onPrepareDialog posts follow-up work to it so that work runs
     * after the current dialog callback returns.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * List scroll state from the bundle; onResume applies it once and sets it back to null.
     */
    private Parcelable listState;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    // Service connection to listen for when the service is attached to the activity
    private ServiceConnection serviceConnection = new Radio94525ServiceConnection(this);

    // Variables for managing audio caching using an AudioCacheService
    AudioCacheService audioCacheService;

    /**
     * Connection for the cache service; onStart binds with it and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new Radio94525CacheServiceConnection(this);

    // A BroadcastReceiver for receiving notifications from the AudioCacheService
    private Radio94525AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set when onStart starts the cache service bind; onStop unbinds and clears it.
     */
    private boolean cacheBindRequested = false;

    // Makes the playback time blink while playback is paused
    PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94525ProgressBlinkTask(this));

    // A BroadcastReceiver for receiving notifications from the AudioService
    private Radio94525AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that answer the service setAsSound starts.
     */
    private Radio94525SetRingtoneReceiver ringtoneReceiver;

    // Variables for showing audio playback progress
    private ImageView albumArt;
    /**
     * Control buttons, looked up lazily on first use and then kept; onCreate gives them this
     * activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle; saved in the bundle so the title line can be shown again
     * right after recreation.
     */
    String statusText;

    /**
     * Looked up lazily by setTimeText; stopProgressBlink acts only once it has been found.
     */
    TextView timeCurrent;
    private TextView trackTitleView;
    /**
     * Looked up lazily by resetProgress and set to null in onStop, so the next use looks it up
     * again.
     */
    SeekBar seekBar;

    // Runnable that updates the playback time display
    Runnable positionUpdater = new Radio94525PlaybackProgressTask(this);

    /**
     * Builds the "listening to" text for an item: its title with album, artist
     * and year, or its URI when it has no title.
     */
    private String describeItem(AudioItem item)
    {
        // Worked cases: title "Song" with artist "Band" and year "1975" gives "Song (Band, 1975)";
        // with album "LP" and year only it gives "Song (LP, 1975)"; with none of the three it
        // stays "Song".
        String label;

        if (item != null)
        {
            label = item.getTitle();

            if (label != null && label.length() > 0)
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and present parts are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String info = label + " (";
                    if (hasAlbum)
                    {
                        info += album;
                        if (hasArtist)
                        {
                            info += ", " + artist;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        info += artist;
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }
                    label = info + ")";
                }
                // The URI is appended only for items that have a title. Untitled items fall
                // through to the URI branch whatever hasLink returns.
                if (item.hasLink())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    // For a titled item with a link, the result looks like "Song (Band) " followed
                    // by the URI.
                    label += item.getUri();
                }
            }
            else
            {
                // An untitled item falls back to its URI, or to "" when the URI is also empty.
                String uri = item.getUri();

                if (uri != null && uri.length() > 0)
                {
                    label = item.getUri();
                }
                else
                {
                    label = "";
                }
            }
        }
        else
        {
            // A null item gives "", which the final step leaves as "", so callers can test the
            // length to choose a fallback.
            label = "";
        }
        // A non-empty text is wrapped in the listening_to format; an empty one stays "".
        return (label.length() > 0) ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone also needs telephony. Each
     * failure shows a long toast and stops there. Only when all pass is SetRingtoneService
     * started; its result comes back as a broadcast to ringtoneReceiver. type must be one of the
     * three RingtoneManager types, since getSoundTypeName throws IllegalArgumentException for any
     * other.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent service = new Intent(this, SetRingtoneService.class);

                        service.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist id is sent as the audio folder, the same value
                        // onPrepareDialog puts in front of asset URIs.
                        service.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                        service.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILE_NAME with the given maximum age; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent service = new Intent("com.dallerio.radio70.Radio94525.PlaylistManager.action.LOAD", null, this, Radio94525_PlaylistManager.class);

        service.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        service.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * Does nothing when view is null. It creates the adapter the first time and afterwards only
     * swaps the playlist into it, then scrolls back to the row and offset savePreferences stored.
     * On the first load of a fresh create it may start track 0.
     */
    void refreshList(ListView view)
    {
        if (view != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94525));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                // Defaults of 0 and 0 put a first launch at the top of the list.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }
            if (initialLoad && playlist != null && audioService != null)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||: play starts when the service is idle, or when it is
                // active on a different playlist. A service already playing this same playlist is
                // left alone.
                if (audioService.isIdle() || audioService.isActive() && !isServicePlaylist)
                {
                    playTrack(0);
                }
                // Cleared only inside this branch, so if the playlist or the service was still
                // missing, a later refreshList tries the auto-start again.
                initialLoad = false;
            }
        }
    }

    /**
     * The mode is set on the activity's playlist and on the service's playlist separately, because
     * the two can be different objects. It is then stored under PLAYLIST_MODE in the shared
     * preferences file, and a non-empty message is shown as a toast; the options menu passes null
     * to change the mode without a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored by enum name, so renaming a PlaylistMode constant would make earlier
                // saved values stop matching.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode, but the service gets the mode through its own setRepeatMode,
     * and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use,
     * given the text and shown.
     */
    private void showStatusToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The pause button is shown only while playing is true and the service plays this activity's
     * playlist; in every other case the play button shows instead, so exactly one of the two is
     * visible once both are found.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is set, the URI is non-empty, and a file exists at the path
     * the cache service gives for that URI.
     */
    boolean isCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Sets the current index on the activity's playlist, hands that playlist to the service with
     * saved-position resume turned off, and starts the service's play action with the index.
     * Nothing is sent when the adapter has no item at the index or the service is not connected.
     */
    void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        if (getListAdapter().getItem(index) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setResumeSavedPosition(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            service.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", index);
            startService(service);
            // updateNowPlaying sets the title only while this reference is null, so clearing it
            // makes the next update take the new track's title from the service.
            trackTitleView = null;
            // On first use, binding is started here and bindRequested is set so onStart does not
            // bind a second time. Once connected, the display is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(service, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Brings a newly loaded playlist in line with the one the service is
     * playing, and hands it to the service.
     */
    void updatePlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Index matching runs only when the service's playlist differs in content from the
                // activity's. If the service holds an unrelated playlist, the method returns
                // without handing the new one over.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the current item is searched in the
                    // new playlist, first as an item and then by URI. Example: the service plays
                    // an item stored at index 3, but it sits at index 5 in the new list, so
                    // indexOf returns 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so the list shows the same
                // playing or paused state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Looks the view up on first use; when it is not in the layout the text is dropped.
     */
    void setTimeText(String text)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved in the
     * bundle.
     */
    void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * OFF, the same repeat mode this class gives the playlists it builds.
     */
    static RepeatMode getDefaultRepeatMode()
    {
        return RepeatMode.OFF;
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the playlist manager. The
     * playlist shell cannot travel in the intent, so it is passed through setLoadedPlaylist
     * before startService. The manager saves the result and broadcasts PLAYLIST_EXPANDED or ERROR,
     * and the progress spinner stays until one arrives.
     */
    final void expandPlaylist()
    {
        Intent service = new Intent("com.dallerio.radio70.Radio94525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94525_PlaylistManager.class);
        // Builds an empty shell with the same id and settings as the playlist onCreate builds from
        // the arrays; the manager fills in the tracks from the four resource arrays sent below.
        Playlist expanded = new PlaylistBuilder(this).setId("Radio94525/radio_playlist_464011_378700_94525").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        if (expanded != null)
        {
            Radio94525_PlaylistManager.setLoadedPlaylist(expanded);
            service.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94525_track_files);
            service.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94525_track_titles);
            service.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94525_track_descriptions);
            service.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94525_track_types);
            service.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
            service.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(service);
            // The spinner stays on the refresh item until the manager's answer arrives; if the
            // menu does not exist yet, progressPending keeps the request.
            showProgress();
        }
        else
        {
            // If no shell could be built, the list is shown again with the current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;

        if (mode == null)
        {
            // Source order: the activity's playlist, then the service, then SEQUENTIAL when
            // neither is available.
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset, which refreshList reads back. Example:
     * row 12 shown with its top 30 pixels above the list edge stores listIndex 12 and listTop -30.
     * The player state and current track are added only when a playlist exists.
     */
    private void savePreferences()
    {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is set, a playlist exists, and the service's playlist counts as
     * the same playlist as the activity's.
     */
    final boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only once timeCurrent has been found; the time is then made visible whatever state the
     * blinking left it in.
     */
    void stopProgressBlink()
    {
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * telephony being present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share text is chosen in order: the service's now-playing text plus the link of its current
     * item, then a description of the playlist's current item, then "listening to" with the app
     * name.
     */
    private Intent createShareIntent()
    {
        String listeningTo = "";

        if (audioService != null && audioService.hasCurrentTrack())
        {
            String nowPlaying = audioService.getNowPlayingText();

            // A now-playing text equal to the no_track string is skipped, so it never ends up in a
            // share.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            {
                listeningTo = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.hasLink())
            {
                if (listeningTo.length() > 0)
                {
                    listeningTo += " ";
                }
                listeningTo += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            listeningTo = describeItem(playlist.getCurrentItem());
        }
        // Example: with nothing playing and no current index, the text becomes listening_to filled
        // with the app name for themeId.
        String msg = listeningTo.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId)) : listeningTo;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        return shareIntent;
    }

    /**
     * Puts the spinner on the refresh item at once if the menu exists; otherwise sets
     * progressPending so onCreateOptionsMenu shows it later.
     */
    private void showProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00"; the seek bar is looked up on first use and
     * skipped if absent.
     */
    void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Clears the spinner and the pending flag together, so a request made before the menu existed
     * is not replayed later.
     */
    final void hideProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service plays this activity's playlist. It then shows the service's
     * position, or "0:00" when the position is -1 or there is no current track, and sets the play
     * and pause buttons.
     */
    final void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    // The title is taken from the service only while the view reference is null,
                    // which is the case after onStop or playTrack cleared it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null)
                {
                    // While playing, the position updater is posted to run in one second; this
                    // method posts it once per call.
                    timeCurrent.postDelayed(positionUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through setLoadedPlaylist, which must happen before startService.
     */
    final void savePlaylist()
    {
        // Called from onStop only when the playlist is expandable and the manager is not already
        // saving or expanding.
        Intent service = new Intent("com.dallerio.radio70.Radio94525.PlaylistManager.action.SAVE", null, this, Radio94525_PlaylistManager.class);

        service.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio94525_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    /**
     * Starts the blink timer that toggles the time display; stopProgressBlink stops it.
     */
    void startProgressBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Passes the result on unchanged; this activity starts nothing for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The lifecycle tracker is told before the default handling, which finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        ActivityLifecycle.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Playback buttons send intents to the service's own class; previous and next move the service
     * only when it plays this playlist, and otherwise move the activity's current index alone
     * without playing. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets the activity's playlist first, so play starts from this
                    // list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist, track index 0 is sent; the PLAYER_TYPE value matches the
                    // one onStart puts in its bind intent.
                    service.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
                    startService(service);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Only the highlighted row moves; the adapter is told so the list redraws the
                    // new current row.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL counts as shuffled, so a press switches it back
                // to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF and so goes to ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode)
                {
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
            }
        }
    }

    /**
     * Handle context menu item selections.
     * @param item    The selected menu item
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean workDone;
        int itemId = item.getItemId();

        // Item ids carry the row position set in onCreateContextMenu; an INVALID_POSITION id is
        // handed straight to the superclass.
        if (itemId != AdapterView.INVALID_POSITION)
        {
            // Example: row 4 with listOffset 0 gives playlist index 4, the same index
            // onCreateContextMenu checked.
            int itemIndex = listOffset + itemId;

            switch (item.getGroupId())
            {
                case ITEM_GROUP_ID_SET_AS_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // The flag is checked again here as well as when building the menu.
                        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case ITEM_GROUP_ID_SET_AS_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case ITEM_GROUP_ID_SET_AS_ALARM:
                    if (alarmEnabled)
                    {
                        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case ITEM_GROUP_ID_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemIndex);

                            if (track != null)
                            {
                                // Share text for a row uses describeItem, falling back to
                                // "listening to" with the app name when the row gives no text.
                                String listeningTo = describeItem(track);
                                String msg = listeningTo.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId)) : listeningTo;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ITEM_GROUP_ID_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null)
                        {
                            pendingItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case ITEM_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null && track.isCacheable() && !track.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // When the cache service is connected it is called directly and
                                // the break skips the intent; otherwise an intent starts the
                                // service with the same URI and an AUTOPLAY value matching the
                                // call's last argument.
                                audioCacheService.download(track.getUri(), false, true);
                                break;
                            }
                            Intent service = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.dallerio.radio70.extra.FROM_URI", track.getUri());
                            service.putExtra("com.dallerio.radio70.extra.AUTOPLAY", true);
                            startService(service);
                        }
                    }
                    break;
                case ITEM_GROUP_ID_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null && track.isCacheable() && !track.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // As for download-and-play, but with autoplay off, so the track is
                                // only stored.
                                audioCacheService.download(track.getUri(), false, false);
                                break;
                            }
                            Intent service = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.dallerio.radio70.extra.FROM_URI", track.getUri());
                            service.putExtra("com.dallerio.radio70.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                    break;
                case ITEM_GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null)
                        {
                            // Needs a connected cache service; without one this choice does
                            // nothing.
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;
                case ITEM_GROUP_ID_PLAY:
                    playTrack(itemIndex);
                    break;
                case ITEM_GROUP_ID_PLAY_NEXT_SONG:
                    playTrack(itemIndex);
                    break;
                case ITEM_GROUP_ID_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; for any other row nothing is sent.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.refreshPlaylist();
                        audioService.setResumeSavedPosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case ITEM_GROUP_ID_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.refreshPlaylist();
                        audioService.setResumeSavedPosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case ITEM_GROUP_ID_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        // The current track is rewound in the service and its saved cache progress
                        // set to 0; for any other row only the cache progress is zeroed, which
                        // needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.refreshPlaylist();
                            audioService.setResumeSavedPosition(false);
                            audioService.rewind();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        // Rows are redrawn only when a position actually changed.
                        if (changed)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ITEM_GROUP_ID_DELETE:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null)
                        {
                            if (audioCacheService != null)
                            {
                                // As with downloads, a connected cache service is called directly,
                                // and otherwise a DELETE intent starts it.
                                audioCacheService.deleteItem(track.getUri());
                                break;
                            }
                            Intent service = new Intent("com.dallerio.radio70.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.dallerio.radio70.extra.FROM_URI", track.getUri());
                            startService(service);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, bypassing workDone.
                    return super.onContextItemSelected(item);
            }
            workDone = true;
        }
        else
        {
            workDone = super.onContextItemSelected(item);
        }
        return workDone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The controls below go into a ViewStub of this layout, so they exist only after inflate.
        setContentView(R.layout.audio_list);

        // Inflate the radio controls into the ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout, which the
            // lookups below rely on.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                // If inflating returns nothing, the stub is hidden and the lazy lookups of the
                // controls find nothing.
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackView = (TextView) inflated.findViewById(R.id.track_title);

                if (trackView != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException for text it cannot parse, so
                        // the catch keeps the default color.
                        trackView.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // Just leave the color unchanged.
                    }
                }
            }
        }
        // Only play, pause and stop get this activity as their listener here.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Resolved once per instance; the same id is later used for the action bar, the app name
        // in share text, and onStart.
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false, activityHelper.getActionBarLabel(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long presses on rows then reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOW_TRACK_INFO);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // True when a lookup was running or the dialog was showing at save time; it makes the
            // load below use maximum age 0.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            scrollPosition = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                // Shows the saved title at once, before any service has connected.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }
        initialLoad = savedInstanceState == null;
        // When the manager is not busy, an expandable playlist is loaded from its file and a plain
        // one is built from the arrays and shown now. When the manager is busy, the result will
        // arrive by broadcast, so nothing is loaded here.
        if (!Radio94525_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94525_track_types, R.array.Radio94525_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            }
            else
            {
                playlist = new PlaylistBuilder(this).setId("Radio94525/radio_playlist_464011_378700_94525").setTracks(this, R.array.Radio94525_track_files, R.array.Radio94525_track_titles, R.array.Radio94525_track_descriptions, R.array.Radio94525_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        }
        else
        {
            // The expandable flag is computed only on a fresh create; after recreation the value
            // from the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94525_track_types, R.array.Radio94525_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the spinner, or queues it through progressPending
            // until the menu exists.
            if (Radio94525_PlaylistManager.isExpanding(this))
            {
                showProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycle.onActivityCreated(this);
        ActivityInitializer.initialize(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A long press in the list gives AdapterContextMenuInfo, whose position is the row in the
        // list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = info.position + listOffset;

        // Rows outside the playlist get no items beyond what the superclass adds.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // The item id is the list position, not the playlist index; onContextItemSelected
                // adds listOffset again.
                menu.add(ITEM_GROUP_ID_TRACK_INFO, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice needs telephony here, matching the check setAsSound makes before
            // acting.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(ITEM_GROUP_ID_SET_AS_RINGTONE, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(ITEM_GROUP_ID_SET_AS_NOTIFICATION, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ITEM_GROUP_ID_SET_AS_ALARM, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(ITEM_GROUP_ID_SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null)
            {
                // Play options: the row playing now can be paused or stopped, any other row played
                // (now, or next while this playlist plays).
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex) && audioService.isPlaying())
                {
                    menu.add(ITEM_GROUP_ID_PAUSE, info.position, Menu.NONE, R.string.audio_context_menu_pause_live_play);
                    menu.add(ITEM_GROUP_ID_STOP, info.position, Menu.NONE, R.string.audio_context_menu_stop_live_play);
                }
                else
                {
                    menu.add(ITEM_GROUP_ID_PLAY, info.position, Menu.NONE, R.string.audio_context_menu_play_now);
                    if (isPlayingThisPlaylist() && audioService.isPlaying())
                    {
                        menu.add(ITEM_GROUP_ID_PLAY_NEXT_SONG, info.position, Menu.NONE, R.string.audio_context_menu_play_next_song);
                    }
                }
                // Cache options follow the row's cache entry; live streams are never cached.
                if (item.isCacheable() && !item.getType().isLiveStream())
                {
                    // With no cache service connected the state counts as NONE.
                    CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(item.getUri()) : CacheState.NONE;

                    // Order of checks: a download in progress offers cancel, a file in the cache
                    // offers delete, and any state other than QUEUED offers the two download
                    // choices; a queued track gets no cache choice.
                    if (cacheState == CacheState.DOWNLOADING)
                    {
                        menu.add(ITEM_GROUP_ID_CANCEL_DOWNLOAD, info.position, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
                    }
                    else if (isCached(item.getUri()))
                    {
                        menu.add(ITEM_GROUP_ID_DELETE, info.position, Menu.NONE, R.string.audio_context_menu_delete_cached_data);
                    }
                    else if (cacheState != CacheState.QUEUED)
                    {
                        menu.add(ITEM_GROUP_ID_DOWNLOAD_AND_PLAY, info.position, Menu.NONE, R.string.audio_context_menu_cache);
                        menu.add(ITEM_GROUP_ID_DOWNLOAD, info.position, Menu.NONE, R.string.audio_context_menu_cache_for_offline);
                        // The reset choice appears only after a cancelled or failed download and
                        // only with the audio service connected, which the reset action in
                        // onContextItemSelected also requires.
                        if (audioService != null && (cacheState == CacheState.CANCELLED || cacheState == CacheState.ERROR))
                        {
                            menu.add(ITEM_GROUP_ID_RESET_POSITION, info.position, Menu.NONE, R.string.audio_context_menu_restart_download);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called once per dialog id by the framework's managed dialogs; the dialog is then reused, so
     * per-showing content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // Inflated without a parent, since the AlertDialog becomes its container through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new Radio94525TrackInfoOkListener(this)).setOnCancelListener(new Radio94525TrackInfoCancelListener(this)).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog is handled by its own listener with this
                // activity.
                progressDialog.setOnCancelListener(new Radio94525ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider receives an intent built at menu creation, so its text reflects the
        // state at that moment.
        if (showShareAction)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);

            if (shareMenu != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider) shareMenu.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The shared default items are added after the screen's own, into the same menu.
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for an expandable playlist; a spinner request made earlier
        // is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled, the pending item dropped, the blink timer stopped and
        // the service reference cleared, so nothing is left referring to this instance.
        ActivityLifecycle.onActivityDestroyed(this);

        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        if (albumArt != null)
        {
            // Drawables are removed from the album art view before the reference is dropped.
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The row position plus listOffset gives the playlist index; a negative result plays
        // nothing.
        int index = listOffset + position;

        if (index >= 0)
        {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items leave workDone false, so after the mode changes the item is still offered
        // to ActionBarHelper.handleMenuItem and then the superclass.
        boolean workDone = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                workDone = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, so refreshList can return to it when
                // the new playlist is shown.
                savePreferences();
                expandPlaylist();
                workDone = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                workDone = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the other handlers.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    workDone = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    workDone = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    workDone = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                workDone = true;
                break;
            default:
                break;
        }
        // Short-circuits: a handled item stops here, otherwise ActionBarHelper and then the
        // superclass get the item.
        return workDone || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        ActivityLifecycle.onActivityPaused(this);
        super.onPause();
        // Scroll position and player state are saved on every pause, so they survive however the
        // activity is left.
        savePreferences();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only when the dialog is meant to be showing and its view exists; each of the
            // five sections below shows its heading, line and text when the value is non-empty and
            // hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackTitle != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        trackTitle.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty or missing title shows the track_has_no_title string instead.
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted to run later on the UI thread instead of during
                            // preparation.
                            scrollView.post(new Radio94525ScrollDescriptionRunnable(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The lookup depends on the source. Live items get a remote lookup of the URI. Assets
            // are opened as a file descriptor under the playlist's audio folder. Everything else
            // gets a local lookup. trackInfoTask keeps the task so onDestroy can cancel it.
            AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    pendingItem = item;
                    Radio94525MetadataListener listener = new Radio94525MetadataListener(this, item);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);

                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.getUri());
                }
                else
                {
                    pendingItem = item;
                    Radio94525TrackInfoListener listener = new Radio94525TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(listener);

                        trackInfoTask = metadataTask;
                        try
                        {
                            String uri = item.getUri();
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no
                            // folder the uri is used alone. While the playlist loads, its folder is its id.
                            String audioFolder = playlist != null ? playlist.getId() : "Radio94525/radio_playlist_464011_378700_94525";
                            String fullUri = uri;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                fullUri = audioFolder + "/" + uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the catch below.
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullUri) });
                        }
                        catch (IOException ex)
                        {
                            // On failure the task and pending item are cleared and the follow-up
                            // for the item is posted, so it runs after this callback returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Radio94525ShowInfoDialogRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);

                        trackInfoTask = task;
                        // Non-asset items are looked up by their URI on a local task.
                        task.execute(item.getUri());
                    }
                }
            }
            else if (mainHandler != null)
            {
                // With no pending item, for example after a restart with nothing saved, the
                // progress dialog is removed and a toast says the info could not be retrieved.
                mainHandler.post(new Radio94525UnableToGetInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        // Only an expandable playlist is refreshed here: a status of EXPANDED expands again, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            ActivityLifecycle.onActivityRestarted();
            PlaylistStatus status = Radio94525_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept in a field until onResume, which applies it to the list.
        listState = savedInstanceState.getParcelable(STATE_LIST);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and then set to null, so later resumes keep the list where the user left
        // it.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycle.onActivityResumed(this);
    }

    /**
     * Mark this as an instance being saved for a configuration change.
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the instance is going away for a configuration change; the next onPause
        // clears the mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(STATE_LIST, listState);

        // Written only when non-null; onCreate then reads null, which means no lookup was running.
        if (pendingItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putBoolean(STATE_SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing; otherwise onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                /*
                 * Remember how far we are scrolled down in the description, if
                 * appropriate.
                 */
                scrollPosition = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollPosition);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The spinner request is saved, so a spinner asked for before the menu existed still shows
        // after recreation.
        outState.putBoolean(STATE_START_PROGRESS, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycle.onActivityStarted(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // Read on every start, so a changed preference applies the next time the screen comes
        // back.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only once per start. playTrack may already have begun a bind and set
        // bindRequested.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the START
            // action and PLAYER_TYPE go along in the bind intent.
            Intent service = new Intent("com.dallerio.radio70.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which is the case before the
        // first start and after every onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dallerio.radio70.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio94525AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio94525SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio94525PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }
        // The cache service is bound and its broadcasts received the same way, so the station's
        // cache file is loaded and the cache-sync task keeps the rows in line with it.
        if (!cacheBindRequested)
        {
            // Holds bindService's result; if the bind fails the flag stays false and the next
            // onStart tries again.
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");

            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Radio94525AudioCacheServiceReceiver();
            // The activity reference is set before registering, so the receiver has it when its
            // first broadcast arrives.
            cacheReceiver.activity = this;
            registerAppReceiver(cacheReceiver, intentFilter);
        }

        // Does nothing unless audioService is set and plays this playlist.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio94525_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a connected or pending bind and clears both flags so the next onStart binds again.
        if (bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBindRequested)
        {
            // Unbound only if the bind succeeded in onStart; both cache flags are cleared so the
            // next start binds again.
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the next updates look them up again, and lets
        // updateNowPlaying set the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner requested before the stop is not replayed.
        hideProgress();

        ActivityLifecycle.onActivityStopped(this);
    }

    /**
     * (Re)starts the cache-sync task, which brings the cache entries in line with storage and with
     * what the audio service is playing.
     */
    void startCacheSync()
    {
        // Only one sync runs at a time: an earlier task is cancelled before a new one is created,
        // given this activity, and executed.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new Radio94525CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * From Android 13, RECEIVER_NOT_EXPORTED is required for the app's own broadcasts; older
     * versions have only the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Both branches register the same receiver and filter; only the export flag differs.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Overridden with an empty body that does not call the superclass, so nothing runs when the
     * user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
