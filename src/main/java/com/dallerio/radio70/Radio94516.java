/*
 * Shows one radio station's track list and lets the user play, pause, step through, share, cache
 * and inspect its tracks. The list comes from one of two places. A non-expandable playlist is
 * built at once from resource arrays. An expandable one is loaded or expanded by
 * Radio94516_PlaylistManager, with the reply arriving as a broadcast. Playback is sent as intents
 * to AudioService, and the activity also binds to it and to AudioCacheService so it can read their
 * state. onStart binds both services and registers four receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so they exist only between those two calls. The fields playlist,
 * audioService and audioCacheService are shared state that the helper objects built with this
 * activity can reach.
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

public class Radio94516 extends SherlockListActivity implements View.OnClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares it; in the code here it only supplies the
	 * action bar label in onCreate.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * The track-info fields are drawn into dialog 2 by onPrepareDialog. Each one is written in
	 * onSaveInstanceState and read back in onCreate, so an open info dialog keeps its text across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Taken from the dialog's scroll view in onSaveInstanceState and read back in onCreate,
	 * defaulting to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched or shown. When it is non-null at save time it goes into
	 * the bundle as "GettingTrackInfo", and onCreate then forces a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	/**
	 * True only when onCreate had no saved bundle. refreshListAdapter clears it after its one
	 * auto-play check.
	 */
	boolean initialLoad;
	/**
	 * Decides whether the playlist goes through the manager service, whether onStop saves it and
	 * whether onRestart reloads it. It is carried across recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * The last title given to setTrackTitle. It is saved even when no title view was found, so
	 * onCreate can put it back.
	 */
	String statusText;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * The same connection object must be handed to both bindService and unbindService, so each
	 * connection is created once per activity.
	 */
	private ServiceConnection audioServiceConnection = new Radio94516AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new Radio94516CacheServiceConnection(this);
	PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94516BlinkRunnable(this));
	/**
	 * Posted on currentTimeView with a 1000 ms delay by updateNowPlaying while the service is
	 * playing.
	 */
	Runnable positionUpdater = new Radio94516ProgressUpdateRunnable(this);
	/**
	 * -1 until onCreate resolves it. It is used for the action bar theme and for the app-name
	 * fallback in share text.
	 */
	int themeId = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private AudioSourceType playbackMode = AudioSourceType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is cleared in onStop. bindRequested is set whenever bindService is called on
	 * the audio connection and stops onStart and playTrack from binding twice; onStop unbinds only
	 * when it is set.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag gates the matching context-menu entries and is checked again when an entry is
	 * picked. shareActionPresent decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionPresent = true;
	boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it from onPrepareDialog run on the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state taken from the bundle. It is applied once in onResume and then set to
	 * null.
	 */
	private Parcelable savedListState;
	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item. startProgressWhenReady
	 * remembers a spinner request made before that, and needRefreshAction decides whether the item
	 * is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to every list row position to get the playlist index. Context-menu item ids hold the
	 * raw row position, and the offset is added only when an item is picked.
	 */
	int listOffset;
	Playlist playlist;
	AudioCacheStore cacheStore;
	private Radio94516CacheSyncTask cacheSyncTask;
	/**
	 * The running track-info lookup. Keeping it lets onDestroy cancel it.
	 */
	CancellableTask trackInfoTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Null until the service is bound, and cleared again in onDestroy. Every use is guarded for
	 * null.
	 */
	AudioService audioService;
	private Radio94516AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService, so onStop unbinds the cache connection only after a
	 * bind that succeeded.
	 */
	boolean cacheBound;
	AudioCacheService audioCacheService;
	private Radio94516SetRingtoneReceiver setRingtoneReceiver;
	private Radio94516PlaylistManagerReceiver playlistManagerReceiver;
	private Radio94516AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A" and year "1971"
	 * give "Song (A, 1971)". A linked item also gets " " plus its uri. An item with no title falls
	 * back to its uri. A non-empty body is wrapped in R.string.listening_to; a null item, or one
	 * with no title and no uri, yields "".
	 */
	private String describeTrack(AudioItem audioItem) {
		String listeningTo = "";

		if (audioItem != null) {
			listeningTo = audioItem.getTitle();

			if (listeningTo != null && listeningTo.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of the three fields is
				// non-empty. For example, title "Song" with only album "B" gives "Song (B)", and
				// title "Song" with none of the three gives just "Song".
				if (haveArtist || haveAlbum || haveYear) {
					listeningTo += " (";
		
					// try to format list optimally
					if (haveArtist) {
						listeningTo += artist;
						
						if (haveAlbum) {
							listeningTo += ", " + album;
						}
		
						if (haveYear) {
							listeningTo += ", " + year;
						}
					}
					else if (haveAlbum) {
						listeningTo += album;
						
						if (haveYear) {
							listeningTo += ", " + year;
						}
					}
					else if (haveYear) {
						listeningTo += year;
					}
					
					listeningTo += ")";
				}

				// The link is added only on the titled path. An untitled item goes to the else
				// branch and uses its uri alone, so the uri never appears twice.
				if (audioItem.hasLink()) {
					listeningTo += listeningTo.length()>0 ? " " : "";
					listeningTo += audioItem.getUri();
				}
			}
			else {
				listeningTo = audioItem.getUri();
				if (listeningTo == null || listeningTo.length() <= 0) {
					listeningTo = "";
				}
				else {
					listeningTo = audioItem.getUri();
				}
			}
		}
		
		// An empty result stays "" instead of being wrapped, so callers can test its length and
		// fall back to the app name.
		listeningTo = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
		return listeningTo;
	}

	/**
	 * Checks run in a fixed order: storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs a phone. Only when all pass is the work
	 * handed to SetRingtoneService. Its answer comes back as a RINGTONE_SET or ERROR broadcast,
	 * which reaches setRingtoneReceiver only between onStart and onStop.
	 */
	private void setTrackAs(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) { // we can read and write the media
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
					
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager constants, so callers must pass only those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneService = new Intent(this, com.dallerio.radio70.SetRingtoneService.class);
						// The AudioItem travels as a Parcelable extra together with the playlist
						// id as its folder and the ringtone type.
						setRingtoneService.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneService.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						setRingtoneService.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneService);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * maxAge is in milliseconds. 0 forces a fresh load, and DateUtils.DAY_IN_MILLIS accepts a saved
	 * file up to a day old. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// The explicit component routes the action to Radio94516_PlaylistManager. The same json
		// filename is used by expandPlaylist and savePlaylist, so all three must agree.
		Intent loadPlaylistIntent = new Intent("com.dallerio.radio70.Radio94516.PlaylistManager.action.LOAD", null, this, Radio94516_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94516_playlist.json");
		loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * The adapter is created on the first call only. Later calls swap the playlist into the
	 * existing adapter, which keeps the ListView's adapter instance.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94516));
			}
			else {
				PlaylistAdapter currentAdapter = (PlaylistAdapter)getListAdapter();
				if (currentAdapter != null) {
					currentAdapter.setPlaylist(playlist);
				}
			}

			// restore list position
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Uses getListView() rather than the listView argument, so the argument only has
				// to be non-null.
				getListView().setSelectionFromTop(position, top);
			}

			// initialLoad is true only on a fresh launch. Track 0 starts only when the service
			// is idle, or is active with another playlist. Clearing the flag limits this to once
			// per launch.
			if (initialLoad && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isActive() && !same)) {
					// Plays index 0 on a fresh launch when the service is idle, or when it is
					// active on another playlist. A service already playing this playlist is left
					// alone.
					playTrack(0); // always play first track
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * The mode is set on both the local playlist and the service's playlist, which may be separate
	 * objects, so they cannot drift apart.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist audioListPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioListPlaylist != null) {
			audioListPlaylist.setPlaylistMode(playlistMode);
		}
		// Stored by enum name() under "PLAYLIST_MODE" with a synchronous commit, so renaming a
		// PlaylistMode constant would break values already saved.
		final SharedPreferences prefs = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the shuffle box passes a message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		// Saved under "REPEAT_MODE" in the same preferences file as the playlist mode, again by
		// enum name().
		final SharedPreferences prefs = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service's playlist is this one. In every
		// other case, play shows, so exactly one of the two buttons is visible.
		boolean showPauseButton = playing && isPlayingThisPlaylist();

		// The buttons are looked up lazily and cached, because they live in the controls layout
		// inflated from a ViewStub in onCreate.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the track has already been downloaded to the audio cache
	boolean isCached(String uri) {
		// True only when the cache service is bound and the file at the path it reports for the
		// uri exists on disk. Without a bound cache service every track counts as not cached.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist cursor moves even when no audio service is bound and nothing else
			// happens.
			playlist.setCurrentIndex(trackIndex);
		}

	    // Reads the item through the list adapter, so refreshListAdapter must already have set it.
	    AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
	    if (audioItem != null) {
			if (audioService != null) {
	    		// first make sure service playlist is updated
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setResumeSavedPosition(false);
				Intent audioListIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioListIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", trackIndex);
				startService(audioListIntent);
				// Clearing the cached view makes updateNowPlaying take its setTrackTitle branch.
				// That branch runs only when this reference is null.
				trackTitleView = null; // get a new reference when we need it
				// The first bind happens here when onStart's bind has not happened. Once bound,
				// only the display is refreshed.
				if (!serviceBound) { // if starting service for the first time
					bindRequested = true;
					bindService(audioListIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else { // already bound, just refresh the now playing info
					updateNowPlaying();
				}
			}
	    }    	
	}

	void setCurrentTime(String time) {
        // Looked up on first use, because the time view belongs to the controls inflated from the
        // stub.
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(time);
        }
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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

	void setTrackTitle(String title) {
		statusText = title;
		// If the view is not found, only statusText changes, and it still reaches the saved
		// bundle.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final void expandPlaylist() {
		// Uses the application context, so the intent does not hold this activity.
		Intent loadPlaylistIntent = new Intent("com.dallerio.radio70.Radio94516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94516_PlaylistManager.class);

		// Unlike onCreate, no tracks are set here. The manager gets the resource array ids as
		// extras and fills the playlist from them.
		Playlist radio94516Playlist = new PlaylistBuilder(this)
				.setId("Radio94516/radio_playlist_464011_378700_94516")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();

		if (radio94516Playlist != null) {
			// The playlist goes to the manager through a static setter and is stored before
			// startService sends the request.
			Radio94516_PlaylistManager.setCurrentPlaylist(radio94516Playlist);
			
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94516_track_files);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94516_track_titles);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94516_track_descriptions);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94516_track_types);
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94516_playlist.json");
			// With SAVE_AFTER_EXPANDING the expanded list is written to the same json file that
			// loadPlaylist reads back.
			loadPlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(loadPlaylistIntent);
			
			// The spinner stays on until hideRefreshProgress runs. If the menu does not exist yet,
			// the request is held in startProgressWhenReady.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();		
			// When the builder returns null, the list is redrawn with whatever playlist is already
			// held.
			refreshListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;

		if (playlistMode == null) {
			// Order of precedence: the local playlist, then the service, then SEQUENTIAL. For
			// example, before any load, with the service bound in SHUFFLE, the result is SHUFFLE.
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePreferences() {
		// Stores the first visible row and its pixel top, which is negative when that row is
		// partly scrolled off. Row 5 shifted up 20 px is saved as listIndex 5 and listTop -20, and
		// refreshListAdapter feeds these to setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int offsetInPixels = (v == null) ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", offsetInPixels );
				// Player state and current track are written only when a playlist exists. Any
				// earlier values are left as they were.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// False while the service is unbound or no playlist is loaded. In that state prev and next
		// only move the local cursor.
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}	

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE makes this false,
		// which hides and refuses the ringtone option.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private Intent createShareIntent() {
		String listeningTo = "";

		// The service's current track comes first, whichever playlist it belongs to. The no_track
		// placeholder is skipped but a link is still appended. Without a current track in the
		// service, the local cursor is described through describeTrack. If both give nothing, the
		// app name is used.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				listeningTo += getString(R.string.listening_to, title);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasLink()) {
				listeningTo += listeningTo.length() > 0 ? " " : "";
				listeningTo += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningTo = describeTrack(playlist.getCurrentItem());
		}

		if (listeningTo.length() == 0) { // return to app default if not playing
			listeningTo = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

		return shareIntent;
	}

	private void showRefreshProgress() {
		// When the menu is not built yet, the request is only recorded, and onCreateOptionsMenu
		// replays it once it has the refresh item.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clears any pending request too, so a spinner asked for before the menu existed will not
		// appear later.
		startProgressWhenReady = false;
	}
	
	final void updateNowPlaying() {
		// Does nothing unless the service is playing this station's playlist, so another station's
		// progress is never shown here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
			 	if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 from the service is shown as "0:00"; any other value goes
				// through TimeFormat.format.
				int current = audioService.getPosition();
				if (current != -1) {
					setCurrentTime(TimeFormat.format(current));
				}
				else {
			        setCurrentTime("0:00");
				}

				// setCurrentTime has just looked up currentTimeView, so the updater is posted only
				// when that view exists.
				if (audioService.isPlaying()) { // keep the position display updating
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else {	        
		        setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.dallerio.radio70.Radio94516.PlaylistManager.action.SAVE", null, this, Radio94516_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94516_playlist.json");
		// The current playlist is passed to the manager through the static setter before the SAVE
		// intent is sent.
		Radio94516_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Lifecycle tracking is told first, because super.onBackPressed finishes the activity.
		ActivityLifecycle.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
	
	        if (id == R.id.play) { // start/restart current playlist
	        	if (audioService != null) {
        			audioService.setPlaylist(playlist); // make sure service playlist is updated
		            audioService.refreshPlaylist();
		            Intent audioListIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            // Play resumes at the playlist's current index, or at 0 when no playlist is
		            // loaded. PLAYER_TYPE carries the same value as the bind intent in onStart.
		            audioListIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            audioListIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
		            startService(audioListIntent);
		        }
	        }
	        else if (id == R.id.pause) { // pause current playlist
	        	if (audioService != null) {
		            // Pause and stop go to the service whatever playlist it is playing.
		            Intent audioListIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(audioListIntent);
		        }
	        }
	        else if (id == R.id.stop) { // stop current playlist
	        	if (audioService != null) {
	        		Intent audioListIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(audioListIntent);
		        }
	        }
	        else if (id == R.id.prev) { // previous track
	        	// When the service plays this playlist, the step is done by the service. Otherwise
	        	// only the local cursor moves, and the rows are redrawn so the list reflects the
	        	// new index.
	        	if (isPlayingThisPlaylist()) { 
	        		Intent audioListIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(audioListIntent);
	        	}
	        	else if (playlist != null) {
		        	playlist.moveToPrevious();
		        	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
		        	if (listAdapter != null) {
				        listAdapter.notifyDataSetChanged();
		        	}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        }
			else if (id == R.id.next) { // next track
	        	if (isPlayingThisPlaylist()) { 
	        		Intent audioListIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(audioListIntent);
	        	}
	        	else if (playlist != null) {
		        	playlist.moveToNext(AdvanceReason.MANUAL);
		        	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
		        	if (listAdapter != null) {
				        listAdapter.notifyDataSetChanged();
		        	}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else if (id == R.id.indicator_shuffle_box) {
	        	// Any mode other than SEQUENTIAL counts as shuffled, so the tap switches it to
	        	// SEQUENTIAL.
	        	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	        		setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        }
	        else if (id == R.id.indicator_repeat_box) {
	        	// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist,
	        	// the mode is taken as OFF, so the first tap gives ONE_TRACK.
	        	switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
	        		case OFF:
	        			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        			break;
	        		case ONE_TRACK:
	        			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        			break;
	        		case ALL_TRACKS:
	        			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        			break;
	        	}
	        }
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		
	    // onCreateContextMenu stores the raw row position as the item id and the action as the
	    // group id. The offset is added here to reach the playlist index.
	    int position = item.getItemId();
	    if (position != -1) { // we've selected an item from the list
	    	position += listOffset;
	    	switch (item.getGroupId()) {
		    	case 1:
		    		if (ringtoneEnabled) {
		    			setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
		    		}
		    		break;
		    	case 2:
		    		if (notificationSoundEnabled) {
		    			setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
		    		}
		    		break;
		    	case 3:
		    		if (alarmSoundEnabled) {
		    			setTrackAs(position, RingtoneManager.TYPE_ALARM);
		    		}
		    		break;
		    	case 4:
		    		if (shareEnabled) {
		    	        Intent intent = null;
		    			
						if (playlist != null) {
							AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;

							if (audioItem != null) {
								// Same text as the share action, but for the long-pressed row
								// instead of the playing track. It falls back to the app name when
								// describeTrack returns "".
								String listeningTo = describeTrack(audioItem);

								if (listeningTo.length() == 0) { // fall back to the app name
									listeningTo = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

		    			if (intent != null) {
		    				startActivity(intent);
		    			}
					}
		    		break;
		    	case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// Only the item is stored here. Showing dialog 3 makes onPrepareDialog
							// start the lookup for it.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
		    		break;
		    	case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						// 11 caches and plays, 12 caches for offline; they differ only in the last
						// argument and the AUTOPLAY extra. When the cache service is not bound,
						// the same request is sent as a DOWNLOAD intent instead.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else {
								Intent downloadAudioIntent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadAudioIntent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
								downloadAudioIntent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", true);
								startService(downloadAudioIntent);
							}
						}
					}
		    		break;
		    	case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else {
								Intent downloadAudioIntent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadAudioIntent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
								downloadAudioIntent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", false);
								startService(downloadAudioIntent);
							}
						}
					}
		    		break;
		    	case 13:
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
		    		break;
		    	case 14:
					playTrack(position);
		    		break;
		    	case 15:
					playTrack(position);
		    		break;
		    	case 16:
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop act only when the row is the service's current track
							// in this same playlist. The menu offers them only in that case.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				        		audioService.refreshPlaylist();
				        		audioService.setResumeSavedPosition(false);
					            Intent audioListIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					            startService(audioListIntent);
							}
						}
					}
		    		break;
		    	case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				        		audioService.refreshPlaylist();
				        		audioService.setResumeSavedPosition(false);
					            Intent audioListIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					            startService(audioListIntent);
							}
						}
					}
		    		break;
		    	case 18:
					if (audioService != null && playlist != null) {
						boolean refreshList = false;
						// On the current track the service rewinds and the cached progress is
						// reset to 0. For any other row only the cached progress is reset, and
						// only when the cache service is bound. The list is redrawn only if
						// something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			        		audioService.refreshPlaylist();
			        		audioService.setResumeSavedPosition(false);
			        		audioService.rewind();
							refreshList = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
								refreshList = true;
							}
						}
						if (refreshList) {
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
				        	if (listAdapter != null) {
						        listAdapter.notifyDataSetChanged();
				        	}
						}
					}
		    		break;
		    	case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deletes directly through the bound cache service, or sends a
								// DELETE intent to AudioCacheService when it is not bound.
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else {
								Intent deleteAudioIntent = new Intent("com.dallerio.radio70.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteAudioIntent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
								startService(deleteAudioIntent);
							}
						}
					}
		    		break;
	    		default:
	    			handled = super.onContextItemSelected(item);
	    	}
	    }
	    else {
	    	handled = super.onContextItemSelected(item);
	    }
	    
	    return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The stub is swapped for the radio controls before any control is looked up. The lazy
		// lookups elsewhere depend on this having run.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep their own root id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// parseColor throws IllegalArgumentException on a bad string. The exception is
					// ignored, so the layout's own colour stays.
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}
		// Only play, pause and stop get this activity as click listener here.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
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

		ListView listView = getListView();
		// Required for onCreateContextMenu to be called on long-press of a row.
		registerForContextMenu(listView);

		boolean forceRefresh = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info dialog that was open or pending forces maxAge 0 below. A rotation during a
			// lookup then reloads instead of accepting a saved file up to a day old.
			forceRefresh = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set only for a fresh launch, so recreation after rotation never auto-plays track 0.
		initialLoad = savedInstanceState == null;

		// When the manager is already loading or expanding, no new request is sent. The result
		// arrives through playlistManagerReceiver once onStart registers it.
		if (!Radio94516_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94516_track_types, R.array.Radio94516_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || forceRefresh ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// A non-expandable playlist is built straight from the four resource arrays and
				// shown at once, with no service round trip.
				playlist = new PlaylistBuilder(this)
						.setId("Radio94516/radio_playlist_464011_378700_94516")
						.setTracks(this, R.array.Radio94516_track_files, R.array.Radio94516_track_titles, R.array.Radio94516_track_descriptions, R.array.Radio94516_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName())
						.build();
				
				refreshListAdapter(listView);
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh launch the flag is computed here; after recreation the restored value
				// is kept.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94516_track_types, R.array.Radio94516_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// An expansion already running gets its spinner back. The request is held until the
			// menu exists.
			if (Radio94516_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the volume keys change the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycle.onActivityCreated(this);
		ActivityInitializer.initialize(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// Position is the playlist index used for the checks. Each menu.add below uses
    	// info.position without the offset, because onContextItemSelected adds the offset itself.
    	int position = info.position + listOffset;
	    if (playlist != null && playlist.isValidIndex(position)) {
		    AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
			    menu.setHeaderTitle(audioItem.getTitle());
			    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			// setTrackAs makes the same isPhoneDevice check before accepting a ringtone.
			if (ringtoneEnabled && isPhoneDevice()) {
			    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationSoundEnabled) {
			    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmSoundEnabled) {
			    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if (shareEnabled) {
			    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		    }
		    if (audioItem != null) {
			    // Play options: the row playing now can be paused (16) or stopped (17), any other
			    // row played (14, and 15 while this playlist plays).
			    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && audioService.isPlaying()) {
				    menu.add(16, info.position, 0, R.string.audio_context_menu_pause_live_play);
				    menu.add(17, info.position, 0, R.string.audio_context_menu_stop_live_play);
			    }
			    else {
				    menu.add(14, info.position, 0, R.string.audio_context_menu_play_now);
				    if (isPlayingThisPlaylist() && audioService.isPlaying()) {
					    menu.add(15, info.position, 0, R.string.audio_context_menu_play_next_song);
				    }
			    }
			    // Cache options follow the row's cache entry; live streams are never cached.
			    if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
				    // Without a bound cache service the state counts as NONE. Cached, downloading
				    // and queued states are then never detected, so the two cache options are
				    // offered.
				    CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioItem.getUri()) : CacheState.NONE;
				    // Exactly one branch applies: downloading offers cancel, a cached file offers
				    // delete, and QUEUED offers nothing. Any other state offers both cache
				    // actions, plus restart after CANCELLED or ERROR.
				    if (cacheState == CacheState.DOWNLOADING) {
					    menu.add(13, info.position, 0, R.string.audio_context_menu_remove_from_cache);
				    }
				    else if (isCached(audioItem.getUri())) {
					    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached_data);
				    }
				    else if (cacheState != CacheState.QUEUED) {
					    menu.add(11, info.position, 0, R.string.audio_context_menu_cache);
					    menu.add(12, info.position, 0, R.string.audio_context_menu_cache_for_offline);
					    // Restart needs the audio service, because onContextItemSelected case 18
					    // does nothing without it.
					    if (audioService != null && (cacheState == CacheState.CANCELLED || cacheState == CacheState.ERROR)) {
						    menu.add(18, info.position, 0, R.string.audio_context_menu_restart_download);
					    }
				    }
			    }
		    }
	    }
    }

	/**
	 * Ids: 0 is the about dialog, 2 is the filled-in track info, and 3 is the progress shown
	 * while the info loads. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can
	 * reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				// Inflated without a parent; the AlertDialog supplies the frame through setView.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Radio94516DismissClickListener(this))
						.setOnCancelListener(new Radio94516DismissCancelListener(this))
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog goes through Radio94516CancelTaskListener.
				progressDialog.setOnCancelListener(new Radio94516CancelTaskListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share intent is built now, so it shows the state at the moment the menu was created.
		if (shareActionPresent) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the station menu into the same Menu, so the station's
		// items come first.
		menuInflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner request that showRefreshProgress held because refreshMenuItem was
			// still null.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycle.onActivityDestroyed(this);
		super.onDestroy();
		
		// The running lookup is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		
		// The drawables are dropped so the view holds no image after destroy.
		if (albumArtView != null) {
	        albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
	        albumArtView = null;
	    }
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int trackIndex = position + listOffset;
		// A negative index is skipped, but super is still called.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
            		Intent audioListIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(audioListIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshListAdapter can put it
				// back once the expanded playlist arrives.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
		
			case R.id.share:
    			Intent shareIntent = createShareIntent();
    			startActivity(shareIntent);
				handled = true;
				break;			

			// The shuffle cases leave handled false, so ActionBarHelper and super also see these
			// items.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
					
			// The repeat items count as handled only when a playlist exists.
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
				// This item always answers with the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycle.onActivityPaused(this);
		super.onPause();
		
		// Runs on every pause, so the list position and player state in preferences are never
		// older than the last time the screen was left.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs each time a dialog is shown. Dialog 2 is refilled from the fields
		// every time, and each showDialog(3) starts a new lookup.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						// An empty or null title shows the track_has_no_title text; the title
						// section is never hidden.
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider line and text) is shown only when its field is
				// non-empty and hidden otherwise, so no empty headings appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted instead of run at once, so it runs after this method returns
							// and the description text is in place.
							scroller.post(new Radio94516ScrollRestoreRunnable(this, scroller));
						}
					}
				}
				else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Three lookups: a live stream asks RemoteTrackInfoTask with its uri, an asset
				// opens an AssetFileDescriptor for MetadataTask, and any other track goes to
				// LocalTrackInfoTask. Each task is kept in trackInfoTask so it can be cancelled.
				if (audioItem.getType().isLiveStream()) {
					trackInfoItem = audioItem;
					Radio94516MetadataDialogListener metadataDialogListener = new Radio94516MetadataDialogListener(this, audioItem);
		  			RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataDialogListener); 
					trackInfoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
				else {
					trackInfoItem = audioItem;
					Radio94516TrackInfoDialogListener trackInfoDialogListener = new Radio94516TrackInfoDialogListener(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataTask task = new MetadataTask(trackInfoDialogListener);
						trackInfoTask = task;
						try {
							String filename = audioItem.getUri();
							// While the playlist loads, its folder is its id.
							String playlistFolder = playlist != null ? playlist.getId() : "Radio94516/radio_playlist_464011_378700_94516";
		
							// asset tracks are stored in the playlist folder
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filename = playlistFolder + '/' + filename; 
							}
							@SuppressWarnings("resource")
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio94516ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(trackInfoDialogListener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else {
				// A missing item gets the error runnable posted instead of a lookup.
				if (handler != null) {
					handler.post(new Radio94516TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed here. EXPANDED status re-runs the expansion,
		// and SAVED status reloads the file, accepting one up to a day old.
		if (playlistIsExpandable) {
			ActivityLifecycle.onActivityRestarted();
			PlaylistStatus status = Radio94516_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				 loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only kept here, because the list may not have its adapter yet. onResume applies it.
		savedListState = savedInstanceState.getParcelable("listState");

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (savedListState != null) {
			// Applied after super.onResume and then cleared, so a later resume does not jump back
			// to an old scroll position.
			getListView().onRestoreInstanceState(savedListState);
	        savedListState = null;
		}

		ActivityLifecycle.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks this stop as part of a configuration change until the next onPause resets the
		// flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field, not only in the bundle.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		// The pending item is written only when non-null. On restore, a missing key leaves
		// trackInfoItem null.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing and its view exists.
		// Otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) { // remember scroll position
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityLifecycle.onActivityStarted(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

    	playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    	// Binds only when neither bound nor already requested, so a bind started by playTrack is
    	// not repeated.
    	if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioListIntent = new Intent("com.dallerio.radio70.audio.action.START", null, this, AudioService.class);
			audioListIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
			bindService(audioListIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null only before the first onStart or after onStop. The null
		// checks therefore register each receiver once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio94516AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new Radio94516SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new Radio94516PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// The cache service is bound and its broadcasts received the same way, so the station's
		// cache file is loaded and the cache-sync task keeps the rows in line with it.
		if (!cacheBound) {
			// bindService returns false when the bind fails. cacheBound then stays false and
			// onStop skips unbindService.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.SAVED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.LOADED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new Radio94516AudioCacheServiceReceiver();
			// This receiver is given the activity through a field rather than a constructor
			// argument, before it is registered.
			audioCacheServiceReceiver.activity = this;
			registerAppReceiver(audioCacheServiceReceiver, filter);
		}

		// Runs last, after the bind and receivers are in place. While the service is still
		// unbound, audioService may be null, and then it does nothing.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes to the same file are never started from here.
		if (playlistIsExpandable && !Radio94516_PlaylistManager.isSavingOrExpanding(this)) { // save playlist contents and current index
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when a bind was requested. Both flags are cleared so the next onStart binds
		// again.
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

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// View references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// Removes the spinner and forgets any pending request, so a stopped screen does not come
		// back with a stale spinner.
		hideRefreshProgress();
		
		ActivityLifecycle.onActivityStopped(this);
	}

	/**
	 * (Re)starts the cache-sync task, which brings the cache entries in line with storage and
	 * with what the audio service is playing.
	 */
	void startCacheSync() {
		// The previous task is cancelled first, so at most one sync task is held.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new Radio94516CacheSyncTask();
		// The activity is set on the task before execute, so it is in place before the task
		// starts.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * From Android 13, RECEIVER_NOT_EXPORTED is required for the app's own broadcasts; older
	 * versions have only the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Every receiver in onStart is registered through this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Left empty, so a Home press adds no handling beyond the normal pause and stop.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
