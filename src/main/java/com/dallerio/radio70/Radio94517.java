/*
 * Shows one station's playlist as a list and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate gets the playlist one of two ways: it
 * builds it straight from four resource arrays, or it asks the Radio94517_PlaylistManager service
 * to load or expand a saved JSON copy, whose result comes back later as a broadcast. onStart binds
 * both services and registers four broadcast receivers, and onStop undoes each of them, so the
 * activity hears service events only while it is started. Taps, options items and context-menu
 * items become intents to the services or direct calls on them. Package-private fields such as
 * audioService, playlist, pendingTrackItem and the track-info strings are shared with the
 * Radio94517-prefixed helper objects, each of which is built with this activity.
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

public class Radio94517 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean sAutoStart = true;

	/**
	 * Drives a Radio94517BlinkRunnable built with this activity; onDestroy stops it, so it cannot
	 * run against a destroyed screen.
	 */
	PeriodicTimer blinkTimer;
	/**
	 * updateNowPlaying posts this on currentTimeView with a one-second delay, and only while the
	 * service reports it is playing.
	 */
	Runnable progressUpdater;

	/**
	 * Static, so every instance of this activity shares the same helper; here it only supplies the
	 * action bar label for "list".
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate looks it up through ActionBarHelper only while it is still
	 * -1.
	 */
	int themeId = -1;

	/**
	 * Null until dialog 2 is first created in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * Null until the service connection supplies it, and set back to null in onDestroy; most uses
	 * here check for null before calling it.
	 */
	AudioService audioService;

	/**
	 * At most one sync task at a time: startCacheSync cancels the old one before starting another,
	 * and onStop cancels it and drops it.
	 */
	private Radio94517CacheSyncTask cacheSyncTask;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * one only when its field is null, and onStop unregisters it and nulls the field, so a second
	 * onStart never registers twice.
	 */
	private Radio94517AudioServiceReceiver audioServiceReceiver;

	private Radio94517SetRingtoneReceiver setRingtoneReceiver;

	private Radio94517PlaylistManagerReceiver playlistManagerReceiver;

	private Radio94517AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Stays STREAM until onStart reads the default play mode from PodcastPreferences.
	 */
	private AudioSourceType sourceType = AudioSourceType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * the last one.
	 */
	private Toast toast = null;

	/**
	 * Holds the result of bindService; onStop unbinds only when it is true, because unbinding a
	 * connection that was never bound throws.
	 */
	boolean cacheBound;

	/**
	 * Filled by onRestoreInstanceState or onSaveInstanceState, applied to the list once in
	 * onResume, and then cleared so it is not applied again.
	 */
	private Parcelable listState;

	boolean serviceConnected = false;

	/**
	 * Set as soon as a bind is requested, before the connection arrives, so that onStart and
	 * playTrack do not issue a second bindService in the meantime. onStop unbinds whenever it is
	 * set.
	 */
	private boolean bindRequested = false;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfiguration;

	/**
	 * These four flags gate both the context-menu entries offered in onCreateContextMenu and the
	 * actions taken in onContextItemSelected, for ringtone, notification, alarm and share.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareActionVisible = true;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
	 * be expanded from its resource arrays.
	 */
	private boolean needRefreshAction;

	/**
	 * Non-null only while the options menu has a refresh item; showRefreshIndicator puts the
	 * spinner on it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Created when the activity is constructed, so tasks posted to it run on the main thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * The item whose track info is being fetched. It is saved as "GettingTrackInfo" so a fetch
	 * that is under way survives a restart of the activity.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running track-info task of whichever kind onPrepareDialog chose; onDestroy cancels it.
	 */
	CancellableTask trackInfoTask;

	Playlist playlist;

	/**
	 * A request to show the refresh spinner once the menu item exists; showRefreshIndicator clears
	 * it once the spinner is actually shown.
	 */
	private boolean refreshInProgress;

	AudioCacheService audioCacheService;

	AudioCacheStore cacheStore;

	private boolean playlistExpandable;

	/**
	 * True only when onCreate ran without saved state; refreshList uses it to autoplay once and
	 * then clears it.
	 */
	boolean initialLoad;

	int trackInfoScrollY;

	/**
	 * Added to a list row position to give the playlist index; with offset 0, row 3 is playlist
	 * item 3.
	 */
	private int listOffset;

	/**
	 * Fields for the track info dialog; they are saved and restored through the instance-state
	 * bundle so the dialog can be refilled after a restart.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	boolean showingTrackInfo;

	boolean blinkVisible = false;

	private ServiceConnection audioConnection = new Radio94517AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new Radio94517CacheServiceConnection(this);

	/**
	 * Stays -1 until onCreate reads the rotation of the default display.
	 */
	private int rotation = -1;

	/**
	 * The last title text shown. It is saved as "StatusText" and re-applied in onCreate, so the
	 * title survives a restart.
	 */
	String statusText;

	/**
	 * These views are looked up lazily on first use. onStop nulls trackTitleView and seekBar so
	 * the next use looks them up again.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;

	private ImageView albumArtView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The timer and the updater are built here rather than in onCreate, so both exist before any
	 * lifecycle callback can touch them.
	 */
	public Radio94517() {
		super();
		blinkTimer = new PeriodicTimer(new Radio94517BlinkRunnable(this));
		progressUpdater = new Radio94517ProgressUpdateRunnable(this);
	}

	/**
	 * Builds the share text for one item. Title "Song" with album "A" and year "1970" gives "Song
	 * (A, 1970)"; with only an artist "B" it gives "Song (B)". With no title, the URI is used, or
	 * an empty string if that is also empty. A non-empty result is passed through the listening_to
	 * format string.
	 */
	private String describeTrack(AudioItem item) {
		String song = "";
		if (item != null) {
			song = item.getTitle();
			if (song == null || song.length() <= 0) {
				song = item.getUri();
				if (song != null && song.length() > 0)
					song = item.getUri();
				else
					song = "";
			} else {
				String album = item.getAlbum(), artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					song = song + " (";
					if (hasAlbum) {
						song = song + album;
						if (hasArtist)
							song = song + ", " + artist;
						if (hasYear)
							song = song + ", " + year;
					} else {
						if (hasArtist) {
							song = song + artist;
							if (hasYear)
								song = song + ", " + year;
						} else {
							if (hasYear)
								song = song + year;
						}
					}
					song = song + ")";
				}
				// Items with a link get a space and their URI appended after the parenthesised
				// details.
				if (item.hasLink())
					song = song + (song.length() > 0 ? " " : "") + item.getUri();
			}
		}
		// An empty description stays empty instead of being formatted, so callers can tell there
		// is nothing to describe and fall back to the app name.
		return song.length() > 0 ? getString(R.string.listening_to, song) : "";
	}

	/**
	 * Checks run in a fixed order: external storage must be mounted, a playlist must exist, the
	 * index must hold an item, the item must not be a live stream, and the ringtone type needs
	 * telephony. Only when all of them pass is SetRingtoneService started with the item, the
	 * playlist id used as its folder, and the type; its result comes back as a RINGTONE_SET or
	 * ERROR broadcast to setRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null) {
			
			// An index outside the playlist yields null here, which ends in the could-not-get-item
			// toast rather than an exception.
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null; 
			if (item != null) {
				if (item.getType().isLiveStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
					setRingtoneIntent.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. maxAgeMilliseconds is passed
	 * through as given: onCreate passes 0 while track info is pending or showing, and otherwise
	 * DateUtils.DAY_IN_MILLIS (one day).
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// The intent names Radio94517_PlaylistManager explicitly; the outcome arrives later as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver.
		Intent loadPlaylistIntent = new Intent("com.dallerio.radio70.Radio94517.PlaylistManager.action.LOAD", null, this, Radio94517_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94517_playlist.json");
		loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylistIntent);
	}

	/**
	 * Does nothing for a null list view. The first call creates the adapter; later calls only give
	 * the existing adapter the current playlist, so row views are reused.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			PlaylistAdapter adapter;
			if (getListAdapter() == null) {
				adapter = new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_radio94517);
				setListAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// These per-activity preferences are written by savePlaybackState; missing keys give
			// row 0 at offset 0, which is the top of the list.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// On the first load, start playing the first track if the service is idle
			if (initialLoad && playlist != null && audioService != null) {
				
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Runs once per fresh start. It autoplays track 0 when the service is idle, or
				// when it is busy with a different playlist.
				if (audioService.isIdle() || (audioService.isActive() && !playlistMatches))
					playTrack(0);
				
				// Cleared whether or not playback started, so a later reload of the list never
				// autoplays.
				initialLoad = false;
			}
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's copy, then stores it under
	 * PLAYLIST_MODE in the shared "com.dallerio.radio70.AudioActivity" preferences. commit() writes
	 * synchronously.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);

		// The service may hold a different Playlist object for the same list, so the mode is
		// applied to both copies to keep them in step.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);

		SharedPreferences preferences = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Works like setPlaylistMode but under REPEAT_MODE, and it hands the mode to the service
	 * itself rather than to the service's playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);

		SharedPreferences preferences = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Null and empty messages are ignored. Otherwise the shared toast is created once with empty
	 * text and then reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False without a bound cache service or for a null or empty URI. Otherwise it checks the disk
	 * for the file at the path the cache service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Carries the current track and player state over from the service's playlist, then hands the playlist to the service
	void syncServicePlaylist(Playlist playlist) {
		// Without a service or with a null argument nothing happens. When the service has no
		// playlist, the argument is handed over as it is.
		if (audioService != null && playlist != null) {
			
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// this.playlist is the activity's field and playlist is the argument. When the
				// service copy matches the field's contents, only the player state is carried over
				// below.
				if (!current.contentEquals(this.playlist)) {
					// A service playing some other playlist keeps it: the method returns before
					// handing anything over.
					if (!current.isSamePlaylist(playlist))
						return;

					int index = current.getCurrentIndex(); 
					// The service copy's index is trusted only if it points at the item the
					// service is actually playing. Otherwise the item is looked up in the new
					// playlist, first as an item and then by URI. For example, a track at index 4
					// in the old copy that sits at index 2 in the reordered list resolves to 2.
					if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUri(item.getUri());
						} else
							index = -1;
					}

					// An index of -1 or one outside the new list leaves the new playlist's current
					// index untouched.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				
				playlist.setPlayerState(audioService.getPlayerState());
			}

			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Acts only while the service is bound and playing this playlist. The title is rewritten only
	 * when trackTitleView is null, which is the case after playTrack or onStop cleared it.
	 */
	final void	updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				if (position != -1) {
					String time = TimeFormat.format(position);
					setTimeText(time);
				} else
					setTimeText("0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, and play
	 * in every other case.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean hasActivePlayer = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (hasActivePlayer) {
				playButton.setVisibility(View.GONE);
			} else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (hasActivePlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else
				pauseButton.setVisibility(View.GONE);
		}
	}

	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Relies on refreshList having set the list adapter, since the item is read through it.
	 * startService comes before any bind, so the service stays started on its own after the
	 * activity unbinds.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setResumeSavedPosition(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", trackIndex);
			
			startService(playIntent);
			// Nulling the title view makes updateNowPlaying write the new track's title instead of
			// keeping the old one.
			trackTitleView = null;
			if (!serviceConnected) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Builds a playlist with the station id but without tracks and passes it to the manager
	 * through the static setCurrentPlaylist. The intent carries only the ids of the four resource
	 * arrays, and SAVE_AFTER_EXPANDING asks the manager to write the JSON file once it is done.
	 */
	final void expandPlaylist() {

		Intent loadPlaylistIntent = new Intent("com.dallerio.radio70.Radio94517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94517_PlaylistManager.class);
		
		Playlist playlist = new PlaylistBuilder(this)
				.setId("Radio94517/radio_playlist_464011_378700_94517")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();

		if (playlist != null) {
			Radio94517_PlaylistManager.setCurrentPlaylist(playlist);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94517_track_files);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94517_track_titles);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94517_track_descriptions);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94517_track_types);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94517_playlist.json");
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(loadPlaylistIntent);
			
			// The spinner stays up until hideRefreshIndicator runs, and onStop always calls it.
			showRefreshIndicator();
		} else {
			// If building fails, the list is redrawn from the current playlist so the screen stays
			// usable.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * The order of precedence is the activity's playlist, then the service, then SEQUENTIAL. While
	 * onCreate builds the first playlist the field is still null, so the service's mode or
	 * SEQUENTIAL is used.
	 */
	final PlaylistMode currentPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first visible row and that row's top edge in pixels. A list scrolled so row 5 sits
	 * 12 px above the top saves listIndex 5 and listTop -12, which refreshList feeds back to
	 * setSelectionFromTop.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0); 
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// Player state and current track are written only when a playlist exists; the
				// scroll position is saved either way.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The lifecycle helper is told first, because super.onBackPressed finishes the activity.
		ActivityLifecycle.onActivityBackPressed(this);

		super.onBackPressed();
	}
	
	/**
	 * Returns true when there is no TelephonyManager, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, track 0 is requested. PLAYER_TYPE 3 matches the extra
					// onStart sends when it binds.
					newIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
					newIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
					startService(newIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself.
				// Otherwise only the local cursor moves, and the rows are redrawn to show the new
				// current item.
				if (isPlayingThisPlaylist()) {
					Intent newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(newIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(newIntent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two modes: any mode other than SEQUENTIAL turns shuffle off.
				if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
				// playlist the mode reads as OFF, so the first tap sets ONE_TRACK.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				
				switch (mode) {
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
	 * The menu item id is the row position that onCreateContextMenu stored, and the group id picks
	 * the action, using the same numbers as that method. A known group is reported as handled even
	 * when its check skipped the action; an unknown group returns super's answer.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed)
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					if (notificationAllowed)
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					if (alarmAllowed)
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
							
								String song = describeTrack(audioItem);

								if (song.length() == 0)
									song =  getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, song);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case 6:
					// Opening dialog 3 is what starts the fetch, because onPrepareDialog for that
					// id launches the task for pendingTrackItem.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 differ only in the autoplay flag. Without a bound cache service
				// the same request is sent to AudioCacheService as a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(audioItem.getUri(), false, true);
							else {
								Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(audioItem.getUri(), false, false);
							else {
								Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.getUri());
					}
					break;
				// Groups 14 and 15 both start the chosen row at once.
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					// Groups 16 and 17 act only on the row that is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null) {
						boolean have_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (have_playlist) {
							boolean is_current_track = playlist.isCurrentIndex(index);
							if (is_current_track) {
								audioService.refreshPlaylist();
								audioService.setResumeSavedPosition(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean have_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (have_playlist) {
							boolean is_current_track = playlist.isCurrentIndex(index);
							if (is_current_track) {
								audioService.refreshPlaylist();
								audioService.setResumeSavedPosition(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						
						boolean changed = false;

						boolean have_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
						// For the row playing now, playback is rewound and its saved progress
						// reset to 0. For any other row only the progress is reset, which needs
						// the cache service. The rows are redrawn only if something changed.
						if (have_playlist && playlist.isCurrentIndex(index)) {
							audioService.refreshPlaylist();
							audioService.setResumeSavedPosition(false);
							
							audioService.rewind();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deleting goes through the bound cache service when there is one, and otherwise
				// through a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.getUri());
							else {
								Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
		        	handled = super.onContextItemSelected(item);
		            return(handled);
			}
			handled = true;
		} else
			handled = super.onContextItemSelected(item);
		return(handled);
	}

	/**
	 * Steps run in order: controls inflated into the stub, buttons wired, theme and action bar
	 * set, saved state restored, the playlist source chosen, and finally the volume stream and
	 * display rotation set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID tells the stub to leave the inflated layout's own id on the new view.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView)inflated.findViewById(R.id.track_title); 
				if (titleView != null) {
					try {
						// parseColor throws IllegalArgumentException for a string it cannot parse;
						// the catch swallows it and the title keeps the layout's color.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						;
					}
				}
			}
				
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (themeId  == -1)
			themeId = ActionBarHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, activityHelper.getActionBarLabel(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		// True when saved state holds a pending fetch or an open track info dialog; this makes the
		// playlist load ask for a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;

		initialLoad = savedInstanceState == null;
		
		// When the manager is already loading or expanding, as after a rotation during a load, no
		// second request is made; the result still arrives through the receiver.
		if (!Radio94517_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94517_track_types, R.array.Radio94517_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
			} else  {
				// A playlist that cannot be expanded is built straight from the four resource
				// arrays and shown at once.
				playlist = new PlaylistBuilder(this)
				.setId("Radio94517/radio_playlist_464011_378700_94517")
				.setTracks(this,
						R.array.Radio94517_track_files,
						R.array.Radio94517_track_titles,
						R.array.Radio94517_track_descriptions,
						R.array.Radio94517_track_types
						)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
	
				refreshList(listView);
			}
		} else {
			// Only a fresh start works out whether the playlist is expandable; with saved state
			// the restored flags stand.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio94517_track_types, R.array.Radio94517_track_files);
			if (Radio94517_PlaylistManager.isExpanding(this))
				showRefreshIndicator();
		}
		
		// From here on, the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycle.onActivityCreated(this);

		ActivityInitializer.initialize(this);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Each entry stores info.position as its item id, and onContextItemSelected adds listOffset
	 * back. An index outside the playlist gets no entries beyond the header added by super.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only with telephony, matching the check in setAsRingtone;
			// notification and alarm sounds need no telephony.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);

			if (audioItem != null) {
				// Play options: the row playing now can be paused (16) or stopped (17), any other
				// row played (14, and 15 while this playlist plays).
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && audioService.isPlaying()) {
					menu.add(16, info.position, 0, R.string.audio_context_menu_pause_live_play);
					menu.add(17, info.position, 0, R.string.audio_context_menu_stop_live_play);
				} else {
					menu.add(14, info.position, 0, R.string.audio_context_menu_play_now);
					if (isPlayingThisPlaylist() && audioService.isPlaying())
						menu.add(15, info.position, 0, R.string.audio_context_menu_play_next_song);
				}
				// Cache options follow the row's cache entry; live streams are never cached.
				if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
					// Without a bound cache service the state reads NONE and isCached is false, so
					// only the two cache entries (11 and 12) appear.
					CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioItem.getUri()) : CacheState.NONE;
					if (cacheState == CacheState.DOWNLOADING)
						menu.add(13, info.position, 0, R.string.audio_context_menu_remove_from_cache);
					else if (isCached(audioItem.getUri()))
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached_data);
					else if (cacheState != CacheState.QUEUED) {
						menu.add(11, info.position, 0, R.string.audio_context_menu_cache);
						menu.add(12, info.position, 0, R.string.audio_context_menu_cache_for_offline);
						if (audioService != null && (cacheState == CacheState.CANCELLED || cacheState == CacheState.ERROR))
							menu.add(18, info.position, 0, R.string.audio_context_menu_restart_download);
					}
				}
			}
		}
	}

	/**
	 * Dialog ids: 3 is the track info progress dialog, whose cancel listener cancels the task; 2
	 * is the track info dialog, filled in onPrepareDialog; 0 is the about dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Radio94517CancelTaskOnCancelListener(this));
				return(progressDialog);
			case 2:
		    	// Activity-managed dialogs are created once and then reused, so the view is kept
		    	// in trackInfoView for onPrepareDialog to refill on each showing.
		    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    return(builder
			    		.setTitle(R.string.track_info_dialog_title)
			    		.setView(trackInfoView)
			    		.setPositiveButton(android.R.string.ok, new Radio94517ClearFlagOnClickListener(this))
			    		.setOnCancelListener(new Radio94517ClearFlagOnCancelListener(this))
			            .create());
			case 0:
				return(DialogFactory.create(this));
		}
		return(super.onCreateDialog(id));
	}

	/**
	 * Prefers the service's now-playing text, but skips the no_track placeholder, and adds the URI
	 * for linked items. With nothing playing, it describes the playlist's current item. If the
	 * text is still empty, it falls back to the app name.
	 */
	private Intent createShareIntent() {
		String song = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				song = getString(R.string.listening_to, title);

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasLink())
					song = song + (song.length() > 0 ? " " : "") + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1)
			song = describeTrack(playlist.getCurrentItem());

		if (song.length() == 0)
			song = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_TEXT, song);
		return(shareIntent);
	}

	/**
	 * The share provider receives an intent built when the menu is created, so the shared text
	 * reflects the track at that moment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept and given the spinner if one was requested before the menu
		// existed. Otherwise the item is removed and refreshMenuItem is nulled, so
		// showRefreshIndicator only records the request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshIndicator();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return(super.onCreateOptionsMenu(menu));
	}

	/**
	 * The lifecycle helper is notified before super. The fetch task, pending item, blink timer and
	 * service reference are then dropped, so no late callback finds live references on this
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycle.onActivityDestroyed(this);

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		blinkTimer.stop();
		
		this.audioService = null;

		// The album art image and background are cleared along with the reference to the view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		
		// A negative index is ignored, so a tap on a row before the offset plays nothing.
		int index = position + listOffset;
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

    	switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
				handled = true;
			break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
			break;
			// The shuffle cases leave handled false, so ActionBarHelper and super still receive the
			// item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
			break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only when a playlist exists; otherwise they go
				// on to ActionBarHelper and super.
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
				if (playlist != null) {
					AudioService audioService = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
    	}
    	
    	// The || chain short-circuits: ActionBarHelper sees only items not handled above, and
    	// super sees only items the helper did not handle.
    	if (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item))
    		handled = true;
    	return handled;
	}

	@Override
	protected void onPause() {
		ActivityLifecycle.onActivityPaused(this);
		
		super.onPause();
		// Scroll position and player state are saved on every pause, so refreshList can restore
		// them after a reload.
		savePlaybackState();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Runs only while the dialog is meant to show track info and its view exists. The
				// title falls back to track_has_no_title when it is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text); 
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text); 

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text); 

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text); 

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text); 
					
					// Each optional field hides or shows its heading, divider line and text
					// together, so an empty field leaves no gap in the dialog.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll task is posted rather than run, so it runs on a later
							// pass of the main loop, after this setup has finished.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Radio94517ScrollToPositionTask(this, scrollView));
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// The task is chosen by source. Live streams get RemoteTrackInfoTask on the URI,
				// assets get MetadataTask on an asset file descriptor, and anything else gets
				// LocalTrackInfoTask on the URI.
				AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.getType().isLiveStream())
					{
						pendingTrackItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio94517MetadataDialogListener(this, item));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.getUri()});
					}
					else
					{
						pendingTrackItem = item;
						Radio94517TrackInfoDialogListener callback = new Radio94517TrackInfoDialogListener(this, item);
						if (item.isAsset())
						{
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							try {
								String name = item.getUri();
								// While the playlist loads, its folder is its id.
								String folder = playlist != null ? playlist.getId() : "Radio94517/radio_playlist_464011_378700_94517";
								// The asset path is folder + "/" + URI, so folder
								// "Radio94517/radio_playlist_464011_378700_94517" with URI
								// "track.mp3" opens
								// "Radio94517/radio_playlist_464011_378700_94517/track.mp3". An
								// empty folder leaves the URI on its own.
								if (folder != null && !"".equals(folder))
									name = folder + "/" + name;
								
								metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								
								if (handler != null)
									handler.post(new Radio94517ShowTrackInfoTask(this, item));
							}
						}
						else
						{
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
							trackInfoTask = localTask;
							localTask.execute(new String[]{item.getUri()});
						}
					}
				}
				else
				{
					// With no pending item, as when the dialog is re-shown without one, an error
					// task is posted instead.
					if (handler != null)
						handler.post(new Radio94517ShowTrackErrorTask(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override 
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded here. EXPANDED expands again, SAVED reloads the
		// JSON with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycle.onActivityRestarted();
	
			PlaylistStatus status = Radio94517_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onStart and before onResume, so the list state waits in listState until
		// onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected  void onResume() {
		super.onResume();

		// Applied only once, then cleared, so later resumes keep the user's own scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycle.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		
		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Scroll Y is saved only while the track info dialog is showing; otherwise the key is
		// missing and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		// The refresh flags are saved so that onCreate and onCreateOptionsMenu can restore the
		// spinner and the refresh item after a restart.
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycle.onActivityStarted(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		sourceType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent carries action START and PLAYER_TYPE 3. bindService does not deliver it
		// as a start command; playback is started separately with startService.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.dallerio.radio70.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Service state, now-playing text, position, track change and error broadcasts all go
			// to one receiver; onStop unregisters it.
			IntentFilter audioFilter = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dallerio.radio70.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio94517AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio94517SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerAppReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playerListFilter = new IntentFilter("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playerListFilter.addAction("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playerListFilter.addAction("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playerListFilter.addAction("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playerListFilter.addAction("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.ERROR");
			playerListFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio94517PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerAppReceiver(playlistManagerReceiver, playerListFilter);
		}

		// The cache service is bound and its broadcasts received the same way, so the station's
		// cache file is loaded and the cache-sync task keeps the rows in line with it.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.SAVED");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver is given the activity through its field before it is registered, so it
			// has the reference before the first broadcast can arrive.
			audioCacheServiceReceiver = new Radio94517AudioCacheServiceReceiver();
			audioCacheServiceReceiver.activity = this;
			registerAppReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// Refreshes the time and buttons at once if the service is already bound; otherwise
		// nothing happens until it connects.
		updateNowPlaying(); 
	}

	@Override
	protected void onStop() {
		// super.onStop runs first here; the cleanup below then undoes each step of onStart.
		super.onStop();
				
		// An expandable playlist is saved on every stop, unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio94517_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A pending bind is undone too; bindRequested is reset so the next onStart binds again.
		if (bindRequested) {
			unbindService(audioConnection);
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

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// The views are nulled so the next start looks them up again, and updateNowPlaying
		// rewrites the title.
		trackTitleView = null;

		seekBar = null;
		
		hideRefreshIndicator();

		ActivityLifecycle.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}

	/**
	 * (Re)starts the cache-sync task, which brings the cache entries in line with storage and
	 * with what the audio service is playing.
	 */
	void startCacheSync() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		// The activity is handed to the task through its field before execute, so the task has it
		// when its work begins.
		cacheSyncTask = new Radio94517CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * From Android 13, RECEIVER_NOT_EXPORTED is required for the app's own broadcasts; older
	 * versions have only the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Clears both the spinner and the pending request, so a later onCreateOptionsMenu does not
	 * show the spinner again.
	 */
	final void hideRefreshIndicator() {

		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshInProgress = false;
	}

	/**
	 * If the layout has no time_current view, the call does nothing.
	 */
	void setTimeText(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other type throws
	 * IllegalArgumentException, and setAsRingtone passes only these three.
	 */
	private String ringtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	void setTrackTitle(String value) {
		// statusText is recorded even when there is no title view, so the saved state still
		// carries the text.
		statusText = value;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	final void showRefreshIndicator() {
		// Without the menu item yet, remember to show the indicator once the options menu is created
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// Once the spinner is on the item, the pending flag is cleared. After a restart,
			// onCreate shows it again if the manager is still expanding.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * The playlist itself is not put in the intent. It is handed over through the static
	 * setCurrentPlaylist before the SAVE intent is started, and it is written to the same JSON
	 * file that loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.dallerio.radio70.Radio94517.PlaylistManager.action.SAVE", null, this, Radio94517_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94517_playlist.json");
		Radio94517_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
}
