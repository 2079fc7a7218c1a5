/*
 * Runs the list screen for one radio station. It shows the station's tracks, binds to AudioService
 * for playback and to AudioCacheService for downloads, and mirrors the player's state in the play,
 * pause, title and time controls. The playlist is either built here from resource arrays or, when
 * the arrays mark it expandable, handled by Radio94520_PlaylistManager: load, expand and save
 * requests go to it as intents, and its loaded, not-loaded, saved, expanded and error broadcasts
 * reach a receiver registered in onStart. onStart binds and registers, and onStop undoes each of
 * those steps, so the two must stay paired. Track-info dialogs run background tasks, and their
 * fields survive recreation through the saved instance state.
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
 * A SherlockListActivity, which supplies the support action bar and the list handling. As the
 * View.OnClickListener it receives the play, pause and stop button clicks wired in onCreate, plus
 * any other control whose click comes here, and onClick dispatches on the view id.
 */
public class Radio94520 extends SherlockListActivity 
    implements View.OnClickListener {
    
    private static boolean sAutoPlayEnabled = true;
    
    /**
     * A single static instance shared by every instance of this activity; onCreate asks it for the
     * action bar label.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the theme has not been looked up yet; onCreate resolves it once through
     * ActionBarHelper.
     */
    int themeId = -1;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position. It stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog shows its fields. It is saved and restored across
     * recreation, and when it is set onCreate loads the playlist with a maximum age of 0 instead
     * of PLAYLIST_EXPIRY_MILLIS.
     */
    boolean showingTrackInfo;
    /**
     * The track-info dialog fields from here through trackDescription are written to and read back
     * from the saved state, so a recreated dialog shows the same values. In onPrepareDialog a null
     * or empty field hides its heading, divider line and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured only while the dialog is showing
     * and is read back from the bundle with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens, saved as a
     * parcelable so that a recreated activity knows a fetch was under way, and cleared in
     * onDestroy or when an asset cannot be opened.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so onDestroy can cancel it.
     */
    CancellableTask trackInfoTask;
    AudioCacheStore cacheStore;
    /**
     * Every player action here checks this for null first and either skips or falls back to
     * another path when it is absent. onDestroy clears it.
     */
    AudioService audioService;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so no receiver is registered twice.
     */
    private Radio94520AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, the download and delete actions fall back to intents sent to
     * AudioCacheService, and cancel does nothing.
     */
    AudioCacheService audioCacheService;
    private Radio94520SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync runs: startCacheSync cancels the previous task, and onStop cancels the
     * current one.
     */
    private Radio94520CacheSyncTask cacheSyncTask;
    private Radio94520PlaylistManagerReceiver playlistManagerReceiver;
    private Radio94520AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Whether the station's track arrays make the playlist expandable. When true, the playlist
     * goes through the playlist manager instead of being built here, and onRestart and onStop
     * reload or save it. The flag is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a create with no saved state; refreshList uses it once to auto-start playback
     * and then clears it.
     */
    boolean firstLoad;
    private boolean retainingInstance;
    /**
     * List scroll state read in onRestoreInstanceState. onResume applies it and then clears it,
     * because onResume runs once the list exists.
     */
    private Parcelable listState;
    /**
     * The refresh action item. It is null before the menu is created, or when the menu drops the
     * refresh entry. Refresh progress is shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before the refresh item exists; onCreateOptionsMenu then
     * shows the progress. The flag is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Replaced in onStart with the default play mode read from PodcastPreferences.
     */
    private AudioSourceType streamType = AudioSourceType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * The activity's own playlist. The service may hold a different playlist object, and
     * isServicePlayingPlaylist compares the two.
     */
    Playlist playlist;
    
    /**
     * bindRequested turns true as soon as bindService is called, before the connection arrives, so
     * onStart and playTrack do not bind a second time. onStop unbinds whenever it is set.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Reset to false in onStop after the cache service is unbound.
     */
    boolean cacheBound;
    
    /**
     * These four switches decide which context-menu entries appear and which picks are acted on;
     * all of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;

    boolean blinkVisible = false;
    /**
     * Added to a list position to get a playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick. Menu items carry the raw position, so the offset
     * is added again when an item is selected.
     */
    private int listOffset;
    
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; the last
     * two are package-private.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * The file name the playlist manager loads from and saves to. savePlaylist passes the same
     * name as a literal, so the two must change together.
     */
    private static final String PLAYLIST_FILE = "Radio94520_playlist.json";
    /**
     * Id of the playlists built in onCreate and expandPlaylist. While no playlist exists, it also
     * serves as the asset folder for track-info lookups.
     */
    private static final String PLAYLIST_URL = "Radio94520/radio_playlist_464011_378700_94520";
    /**
     * Passed as the maximum age when a saved playlist is loaded. 24*60*60*1000 is 86,400,000 ms,
     * which fits well within an int.
     */
    private static final int PLAYLIST_EXPIRY_MILLIS = 24*60*60*1000;  // 1 day
    
    /**
     * Shared preferences file for the shuffle and repeat modes. List position goes instead to the
     * activity's own file from getPreferences.
     */
    private static final String PREFS_NAME = "com.dallerio.radio70.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on
     * that thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Looked up lazily by setTimeText. updateNowPlaying posts the progress updater on this view,
     * so the updater runs only once the view exists.
     */
    TextView timeCurrentView;

    SeekBar seekBar;
    /**
     * Cached title view. Setting it to null makes the next updateNowPlaying fetch and show the
     * service's text again, which playTrack and onStop rely on.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * The last text set as the track title. It is saved and restored, so a recreated activity
     * shows it again in onCreate.
     */
    String statusText;

    /**
     * Each connection object receives this activity. The same instance must be passed to both
     * bindService and unbindService.
     */
    private ServiceConnection audioServiceConnection = new Radio94520PlayerServiceConnection(this);

    private ServiceConnection cacheServiceConnection = new Radio94520CacheServiceConnection(this);
    
    /**
     * Stopped in onDestroy.
     */
    PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94520BlinkRunnable(this));
    
    /**
     * Posted one second ahead by updateNowPlaying while the service is playing.
     */
    Runnable progressUpdater = new Radio94520ProgressRunnable(this); 

    static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Builds share text for one item as "Title (Artist, Album, Year)", leaving out empty parts,
     * and the parentheses when all three are empty. Title "Song" with only album "Hits" gives
     * "Song (Hits)". An item with no title uses its URI alone, or "" when that is empty too. A
     * non-empty result is wrapped in listening_to; an empty one, or a null item, gives "".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            // The title, followed by its non-empty details in parentheses
            text = item.getTitle();
            if ((text != null) && (text.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // A linked item's URI follows the title text after one space. For example, title
                // "Song" with no details gives "Song" followed by a space and the URI.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                text = item.getUri();
                if ((text != null) && (text.length() > 0)) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, an item at the
     * position, not a live stream, and, for the ringtone type only, telephony present. Each
     * failure shows a long toast and stops. Only when every check passes are the item, the
     * playlist id as folder, and the type sent to SetRingtoneService, whose RINGTONE_SET and ERROR
     * broadcasts the receiver registered in onStart listens for.
     */
    private void setItemAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null, and that case is reported the same way as
                // a missing item.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // The type here is always one of the three RingtoneManager constants
                        // passed from onContextItemSelected, so getRingtoneLabel does not throw.
                        CharSequence ringtone = getRingtoneLabel(type);
                        String toastMessage = getString(R.string.unable_to_set_live_stream, ringtone);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                        intent.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence ringtone = getRingtoneLabel(type);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, ringtone);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through unchanged. Nothing is returned here; the manager's PLAYLIST_LOADED and related
     * broadcasts go to playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dallerio.radio70.Radio94520.PlaylistManager.action.LOAD", null, this, Radio94520_PlaylistManager.class);
        intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, so the
     * same adapter instance survives reloads. It then scrolls to the row and offset stored by
     * saveListPosition, using 0 and 0 when nothing is stored, and may auto-start playback.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94520);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the per-activity file that saveListPosition writes, not the
            // PREFS_NAME file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Auto-start on a fresh launch plays the first track when the service is idle, or
            // busy with another playlist. A service playing or paused on this list is left alone.
            // The flag is cleared so this happens once per create.
            if (firstLoad && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isActive() && !samePlaylist)) {
                    playTrack(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, which can be separate
     * objects, stores the mode's name under PREF_PLAYLIST_MODE, and shows msg when it is
     * non-empty. The options menu passes null, so the mode then changes without a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, except that the service is told directly
     * instead of through its playlist, and the name is stored under the REPEAT_MODE key.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is made once with empty text and afterwards
     * only given new text, so a quick run of clicks shows the latest message.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this activity's playlist. Views are looked up lazily because the controls
     * come from a ViewStub.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isServicePlayingPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Synchronizes the playlist's cache entries with storage and the playing track in the
     * background, replacing a sync still running.
     */
    void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new Radio94520CacheSyncTask();
        // owner is set before execute, so the task already has the activity when its work begins.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps uri to. A
     * null or empty uri, or an unbound service, returns false without touching the file system. A
     * download still in progress is checked separately, through getStatus in onCreateContextMenu.
     */
    boolean isCached(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * The index is set before the adapter lookup. The service gets this playlist and
     * refreshPlaylist before the play intent, so it starts at position. Auto-resume is turned
     * off for a track the user picked.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter must already have been set by refreshList. position is a playlist index and
        // goes to the adapter unchanged.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setResumeSavedPosition(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next updateNowPlaying write the new track's text.
            trackTitleView = null;
            
            // When the service is not yet bound, the play intent doubles as the bind intent;
            // otherwise the display is updated at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    // Hands the service's current track and state over to a reloaded playlist.
    void syncServicePlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist has the same content as this activity's playlist,
                // only the player state is copied. Otherwise the reloaded list must be the same
                // playlist as the service's, or nothing is handed over at all.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. If not, or if it is -1, that item is looked up in the new list, first
                    // by item and then by URI. For example, a stale index 4 with the track found
                    // at 2 in the new list sets index 2; a track that is not found leaves -1, and
                    // the list's index is left untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = list.indexOf(track);
                            if (index == -1) {
                                index = list.indexOfUri(track.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when no
                // index was set.
                list.setPlayerState(audioService.getPlayerState());
            }
            // Also reached when the service has no playlist yet, so in that case the list is
            // always handed over.
            audioService.setPlaylist(list);
            audioService.refreshPlaylist();
        }
    }
    
    /**
     * Caches the time view on first use; when the view is missing, the text is dropped.
     */
    void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    
    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * title.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title); 
        }
    }

    /**
     * Builds a playlist with the station id and the current shuffle mode but no tracks given to
     * the builder, and places it in the manager's static slot. It then sends the four resource
     * array ids, the file name and the save-after-expanding flag. The playlist is placed before
     * startService, so it is already there when the intent is handled. Progress is shown until
     * hideRefreshProgress is called.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dallerio.radio70.Radio94520.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94520_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistBuilder(this).setId(PLAYLIST_URL)
                                              .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                                              .setPlaylistMode(getPlaylistMode())
                                              .setRepeatMode(RepeatMode.OFF)
                                              .setOwner(getClass().getName())
                                              .build();

        if (newPlaylist != null) {
            Radio94520_PlaylistManager.setPlaylist(newPlaylist);

            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94520_track_files);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94520_track_titles);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94520_track_descriptions);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94520_track_types);

            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Uses this playlist's mode first, then the service's, then SEQUENTIAL. When onCreate builds
     * the first playlist, the playlist field is still null during the builder call, so the service
     * or the default decides.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode;
        if (playlist != null) {
            mode = playlist.getPlaylistMode();
        } else if (audioService != null) {
            mode = audioService.getPlaylistMode();
        } else {
            mode = PlaylistMode.SEQUENTIAL;
        }
        
        return mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override 
    public void onBackPressed() {
        // Tells ActivityLifecycle before the default handling runs.
        ActivityLifecycle.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or at 0 when there
     * is no playlist. Prev and next go to the service only when it holds this playlist; otherwise
     * they move this playlist's cursor and redraw the rows, so the choice is used by the next
     * play. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between two modes, so any mode other than SEQUENTIAL turns
                // shuffle off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist the cycle starts from OFF, so the first tap gives ONE_TRACK.
                RepeatMode repeat = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeat) {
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
     * Each menu item carries the list position as its id and the action as its group, both set in
     * onCreateContextMenu; listOffset turns the position back into a playlist index. An unknown
     * group goes to super, and an item id of -1 goes to super without any lookup.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled;
        int id = menuItem.getItemId();
        if (id != -1) {
            id += listOffset;
            switch (menuItem.getGroupId()) {
            case 1:  // Set as ringtone
                if (ringtoneEnabled) {
                    setItemAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Set as notification sound
                if (notificationEnabled) {
                    setItemAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Set as alarm sound
                if (alarmEnabled) {
                    setItemAsRingtone(id, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:  // Share...
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // When an item's description comes out empty, the app name is shared
                            // instead, the same fallback createShareIntent uses.
                            String info = describeItem(item);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:  // Get Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to start the fetch.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:  // Download             
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Only cacheable items that are not live streams download. A bound cache
                    // service is called directly; without one, an intent starts the service with
                    // the URI and AUTOPLAY set to true.
                    if ((item != null) && (item.isCacheable()) && (!item.getType().isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dallerio.radio70.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:  // Download without Playing
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Same as the previous case, but with autoplay off in both the direct call and
                    // the intent.
                    if ((item != null) && (item.isCacheable()) && (!item.getType().isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dallerio.radio70.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:  // Cancel Download
                if (playlist != null) {
                    // Cancelling needs the bound service; without it, nothing happens.
                    AudioItem item = (audioCacheService != null) ? playlist.getItem(id) : null;
                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }
                break;
            case 14:  // Play Song
                playTrack(id);
                break;
            case 15:  // Resume
                // Resume goes through playTrack like Play Song, so it starts the chosen index
                // through a fresh play intent.
                playTrack(id);
                break;
            case 16:  // Pause
                if (audioService != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                        audioService.refreshPlaylist();
                        audioService.setResumeSavedPosition(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:  // Stop
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                        audioService.refreshPlaylist();
                        audioService.setResumeSavedPosition(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:  // Delete
                if (audioService != null) {
                    boolean changed = false;
                    if (playlist != null) {
                        // The current track is rewound in the service first. Saved positions are
                        // reset only through a bound cache service. Rows are redrawn only when
                        // the current track was rewound or a saved position was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                            audioService.refreshPlaylist();
                            audioService.setResumeSavedPosition(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:  // Delete from Cache
                if (playlist != null) {
                    // Delete from Cache goes to the bound service, or to an intent for
                    // AudioCacheService when no service is bound.
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.getUri());
                        } else {
                            Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dallerio.radio70.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // An unknown group returns from here, so handled is never set for it.
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. The controls stub is inflated before the buttons are looked up,
        // the theme is resolved before the action bar is styled, and the saved state is read
        // before the playlist is loaded, so the track-info flags can choose the load age.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // View.NO_ID as inflated id keeps the id from the controls layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls); 
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // When the color fails to parse, the color from the layout is kept.
                        int color = Color.parseColor("#bebebe");
                        titleView.setTextColor(color);
                    } catch (IllegalArgumentException iax) {
                    }
                }
            }
        }

        // The button fields are null on every create, so these lookups always run here. The same
        // lazy lookups appear elsewhere for calls that arrive after onStop.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, activityHelper.getActionBarLabel(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView lv = getListView();
        registerForContextMenu(lv);
        
        // trackInfoPending becomes true when either the dialog was showing or a fetch was under
        // way as the activity was destroyed.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            trackInfoPending = showingTrackInfo;
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText"); 
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // A recreated activity does not auto-play in refreshList.
        firstLoad = (savedInstanceState == null);
        
        // When the manager is not busy, an expandable playlist is loaded from its saved file, and
        // any other playlist is built from the resource arrays and shown at once. For example,
        // recreation with the track-info dialog open passes an age of 0 instead of
        // PLAYLIST_EXPIRY_MILLIS.
        if (!Radio94520_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94520_track_types, R.array.Radio94520_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? PLAYLIST_EXPIRY_MILLIS : 0);
            } else {
                playlist = new PlaylistBuilder(this).setId(PLAYLIST_URL)
                                                    .setTracks(this,
                                                       R.array.Radio94520_track_files,
                                                       R.array.Radio94520_track_titles,
                                                       R.array.Radio94520_track_descriptions,
                                                       R.array.Radio94520_track_types)
                                                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                                                    .setPlaylistMode(getPlaylistMode())
                                                    .setRepeatMode(RepeatMode.OFF)
                                                    .setOwner(getClass().getName())
                                                    .build();
                refreshList(lv);
            }
        } else {
            // While the manager is busy, a fresh create works out expandability itself, since it
            // has no saved flag, and a recreated one keeps the restored flags. Progress is shown
            // only while an expand is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94520_track_types, R.array.Radio94520_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio94520_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycle.onActivityCreated(this);

        ActivityInitializer.initialize(this);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu belongs to the list registered in onCreate, whose menu info is
        // an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Nothing is added when there is no playlist or the index is invalid. An index whose item
        // is null gets only the generic title and the ringtone, sound and share entries.
        int id = contextMenuInfo.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only when telephony is present, matching the check in
                // setItemAsRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
                }

                // Play, pause and stop as the player's state allows, then the cache entries.
                if (item != null) {
                    int position = contextMenuInfo.position;
                    // The current track while playing gets pause and stop, the current track while
                    // paused gets resume and stop, and any other row gets play now.
                    boolean isCurrentTrack = isServicePlayingPlaylist() && playlist.isCurrentIndex(id);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause_live_play);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop_live_play);
                    } else if (isCurrentTrack && (audioService.getPlayerState() == PlayerState.Paused)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_next_song);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop_live_play);
                    } else {
                        menu.add(14, position, 0, R.string.audio_context_menu_play_now);
                    }
                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                        String uri = item.getUri();
                        // A download in progress offers only cancel, a cached file offers restart
                        // and delete, and any other item offers the two download choices. isCached
                        // is false without a bound cache service, so the download choices appear
                        // then.
                        if ((audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING)) {
                            menu.add(13, position, 0, R.string.audio_context_menu_remove_from_cache);
                        } else if (isCached(uri)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_restart_download);
                            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_data);
                        } else {
                            menu.add(11, position, 0, R.string.audio_context_menu_cache);
                            menu.add(12, position, 0, R.string.audio_context_menu_cache_for_offline);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Under the managed-dialog scheme each id is created once and then refilled in
        // onPrepareDialog every time it is shown.
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;
            
        case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState read views
                // from it. Both the OK and the cancel listener receive this activity.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new Radio94520ClickClearFlag(this))
                       .setOnCancelListener(new Radio94520CancelClearFlag(this)); 
                dialog = builder.create();
            }
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling the progress dialog goes to a listener that receives this activity.
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new Radio94520TaskCancelListener(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuInflater menuInflater = getSupportMenuInflater();
        // The station menu is inflated first and the default menu second; the refresh item is
        // looked up only after both are in.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is fixed when the menu is created, so it carries the track
                    // text of that moment.
                    Intent intent = createShareIntent();
                    actionProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        menuInflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // When refresh progress was requested before the menu existed, it is now placed on the
            // item just found.
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // handled is true only when super reports it so.
        handled = super.onCreateOptionsMenu(menu) || handled;
        return handled;
    }

    @Override 
    protected void onDestroy() {
        // Cancels the info fetch, stops the blink timer and releases the album art drawables. The
        // audio service is only forgotten here; the unbinding happens in onStop.
        ActivityLifecycle.onActivityDestroyed(this);
        
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        
        audioService = null;
        
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
 
    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // A negative index is ignored; otherwise the tapped row plays through playTrack.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, v, position, id);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList can restore it once the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                handled = true;
            }
            break;
            
        case R.id.share:
            {
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
            }
            break;

        // The shuffle items leave handled false, so after the mode change they are also offered to
        // ActionBarHelper and super.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
            
        // The repeat items are handled only when a playlist exists; otherwise they fall through to
        // the helper and super without any change.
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

        case R.id.goto_current_track:
            // This item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        default:
            break;
            
        }
        // Items not handled above go to ActionBarHelper, then to super.
        handled = handled || ActionBarHelper.handleMenuItem(this, item);
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override 
    protected void onPause() {
        ActivityLifecycle.onActivityPaused(this);
        super.onPause();
        // On every pause, the first visible row and its offset are saved, along with the
        // playlist's player state and current index.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of the five optional fields shows its heading, divider and
        // text only when it is non-empty, and the title falls back to the no-title string. For the
        // progress dialog, this starts the fetch.
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is true and the dialog view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist); 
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum); 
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear); 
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast); 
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription); 
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the dialog's layout pass
                            // instead of during this call.
                            scrollView.post(new Radio94520TrackInfoScroller(this, scrollView));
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts each time this dialog is prepared: a remote task for live streams,
            // a metadata task on an asset descriptor for bundled files, and a local task for
            // everything else. Each listener receives the activity and the item.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;           
                    Radio94520MetadataLoadListener listener = new Radio94520MetadataLoadListener(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;           
                    Radio94520TrackInfoLoadListener listener = new Radio94520TrackInfoLoadListener(this, item);

                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.getUri();
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder leaves the
                            // uri as is. While the playlist loads, its folder is its id.
                            String folder = (playlist != null) ? playlist.getId() : PLAYLIST_URL;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch then clears the task and the item, and posts a runnable that
                            // shows the dialog for the item.
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException ix) {
                            ix.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio94520ShowInfoDialogRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted and runs after this callback
                // returns.
                if (handler != null) {
                    handler.post(new Radio94520TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        
        handled = super.onPrepareOptionsMenu(menu) || handled;
        return handled;
    }
    
    @Override
    protected void onRestart() {
        // Acts only for an expandable playlist. An expanded playlist is expanded again and a saved
        // one is reloaded with the one-day age; any other status does nothing.
        super.onRestart();
        
        if (playlistExpandable) {
            ActivityLifecycle.onActivityRestarted();
            
            PlaylistStatus status = Radio94520_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRY_MILLIS);
            } 
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only the list state is read here, since the other fields were restored in onCreate;
        // onResume applies it afterwards.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityLifecycle.onActivityResumed(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate and onRestoreInstanceState. trackInfoItem is
        // stored only while a fetch is under way, so a null value on restore means there was none.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
      
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view only while the dialog shows; otherwise it
                // is not written and restores as 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        // Binds to the audio service at most once per start, registers each receiver that is not
        // registered yet, binds the cache service on every start, and finally refreshes the
        // now-playing display.
        super.onStart();
        
        ActivityLifecycle.onActivityStarted(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the same player-type extra the play
            // button sends.
            Intent intent = new Intent("com.dallerio.radio70.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");
            filter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
            filter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
            filter.addAction("com.dallerio.radio70.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
          
            audioServiceReceiver = new Radio94520AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
          
            setRingtoneReceiver = new Radio94520SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
          
            playlistManagerReceiver = new Radio94520PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service loads this station's cache file once bound.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.LOADED");
            filter.addAction("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
            filter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new Radio94520AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerAppReceiver(cacheServiceReceiver, filter);
        }

        // Without a service this does nothing, because updateNowPlaying needs audioService.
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

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // undoes everything onStart set up.
        super.onStop();
        
        if (playlistExpandable && !Radio94520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
      
        // Unbinds a pending bind too; bindRequested is reset so the next onStart binds again.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The cached views are dropped, so the next start looks them up again and updateNowPlaying
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and refreshPending, so a later start does not show old progress.
        hideRefreshProgress();

        ActivityLifecycle.onActivityStopped(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the service has a current track, this shares its now-playing text, unless that text is
     * empty or equals the no_track string, followed by its URI when the item is linked. Otherwise
     * the playlist's current item is described. When neither yields text, the app name is shared.
     */
    private Intent createShareIntent() {
        String text = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.hasLink()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
            
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item = playlist.getCurrentItem();
            text = describeItem(item);
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Without a menu item yet, only the request is remembered, and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears both the spinner and any pending request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Acts only when the service holds this playlist, and it does not check whether the service is
     * playing. A position of -1 shows 0:00. The progress updater is posted only while the service
     * is playing and the time view exists. The title is written only when the cached view is null.
     */
    final void updateNowPlaying() {
        if ((audioService != null) && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first visible row and its pixel offset, where the offset is 0 when the list has
     * no children. For example, row 12 scrolled 30 px past the top saves index 12 and top -30,
     * which setSelectionFromTop restores.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstListItem = getListView().getChildAt(0);
        int top = (firstListItem == null) ? 0 : firstListItem.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);

                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                ed.commit();
            }
        }
    }
    
    /**
     * Places the playlist in the manager's static slot before the save intent, as expandPlaylist
     * does. The file name literal equals PLAYLIST_FILE.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dallerio.radio70.Radio94520.PlaylistManager.action.SAVE", null, this, Radio94520_PlaylistManager.class);
        intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94520_playlist.json");
        Radio94520_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * True when the service holds the same playlist as this activity, whatever its player state;
     * with no service or no playlist, it is false.
     */
    final boolean isServicePlayingPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }
    
    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
}
