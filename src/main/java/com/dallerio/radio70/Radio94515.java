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
 * List screen for the station playlist with play, pause and stop controls. Playback runs in
 * AudioService, which this activity binds to while started. Playlist loading, saving and expanding
 * run in Radio94515_PlaylistManager. Results come back as broadcasts to the receiver classes.
 */
public class Radio94515 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids for showDialog and onCreateDialog; they must stay distinct. onPrepareDialog branches on
	 * the same values.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected picks the action from the group id, and the
	 * item id carries the list row position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACKINFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_CACHE_FOR_OFFLINE = 12;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY_NEXT_SONG = 15;
	private static final int MENU_GROUP_PAUSE_LIVE_PLAY = 16;
	private static final int MENU_GROUP_STOP_LIVE_PLAY = 17;
	private static final int MENU_GROUP_RESTART_DOWNLOAD = 18;
	private static final int MENU_GROUP_DELETE_CACHED_DATA = 19;

	/**
	 * Load, save and expand all pass this same name, so a playlist saved by one request is the one
	 * a later load reads.
	 */
	private static final String PLAYLIST_FILENAME = "Radio94515_playlist.json";
	private static boolean isFirstLaunch = true;
	private static ActivityHelper activityHelper = new ActivityHelper();

	private Radio94515PlaylistManagerReceiver playlistManagerReceiver;
	private Radio94515CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	CancellableTask trackInfoTask;
	private boolean playlistExpandable;
	boolean initialLoad;
	private boolean retainingConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	/**
	 * Added to a ListView row position to get the playlist index, both on click and in the context
	 * menu.
	 */
	private int positionOffset;
	Playlist playlist;
	AudioCacheStore cacheStore;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	String statusText;
	AudioService audioService;
	private Radio94515AudioServiceReceiver audioServiceReceiver;
	boolean cacheBound;
	AudioCacheService audioCacheService;
	private Radio94515SetRingtoneReceiver ringtoneReceiver;
	private Radio94515AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * -1 means no theme chosen yet; onCreate fills it only while it is still -1.
	 */
	int themeId = -1;
	private AudioSourceType sourceType = AudioSourceType.STREAM;
	private Toast toast = null;

	/**
	 * serviceBound records a live connection. serviceBindRequested stops a second bindService call
	 * between requesting a bind and the connection callback; onStop clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	boolean blinkVisible = false;
	/**
	 * Error runnables are posted through this handler so they run after onPrepareDialog returns
	 * rather than during dialog preparation.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Callback for Audio Service.
	 */
	private ServiceConnection audioServiceConnection = new Radio94515AudioServiceConnection(this);

	/**
	 * Callback for Audio Cache Service.
	 */
	private ServiceConnection cacheServiceConnection = new Radio94515CacheServiceConnection(this);

	/**
	 * Blinks the elapsed time while playback is paused.
	 */
	PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94515BlinkRunnable(this));
	/**
	 * Posted on the time view one second later by refreshPlaybackUi while the service is playing.
	 */
	Runnable progressUpdater = new Radio94515ProgressUpdater(this);

	/**
	 * Builds the "listening to" text for an audio item from its title, artist,
	 * album and year, or from its URI if it has no title.
	 * 
	 * @param item
	 *            The audio item to describe.
	 * 
	 * @return The "listening to" text for the item.
	 */
	private String describeTrack(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1975" gives "Song (A, 1975)". The
		// brackets appear only if at least one of artist, album or year is non-empty. When the
		// item has a link, the URI follows after a space. With no title the URI alone is used. A
		// null item or a missing title and URI give an empty result, so callers fall back.
		String title = "";

		if (item != null) {
			String name = item.getTitle();
			boolean hasName = false;

			if (name != null && name.length() > 0) {
				hasName = true;
			}

			if (hasName) {
				title = name;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.hasLink()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.getUri();
				}
			} else {
				String uri = item.getUri();

				if (uri != null && uri.length() > 0) {
					title = item.getUri();
				}
			}
		}

		// A non-empty title part is wrapped in the listening_to format.
		String message = title.length() > 0 ? getString(R.string.listening_to, title) : "";

		return message;
	}

	/**
	 * Sets the audio item as the system ringtone, notification sound, or alarm
	 * sound.
	 * 
	 * @param position
	 *            Zero-based position of the audio item that contains the track
	 *            to set as the ringtone.
	 * @param type
	 *            Type of sound to set. Valid values are: RingtoneManager.
	 *            TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
	 *            RingtoneManager.TYPE_ALARM.
	 */
	private void setAsRingtone(int position, int type) {
		// Nothing is attempted unless external storage is mounted. getRingtoneTypeName throws for
		// unknown types, so type must be one of the three RingtoneManager constants even on this
		// error path.
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// A live stream cannot be set as a ringtone. Notify user
					// and do nothing.
					if (item.getType().isLiveStream()) {
						String errorMessage = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));

						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
								.show();
					} else if ((!isPhoneDevice())
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work runs in SetRingtoneService. Its RINGTONE_SET or ERROR broadcast
						// arrives at Radio94515SetRingtoneReceiver while the activity is started.
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER",
								playlist.getId());
						intent.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));

			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist.
	 * 
	 * @param maxAge
	 *            Maximum age, in milliseconds, of the saved playlist.
	 */
	private void loadPlaylist(long maxAge) {
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver fall back to expandPlaylist. onCreate passes 0 to reload regardless of the
		// saved copy's age.
		Intent intent = new Intent("com.dallerio.radio70.Radio94515.PlaylistManager.action.LOAD", null,
				this, Radio94515_PlaylistManager.class);

		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the list adapter to the current playlist and restores the list
	 * position.
	 */
	void updateListView(ListView listView) {
		// The adapter is created once; later calls hand it the new playlist so the list view keeps
		// the same adapter. The saved scroll position is then restored from the listIndex and
		// listTop keys written by savePlaybackState, and both default to the top.
		if (listView != null) {
			// Construct the list adapter and update list view.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio94515));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				// Restore the position in the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// This uses getListView() rather than the listView argument; the two are the same
				// view for every caller shown.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Runs at most once, and only on a fresh creation (onCreate sets the flag only when
			// there is no saved state). The first track starts if the service is idle, or if it is
			// busy with a different playlist.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isPlaylistSame = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isIdle()
						|| (audioService.isActive() && !isPlaylistSame)) {
					playTrack(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Sets the order in which the audio items are played.
	 * 
	 * @param mode
	 *            Play order.
	 * 
	 * @param toast
	 *            Toast message to display. Pass null or an empty string to skip
	 *            display.
	 */
	private void setPlayOrder(PlaylistMode mode, String toast) {
		// The mode is set on both the activity's playlist and the service's playlist, which may be
		// different objects. It is then saved by enum name under PLAYLIST_MODE in the shared
		// preferences file "com.dallerio.radio70.AudioActivity". commit() writes synchronously.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist audioServicePlaylist = null;

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);
		}

		// Save the play order in preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.dallerio.radio70.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the repeat mode for the playlist and service.
	 * 
	 * @param mode
	 *            Repeat mode.
	 * 
	 * @param toast
	 *            Toast message to display. Pass null or an empty string to skip
	 *            display.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		// Same pattern as setPlayOrder. The repeat mode is saved by enum name under REPEAT_MODE in
		// the same preferences file, so it can be read back with RepeatMode.valueOf.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the repeat mode in preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.dallerio.radio70.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Uses a single Toast instance to show the results. This avoids building
	 * up long queues of Toast messages that would need to be displayed.
	 * 
	 * @param message
	 *            Info message to show.
	 */
	private void showToast(String message) {
		// A second message while one is showing replaces the text of the existing Toast instead of
		// queuing another. Null or empty messages show nothing.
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
	 * Switches ImageButton controls between play and pause.
	 * 
	 * @param isPlaying
	 *            Whether the service is playing or not.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playback of any other list shows the play button.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when the cache service is not bound or the URI is null or empty. Otherwise it
	 * checks whether the cache file path reported by the service exists on disk.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Initiates playback of an audio track.
	 * 
	 * @param position
	 *            Zero-based position in the playlist.
	 */
	void playTrack(final int position) {
		// Order matters. The service gets this playlist and applies it before the play intent is
		// sent, so TRACK_INDEX refers to this list. The row item comes from the list adapter, so
		// updateListView must already have run.
		final Playlist playlist = this.playlist;

		// Set current track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Make sure there is something to play.
		final AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null) {
			final AudioService service = audioService;

			if (service != null) {
				service.setPlaylist(playlist);
				service.refreshPlaylist();
				service.setResumeSavedPosition(false);

				// Send a message to the service to start playing a new track.
				final Intent intent = new Intent(service.getPlayAction(), null,
						this, service.getClass());

				intent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", position);
				startService(intent);

				// Cleared so refreshPlaybackUi, which sets the title only when this view is null,
				// writes the new track's title.
				trackTitleView = null;

				// If the activity hasn't already bound to the service, do it
				// now.
				if (!serviceBound) {
					serviceBindRequested = true;
					// The same play intent doubles as the bind intent. When already bound, the
					// controls are refreshed at once instead.
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * service's current track where possible.
	 */
	void syncServicePlaylist(Playlist newList) {
		// Called after the receiver has already stored newList in the playlist field, so
		// contentEquals here compares the service's old list with the new one. If the old list has
		// different content and does not match the new list, the method returns early. In that
		// case the service keeps its own list. Otherwise the service's current track carries over
		// to the new list.
		if (audioService != null && newList != null) {
			final Playlist serviceOldList = audioService.getPlaylist();

			if (serviceOldList != null) {
				Playlist.prepare();

				if (!serviceOldList.contentEquals(playlist)) {
					if (!serviceOldList.isSamePlaylist(newList)) {
						return;
					}

					int serviceIndex = serviceOldList.getCurrentIndex();

					// The service's index is trusted only if it still points at the item being
					// played. If not, the item is looked up in the new list, first by item and
					// then by URI; -1 means not found and leaves the new list's index unchanged.
					if (serviceIndex == -1
							|| !AudioItem.isSame(
									serviceOldList.getItem(serviceIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							serviceIndex = newList.indexOf(item);

							if (serviceIndex == -1) {
								serviceIndex = newList.indexOfUri(item.getUri());
							}
						} else {
							serviceIndex = -1;
						}
					}

					if (newList.isValidIndex(serviceIndex)) {
						newList.setCurrentIndex(serviceIndex);
					}
				}

				// The new list takes over the service's player state so row rendering and later
				// saves agree with what is actually playing.
				newList.setPlayerState(audioService.getPlayerState());
			}

			audioService.setPlaylist(newList);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Sets the text showing the current time index.
	 * 
	 * @param text
	 *            Text to display.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gets the name of the ringtone type. Used by the Toast messages displayed
	 * when a track cannot be set as a ringtone, notification, or alarm sound.
	 * 
	 * @param type
	 *            Ringtone type: RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION, or
	 *            RingtoneManager.TYPE_ALARM.
	 * 
	 * @return Name of the ringtone type.
	 * 
	 * @throws IllegalArgumentException
	 *             if type is not valid.
	 */
	private String getRingtoneTypeName(int type) {
		// Throws IllegalArgumentException for any value other than the three RingtoneManager
		// types.
		String name = null;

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

	/**
	 * Sets the text showing the currently playing track title.
	 * 
	 * @param title
	 *            Text to display.
	 */
	void setTrackTitle(final String title) {
		// statusText is kept even when the view is missing. onSaveInstanceState saves it and
		// onCreate restores it. The view is looked up lazily because onStop and playTrack clear
		// the cached reference.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * (Re)starts the cache-sync task, which brings the cache entries in line with storage and
	 * with what the audio service is playing.
	 */
	void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new Radio94515CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the track
	 * resources, replacing the currently loaded list.
	 */
	final void expandPlaylist() {
		// The playlist template is handed over through a static setter rather than intent extras;
		// only resource array ids and flags travel in the intent. SAVE_AFTER_EXPANDING asks the
		// manager to save the result, which is why the EXPANDED handler does not save again. The
		// spinner is cleared by PLAYLIST_EXPANDED or by an ERROR with status ERROR_EXPANDING.
		final Intent intent = new Intent("com.dallerio.radio70.Radio94515.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio94515_PlaylistManager.class);

		final Playlist tempList = new PlaylistBuilder(this)
				.setId("Radio94515/radio_playlist_464011_378700_94515")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (tempList != null) {
			// The playlist is passed to the service through a static property
			// rather than the intent extras.
			Radio94515_PlaylistManager.setCurrentPlaylist(tempList);

			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio94515_track_files);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio94515_track_titles);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio94515_track_descriptions);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio94515_track_types);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			// If the template cannot be built, no request is sent. The list is still shown with
			// whatever playlist is already loaded.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			// Make sure the list view shows up.
			updateListView(getListView());
		}
	}

	/**
	 * Gets the order in which the audio items are played.
	 * 
	 * @return Play order.
	 */
	final PlaylistMode getPlayOrder() {
		PlaylistMode order = null;

		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlaylistMode();
			} else if (audioService != null) {
				order = audioService.getPlaylistMode();
			} else {
				order = PlaylistMode.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Saves the state of the list and the current player position.
	 */
	private void savePlaybackState() {
		// listTop is the pixel offset of the first visible row, or 0 when the list has no rows.
		// These keys go to this activity's own preferences (getPreferences), not the shared
		// AudioActivity file. The player state is stored by enum name; currentTrack is -1 when
		// there is no current track.
		final int listIndex = getListView().getFirstVisiblePosition();
		View listRow = getListView().getChildAt(0);
		final int listTop = (listRow == null ? 0 : listRow.getTop());
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				// Save the position in the list.
				prefsEdit.putInt("listIndex", listIndex);
				prefsEdit.putInt("listTop", listTop);

				if (playlist != null) {
					prefsEdit.putString("playerState", playlist.getPlayerState().name());
					prefsEdit.putInt("currentTrack",
							playlist.getCurrentIndex());
				}

				prefsEdit.commit();
			}
		}
	}

	/**
	 * Gets whether the audio service is playing the current playlist.
	 * 
	 * @return True if the Audio Service is playing the list that this activity
	 *         sees; otherwise false.
	 */
	/* package */final boolean isPlayingThisPlaylist() {
		// False when the service is not bound or no playlist has been loaded yet.
		boolean isPlaying = false;

		if (audioService != null) {
			isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		}

		return isPlaying;
	}

	void stopTimeBlink() {
		// Does nothing until currentTimeView has been found. That field is set lazily by
		// setCurrentTimeText.
		// Any state but Paused stops the paused-time blink and leaves the time visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Determines whether the current device has a phone radio.
	 * 
	 * @return False if the phone type is NONE; otherwise true.
	 */
	private boolean isPhoneDevice() {
		// Defaults to true when no TelephonyManager is available, so the ringtone option is only
		// hidden when the phone type is known to be NONE.
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (manager != null) {
			isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isPhone;
	}

	/**
	 * Creates a share Intent based upon the current track being played and playlist information.
	 */
	private Intent createShareIntent() {
		// The service's current track is preferred, even when the service is playing another
		// playlist. The no_track placeholder is not treated as a title. Without a service track,
		// the playlist's current item is used, and the theme's default share text is the last
		// fallback.
		String text = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.hasLink()) {
				if (text.length() > 0) {
					text += " ";
				}

				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeTrack(playlist.getCurrentItem());
		}

		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper
					.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/**
	 * Shows a spinning progress bar in the action bar.
	 */
	private void showRefreshProgress() {
		// Before onCreateOptionsMenu has run there is no menu item to swap, so the request is
		// remembered in refreshInProgress. onCreateOptionsMenu applies it, and the flag also
		// survives recreation through the saved state.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);

			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	void resetProgress() {
		// The seek bar is looked up lazily because onStop clears the cached reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Dismisses the spinning progress bar in the action bar.
	 */
	final void hideRefreshProgress() {
		// Also clears the pending flag, so a spinner requested before the menu existed will not
		// appear later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	/**
	 * Refreshes the transport controls and track info to reflect the latest
	 * playback status.
	 */
	final void refreshPlaybackUi() {
		// Does nothing unless the service is playing this playlist. A position of -1 shows "0:00".
		// postDelayed on the view runs the updater on the UI thread one second later.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// Set the track title and playback time fields.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the list of audio items to the cached playlist file.
	 */
	final void savePlaylist() {
		// The playlist is handed over through the static setter before the service is started, as
		// in expandPlaylist.
		Intent intent = new Intent("com.dallerio.radio70.Radio94515.PlaylistManager.action.SAVE", null,
				this, Radio94515_PlaylistManager.class);

		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio94515_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlink() {
		// Called when the service pauses: the time view blinks until playback goes on.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the Activity detects the user pressed the Back button.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycle.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Respond to button clicks.
	 */
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service before sending the intent, so TRACK_INDEX refers
		// to it; with no playlist, index 0 is sent. PLAYER_TYPE carries the same value as the bind
		// intent in onStart.
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					final Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());

					intent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);

					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing another list, previous and next only move this
				// playlist's cursor and redraw the rows; no playback starts.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlayOrder() == PlaylistMode.SEQUENTIAL) {
					setPlayOrder(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Called when the user selects a context menu item for a row in the list.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// This uses android.view.MenuItem because context menus are not ActionBarSherlock menus.
		// The item id is the list row set in onCreateContextMenu, and the offset is added here,
		// not there. Item id -1 and unknown groups go to the superclass.
		boolean success = false;
		int position = item.getItemId();

		if (position != -1) {
			// Convert the list position to a playlist position.
			position += positionOffset;

			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String text = describeTrack(audioItem);

							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										ActionBarHelper.getAppName(this,
												themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_GROUP_TRACKINFO:
				// Get info on the selected track.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// The dialog must open after pendingTrackItem is set. onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads that field to choose and start the fetch
						// task.
						boolean live = audioItem.getType().isLiveStream();

						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUP_CACHE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable()) {
						boolean live = audioItem.getType().isLiveStream();

						// Live streams are never downloaded. When the cache service is bound, it
						// is called directly and its third argument matches the AUTOPLAY extra.
						// Otherwise AudioCacheService is started with an intent carrying the same
						// request.
						if (!live) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
										false, true);
							} else {
								final Intent intent = new Intent(
										"com.dallerio.radio70.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra(
										"com.dallerio.radio70.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.dallerio.radio70.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_FOR_OFFLINE:
				// Download the audio item without playing it.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable()) {
						boolean live = audioItem.getType().isLiveStream();

						if (!live) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
										false, false);
							} else {
								final Intent intent = new Intent(
										"com.dallerio.radio70.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra(
										"com.dallerio.radio70.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.dallerio.radio70.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}

				break;

			case MENU_GROUP_REMOVE_FROM_CACHE:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			case MENU_GROUP_DELETE_CACHED_DATA:
				// Delete the cached data of the audio item.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.dallerio.radio70.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.dallerio.radio70.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUP_PLAY_NOW:
				playTrack(position);
				break;

			case MENU_GROUP_PLAY_NEXT_SONG:
				playTrack(position);
				break;

			case MENU_GROUP_PAUSE_LIVE_PLAY:
				// Acts only when the row is the current track of the list the service is playing;
				// other rows are ignored.
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (isPlayingList) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);

						final Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());

						startService(intent);
					}
				}
				break;

			case MENU_GROUP_STOP_LIVE_PLAY:
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (isPlayingList) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);

						final Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());

						startService(intent);
					}
				}
				break;

			case MENU_GROUP_RESTART_DOWNLOAD:
				// Reset the download progress of the item.
				if (audioService != null && playlist != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean updated = false;

					if (isPlayingList) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);
						audioService.rewind();

						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(position), 0);
						}

						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(position), 0);

						updated = true;
					}

					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			success = true;
		} else {
			// Treat as if it was standard long-press list view menu item.
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	/**
	 * Called when the Activity is first being created
	 * 
	 * @param savedInstanceState
	 *            Contains Activity's previous state, if available; otherwise
	 *            null.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Inflates the radio controls into the stub before the buttons are looked up, because they
		// live in that layout. NO_ID as the inflated id keeps the root view's own id from the
		// layout. If the colour cannot be parsed, the title keeps its default colour.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();

			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) inflated
						.findViewById(R.id.track_title);

				if (textView != null) {
					try {
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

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

		// Set the theme, if none has yet been set
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		// Add theme to action bar
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					activityHelper.getActionBarLabel(this, "list"));

			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();

		// Enable context menu for list view.
		registerForContextMenu(listView);

		// Retrieve any state saved from the last time the program shut down.
		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				// A saved pending item means a track info fetch was underway. That forces an
				// unconditional playlist reload below and lets the progress dialog restart the
				// fetch.
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			// Restore the status text and refreshMenuItem spinner.
			String status = savedInstanceState.getString("StatusText");

			if (status != null) {
				setTrackTitle(status);
			}

			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		initialLoad = savedInstanceState == null;

		// When the manager is not busy, an expandable playlist is loaded asynchronously. A
		// non-expandable playlist is built from the packaged resources and shown at once.
		if (!Radio94515_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					Radio94515.this,
					R.array.Radio94515_track_types,
					R.array.Radio94515_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				if (!showingTrackInfo && !trackInfoPending) {
					// Reload the playlist if the saved copy is more than 24
					// hours old.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				} else {
					// If the info dialog box is displayed, reload regardless
					// of the age of the playlist.
					loadPlaylist(0L);
				}
			} else {
				// Load the playlist that is included in the app package.
				playlist = new PlaylistBuilder(this)
						.setId("Radio94515/radio_playlist_464011_378700_94515")
						.setTracks(this,
								R.array.Radio94515_track_files,
								R.array.Radio94515_track_titles,
								R.array.Radio94515_track_descriptions,
								R.array.Radio94515_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();

				// Load the audio items into the ListView
				updateListView(listView);
			}
		} else {
			// On a fresh start, check whether the playlist is expandable so
			// that we know whether to display the refresh button.
			if (savedInstanceState == null) {
				// The manager is already loading or expanding, so no new request is sent. Its
				// pending broadcast delivers the list. On recreation, needRefreshAction has
				// already come from the saved state.
				playlistExpandable = Playlist.isExpandable(Radio94515.this,
						R.array.Radio94515_track_types,
						R.array.Radio94515_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The service is still expanding the playlist. Show the spinning
			// refresh indicator so the user knows something is still
			// happening.
			if (Radio94515_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set up media player controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycle.onActivityCreated(this);
		ActivityInitializer.initialize(this);

		// Save the display rotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Called when the context menu for the list item opens.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		// Options are added only for rows with a valid playlist index. The item id is the list row
		// (info.position), not the playlist index. The ringtone option also requires a phone
		// radio.
		super.onCreateContextMenu(menu, view, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position + positionOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(MENU_GROUP_TRACKINFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}

			if (item != null) {
				// Play options: the row playing now can be paused or stopped, any other row
				// played.
				final boolean isPlayingRow = isPlayingThisPlaylist()
						&& playlist.isCurrentIndex(position) && audioService.isPlaying();

				if (isPlayingRow) {
					menu.add(MENU_GROUP_PAUSE_LIVE_PLAY, info.position, 0,
							R.string.audio_context_menu_pause_live_play);
					menu.add(MENU_GROUP_STOP_LIVE_PLAY, info.position, 0,
							R.string.audio_context_menu_stop_live_play);
				} else {
					menu.add(MENU_GROUP_PLAY_NOW, info.position, 0,
							R.string.audio_context_menu_play_now);

					if (isPlayingThisPlaylist() && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PLAY_NEXT_SONG, info.position, 0,
								R.string.audio_context_menu_play_next_song);
					}
				}

				// Cache options follow the row's cache entry; live streams are never cached.
				if (item.isCacheable() && !item.getType().isLiveStream()) {
					final boolean cached = isCached(item.getUri());
					final CacheState state = audioCacheService != null ? audioCacheService
							.getStatus(item.getUri()) : CacheState.NONE;

					if (state == CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_REMOVE_FROM_CACHE, info.position, 0,
								R.string.audio_context_menu_remove_from_cache);
					} else if (cached) {
						menu.add(MENU_GROUP_DELETE_CACHED_DATA, info.position, 0,
								R.string.audio_context_menu_delete_cached_data);
					} else if (state != CacheState.QUEUED) {
						menu.add(MENU_GROUP_CACHE, info.position, 0,
								R.string.audio_context_menu_cache);
						menu.add(MENU_GROUP_CACHE_FOR_OFFLINE, info.position, 0,
								R.string.audio_context_menu_cache_for_offline);

						if (audioService != null
								&& (state == CacheState.CANCELLED || state == CacheState.ERROR)) {
							menu.add(MENU_GROUP_RESTART_DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_restart_download);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the dialog managed by the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
		// The managed dialog is created once and filled in onPrepareDialog each time it is shown.
		switch (id) {
		case DIALOG_ABOUT:
			return DialogFactory.create(this);

		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio94515TrackInfoOkListener(this))
					.setOnCancelListener(new Radio94515TrackInfoCancelListener(this))
					.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog downloadProgressDialog = new ProgressDialog(this);
			downloadProgressDialog
					.setMessage(getString(R.string.getting_track_info));
			downloadProgressDialog.setIndeterminate(true);
			downloadProgressDialog
					.setOnCancelListener(new Radio94515TrackInfoProgressCancelListener(this));

			return downloadProgressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Sets up the share action provider and the refresh button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item stays only when showShareAction is set. The refresh item stays only when
		// needRefreshAction is set; its reference is kept so the spinner can be swapped in and
		// out, and a spinner requested earlier is applied now.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Locate MenuItem with ShareActionProvider
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				ShareActionProvider shareAction = (ShareActionProvider) item.getActionProvider();

				if (shareAction != null) {
					shareAction.setShareHistoryFileName("share_history.xml");
					shareAction.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Only create the refresh button if the playlist can be expanded.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				// Show the indeterminate progress action bar item.
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the Activity is finished.
	 */
	@Override
	protected void onDestroy() {
		// Unbinding happens in onStop; here the running track info task is cancelled with
		// interruption and the service reference is dropped. Image drawables are cleared.
		ActivityLifecycle.onActivityDestroyed(this);
		super.onDestroy();

		// Cancel any pending track info task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;

		// Clean up background image.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Starts playback when a list item is clicked.
	 * 
	 * @param list
	 *            ListView control in which the user clicked the list item.
	 * @param view
	 *            View that the user clicked.
	 * @param position
	 *            Zero-based position of the view that was clicked within the
	 *            ListView specified by list.
	 * @param id
	 *            Row Id of the list item.
	 */
	@Override
	protected void onListItemClick(final ListView list, final View view,
			int position, final long id) {
		// Convert the list position to a playlist position.
		final int index = position + positionOffset;

		// Negative playlist indexes are ignored. The click still goes to the superclass.
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Respond to Action Bar menu item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For the shuffle items, handled stays false, so the item is also passed to
		// ActionBarHelper.handleMenuItem and then the superclass. Refresh saves the list position and
		// player state before the expanded list replaces the current one.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent intentstop = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(intentstop);
			}
			handled = true;
			break;

		case R.id.refresh:
			// Save the list position and player state before expanding the
			// playlist.
			savePlaybackState();
			expandPlaylist();

			handled = true;
			break;

		case R.id.share:
			Intent intent = createShareIntent();

			if (intent != null) {
				startActivity(intent);
				handled = true;
			}

			break;

		case R.id.shuffle_mode_on:
			setPlayOrder(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlayOrder(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Update repeat mode
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			// Update repeat mode
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			// Update repeat mode
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled ? true : ActionBarHelper.handleMenuItem(this, item) ? true
				: super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list's scroll position and the player state.
	 */
	@Override
	protected void onPause() {
		// The list position and player state are saved on every pause so updateListView can
		// restore them later.
		ActivityLifecycle.onActivityPaused(this);

		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Fills in the track info dialog, or starts fetching the track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each section of the info dialog shows only when its field is non-empty; a missing title
		// shows track_has_no_title. The scroll restore is posted so it runs after the dialog's
		// layout. For the progress dialog, the fetch task is chosen by source: RemoteTrackInfoTask
		// for live URIs, MetadataTask for local assets and LocalTrackInfoTask otherwise. The task
		// is stored in trackInfoTask so onDestroy can cancel it.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Radio94515ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem pendingItem = pendingTrackItem;

			if (pendingItem != null) {
				final boolean isLive = pendingItem.getType().isLiveStream();

				if (isLive) {
					pendingTrackItem = pendingItem;

					final Radio94515LiveTrackInfoListener listener = new Radio94515LiveTrackInfoListener(this,
							pendingItem);
					RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(listener);
					trackInfoTask = shoutcastTask;

					shoutcastTask.execute(new String[] { pendingItem.getUri() });
				} else {
					pendingTrackItem = pendingItem;

					final Radio94515TrackInfoListener listener = new Radio94515TrackInfoListener(this, pendingItem);

					if (pendingItem.isAsset()) {
						MetadataTask assetTask = new MetadataTask(listener);
						trackInfoTask = assetTask;

						// The track is an asset, so read it through an asset
						// file descriptor.
						try {
							final String uri = pendingItem.getUri();
							final String path = playlist != null ? playlist.getId() : "Radio94515/radio_playlist_464011_378700_94515";
							// Example: folder "music" and URI "a.mp3" open asset "music/a.mp3"; a
							// null or empty folder opens the URI as given. While the playlist loads, its
							// folder is its id.
							final String asset = path != null && !"".equals(path) ? path + "/" + uri : uri;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the task and pending item are cleared
							// before the title-only track info is posted, so a later save does not restart
							// the fetch.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Radio94515ShowTrackInfoRunnable(this, pendingItem));
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);

						trackInfoTask = task;
						task.execute(new String[] { pendingItem.getUri() });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio94515TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads or expands the playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED expands again, SAVED reloads a copy
		// under a day old, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycle.onActivityRestarted();

			PlaylistStatus status = Radio94515_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist, if it is less than a day old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Retrieves the saved ListView instance state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Applied in onResume and then cleared, so it is restored only once.
		listState = state.getParcelable("listState");
	}

	/**
	 * Restores the ListView instance state after a rotation occurs.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycle.onActivityResumed(this);
	}

	/**
	 * Notes that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set only when the activity is being recreated for a configuration change; onPause clears
		// it again.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the ListView state as well as the track info and progress state.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Keys here must match the ones read in onCreate and onRestoreInstanceState.
		// GettingTrackInfo is written only when a fetch is pending, because onCreate treats its
		// presence as a fetch in progress. The scroll offset is written only while the info dialog
		// is showing; otherwise onCreate restores 0.
		super.onSaveInstanceState(state);

		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View scrollView = null;

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Save progress updated state.
		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the player status text.
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds to the service, if it is not already bound, and registers the
	 * BroadcastReceivers.
	 */
	@Override
	protected void onStart() {
		// Binding happens once per start, and serviceBindRequested also covers a bind already
		// requested by playTrack. Receivers are registered here and unregistered in onStop, so
		// broadcasts are handled only while started; the null checks prevent double registration.
		// refreshPlaybackUi does nothing until the service connection exists.
		super.onStart();

		ActivityLifecycle.onActivityStarted(this);

		// Update the theme if it was changed recently.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// Load user preference for streaming vs. downloading.
		sourceType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service, if it is not already bound to this
		// Activity.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			final Intent intent = new Intent("com.dallerio.radio70.audio.action.START", null,
					this, AudioService.class);

			intent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.broadcast.STATE_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio94515AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio94515SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio94515PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// The cache service is bound and its broadcasts received the same way, so the station's
		// cache file is loaded and the cache-sync task keeps the rows in line with it.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.SAVED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.LOADED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Radio94515AudioCacheServiceReceiver();
			audioCacheServiceReceiver.activity = this;
			registerAppReceiver(audioCacheServiceReceiver, filter);
		}

		// Refresh the controls to reflect the track currently in the media
		// player.
		refreshPlaybackUi();
	}

	/**
	 * Unbinds from the {@link AudioService} and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio94515_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist in case track positions have changed.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind is undone too. Both flags are reset after unbinding so the next onStart
		// binds again.
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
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

		// Clean up track info fields.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycle.onActivityStopped(this);
	}

	/**
	 * Registers a receiver for this app's own broadcasts. From Android 13, RECEIVER_NOT_EXPORTED
	 * is required for them; older versions have only the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Called when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
