/*
 * Lists one station's tracks and drives playback, caching, sharing, ringtones and track info for
 * them. Playback goes to the bound AudioService, partly by direct calls and partly by starting it
 * with action intents; caching goes to AudioCacheService the same way; and the playlist is loaded,
 * expanded and saved by Radio94521_PlaylistManager. Replies arrive as broadcasts at the nested
 * receivers, which onStart registers and onStop unregisters, along with binding and unbinding both
 * services. The playlist field is the shared state: the manager's broadcasts replace it, and both
 * play paths hand it to the service first.
 */
package com.dallerio.radio70;

import android.os.Build;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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

public class Radio94521 extends SherlockListActivity implements
		View.OnClickListener {

	/**
	 * -1 means not yet read. onCreate fetches it from ActionBarHelper.
	 */
	int themeId = -1;
	/**
	 * Vertical scroll offset of the track-info dialog; written in onSaveInstanceState and read
	 * back in onCreate with 0 as the default.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info dialog shows these strings, and onPrepareDialog hides any section whose
	 * string is null or empty. They survive recreation through the TrackInfo* saved-state keys.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. Context group 6 sets it before showing dialog 3, whose
	 * preparation starts the lookup. It is saved as GettingTrackInfo so that a recreated activity
	 * knows a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup; kept so that onDestroy can cancel it.
	 */
	CancellableTask trackInfoTask;
	private View trackInfoView;
	/**
	 * True when the playlist comes from the manager's load and expand steps rather than straight
	 * from the resource arrays. Only then do onRestart and onStop contact the manager.
	 */
	private boolean playlistExpandable;
	private Radio94521CacheSyncTask cacheSyncTask;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then dropped.
	 */
	private Parcelable listState;
	/**
	 * True only for a fresh create. updateListAdapter uses it to start track 0 once and then
	 * clears it.
	 */
	boolean firstLoad;
	boolean showingTrackInfo;
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheBound;
	boolean serviceBound = false;
	/**
	 * Set whenever bindService is called for the audio service and cleared only in onStop. This
	 * lets onStart bind at most once per start and lets onStop unbind only after a bind.
	 */
	private boolean bindPending = false;
	private ServiceConnection audioServiceConnection = new Radio94521AudioServiceConnection(
			this);
	private ServiceConnection audioCacheServiceConnection = new Radio94521CacheServiceConnection(
			this);

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Started when the service reports Paused. It is stopped by stopTimeBlink, which also makes
	 * the elapsed time visible again, and by onDestroy.
	 */
	PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94521BlinkRunnable(this));
	private final Handler mainHandler = new Handler();
	/**
	 * refreshPlaybackUi posts it with a 1000 ms delay while the service is playing.
	 */
	Runnable progressUpdater = new Radio94521ProgressUpdateRunnable(this);
	boolean blinkVisible = false;

	private static ActivityHelper activityHelper = new ActivityHelper();
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending remembers a progress request made before the refresh menu item exists, and
	 * needsRefreshAction decides whether that item is kept at all. Both survive recreation.
	 */
	private boolean refreshPending;
	private boolean needsRefreshAction;

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {

				// The service gets this playlist before the play intent, so the TRACK_INDEX extra
				// refers to it. Without a playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();

				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				serviceIntent
						.putExtra(
								"com.dallerio.radio70.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex()
										: 0);

				serviceIntent
						.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE",
								3);

				startService(serviceIntent);
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays another playlist or none, previous and next only move this
			// playlist's cursor and redraw the rows; playback is left alone.
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode goes back to
			// SEQUENTIAL.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
			// starts from OFF, so the first tap selects ONE_TRACK.
			RepeatMode mode = (playlist != null) ? playlist.getRepeatMode()
					: RepeatMode.OFF;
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
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 carries no row and goes straight to the superclass. Every other id is a
		// row position, which is also the playlist index.
		if (id != -1) {
			// Group ids match those added in onCreateContextMenu: 1 to 3 ringtone, notification
			// and alarm sound, 4 share, 6 track info, 11 and 12 caching, 13 cancel download, 14
			// and 15 play, 16 pause, 17 stop, 18 restart download and 19 delete cached data. The
			// enabled flags are checked here as well as when the menu is built.
			switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					setRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioFile = playlist.getItem(id);
						if (audioFile != null) {
							// describeItem returns "" when the item has neither title nor URI,
							// which switches to the generic listening_to message with the app
							// name.
							String title = describeItem(audioFile);
							String msg;
							if (title.length() == 0) {
								msg = getString(R.string.listening_to,
										ActionBarHelper.getAppName(
												this, themeId));
							} else {
								msg = title;
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioFile = playlist.getItem(id);
					if (audioFile != null) {
						pendingTrackItem = audioFile;
						// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
						// lookup for pendingTrackItem.
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioFile = playlist.getItem(id);
					// Live streams and items not marked cacheable are not downloaded. With the
					// cache service bound the download is requested directly; otherwise the same
					// request goes out as a DOWNLOAD intent with AUTOPLAY true, which also starts
					// the service.
					if ((audioFile != null) && (audioFile.isCacheable())
							&& (!audioFile.getType().isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioFile.getUri(),
									false, true);
						} else {
							Intent cacheServiceIntent = new Intent(
									"com.dallerio.radio70.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.dallerio.radio70.extra.FROM_URI",
									audioFile.getUri());
							cacheServiceIntent
									.putExtra(
											"com.dallerio.radio70.extra.AUTOPLAY",
											true);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			// Same as group 11, except that the direct call passes false as its last argument and
			// the intent carries AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioFile = playlist.getItem(id);
					if ((audioFile != null) && (audioFile.isCacheable())
							&& (!audioFile.getType().isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioFile.getUri(),
									false, false);
						} else {
							Intent cacheServiceIntent = new Intent(
									"com.dallerio.radio70.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.dallerio.radio70.extra.FROM_URI",
									audioFile.getUri());
							cacheServiceIntent
									.putExtra(
											"com.dallerio.radio70.extra.AUTOPLAY",
											false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it, nothing is sent.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioFile = playlist.getItem(id);
					if (audioFile != null) {
						audioCacheService.cancelDownload(audioFile.getUri());
					}
				}
				break;
			}
			case 14: {
				playTrack(id);
				break;
			}
			case 15: {
				playTrack(id);
				break;
			}
			// Pause and stop act only when the row is the service's current track of this same
			// playlist. Resuming from a saved position is turned off before the action is sent.
			case 16: {
				if (audioService != null) {
					if ((playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(id))) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null) {
					if ((playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(id))) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			// If the row is the service's current track, it is rewound and its cache progress
			// reset to 0. For any other row only the cache progress is reset, which needs the
			// cache service. Rows are redrawn only when one of these happened.
			case 18: {
				if (audioService != null) {
					if (playlist != null) {
						boolean refreshed = false;
						if ((playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (playlist.isCurrentIndex(id))) {
							audioService.refreshPlaylist();
							audioService.setResumeSavedPosition(false);
							audioService.rewind();
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getItemUri(id), 0);
							}
							refreshed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(id), 0);
							refreshed = true;
						}
						if (refreshed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioFile = playlist.getItem(id);
					if (audioFile != null) {
						if (audioCacheService != null) {

							audioCacheService.deleteItem(audioFile
									.getUri());
						} else {
							Intent cacheServiceIntent = new Intent(
									"com.dallerio.radio70.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.dallerio.radio70.extra.FROM_URI",
									audioFile.getUri());
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			// Unknown groups go to the superclass, and every handled group returns true.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Synchronizes the playlist's cache entries with storage and the playing track in the
	 * background, replacing a sync still running.
	 */
	final void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new Radio94521CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Checks run in order, and each failure shows a toast and stops: external storage mounted, a
	 * playlist present, a valid index, a non-live item. A ringtone is refused on a device without
	 * telephony, while notification and alarm sounds skip that check. The work itself runs in
	 * SetRingtoneService, which gets the item, the playlist id as folder and the type.
	 */
	private void setRingtone(int id, int type) {
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioFile = null;
		if (playlist.isValidIndex(id)) {
			audioFile = playlist.getItem(id);
		}
		if (audioFile == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioFile.getType().isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra(
					"com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM",
					audioFile);
			serviceIntent.putExtra(
					"com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER",
					playlist.getId());
			serviceIntent.putExtra(
					"com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", type);
			startService(serviceIntent);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels for the toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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
	 * The last title text. It is saved across recreation and lets the receivers tell whether the
	 * no_track placeholder is showing.
	 */
	String statusText;

	/**
	 * The title view is looked up lazily. playTrack and onStop null trackTitleView, so the next
	 * call finds the view again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE
	 * with a synchronous commit. A null or empty toast text shows nothing, which the options-menu
	 * path relies on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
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

	/**
	 * The mode is also set on the service's playlist, which can be a different object from this
	 * one, and stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText) {

		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Order of precedence: the local playlist, then the service, then SEQUENTIAL when neither
	 * exists.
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

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the scroll position saved by saveListPosition, defaulting to row 0 at offset 0.
	 */
	void updateListAdapter(ListView listView) {
		if (listView == null) {
			return;
		}
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_radio94521));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			int listTop = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(listIndex, listTop);
		}
		// On a fresh create, track 0 starts automatically if the service is idle, or if it is
		// active with some other playlist. firstLoad is cleared only once both the playlist and
		// the service exist, so a call made before binding keeps the check pending.
		if (firstLoad && playlist != null && audioService != null) {
			boolean playlistLoaded = playlist.isSamePlaylist(audioService
					.getPlaylist());
			if (audioService.isIdle()
					|| (audioService.isActive() && !playlistLoaded)) {
				playTrack(0);
			}
			firstLoad = false;
		}
	}

	/**
	 * Stores the first visible row and its top offset in pixels (0 when no row is laid out), plus
	 * the playlist's player state and current index.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : (view.getTop());
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isServicePlayingPlaylist() { // Runs in UI thread
		// True only when a service is bound and holds the same playlist as this activity. Controls
		// and receivers use it to tell this station's playback from another's.
		return (audioService != null)
				&& (playlist != null && playlist.isSamePlaylist(audioService
						.getPlaylist()));
	}

	private boolean hasTelephony() {
		// Without a TelephonyManager the device is treated as having telephony; only
		// PHONE_TYPE_NONE counts as none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		int phoneType = telephonyManager.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	// Whether the cache service already holds a file for the given URI.
	boolean hasCachedFile(String uri) {
		// The cache service maps the URI to a path, and the file is checked on disk. An unbound
		// service or a null or empty URI gives false.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current
	// track selected when both playlists describe the same content.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list has the same content as the activity's current playlist,
				// the index carry-over is skipped. When it differs and the new list is not the
				// same playlist, the method returns and the service keeps its own list.
				if (!serviceList.contentEquals(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item being played.
					// Otherwise the playing item is looked up in the new list, first as an item
					// and then by URI; for example, a track moved from row 2 to row 5 is found at
					// 5. An index of -1 leaves the new list's index unchanged.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem mediaItem = audioService.getCurrentItem();
						if (mediaItem != null) {
							index = newPlaylist.indexOf(mediaItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(mediaItem
										.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playing, paused or stopped state before it
				// replaces the service's list.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	// Stops the blinking of the elapsed time and leaves it visible.
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycle.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The station's controls are inflated into the music_controls stub; if inflation yields no
		// view, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {

			controlsStub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the id given in their own layout.
			controlsStub.setInflatedId(View.NO_ID);

			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);

			} else {

				TextView trackTitleView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						trackTitleView.setTextColor(Color
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// don't color the title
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
		// The theme id is read once and reused for the action bar setup, onStart's update and the
		// app name in share texts.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			ActionBarHelper.setupActionBar(actionBar, false,
					activityHelper.getActionBarLabel(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar,
					themeId);
		}

		boolean trackInfoPending = false;
		ListView listView = getListView();
		registerForContextMenu(listView);

		// Restores the track-info fields and refresh flags saved by onSaveInstanceState. A saved
		// pending item means a lookup was running when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		firstLoad = (savedInstanceState == null);

		// While the manager is idle, an expandable playlist is requested from it. Otherwise the
		// playlist is built straight from the resource arrays, with repeat off and the current
		// shuffle mode.
		if (!Radio94521_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio94521_track_types,
					R.array.Radio94521_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// The maximum age sent is 0 ms while track info is showing or pending, and
				// one day otherwise.
				long maxAge = (showingTrackInfo || trackInfoPending) ? 0L
						: DateUtils.DAY_IN_MILLIS;
				requestPlaylistLoad(maxAge);
			} else {

				// The fixed id also serves as the asset folder when track info is read from a
				// bundled file.
				playlist = new PlaylistBuilder(this)
						.setId("Radio94521/radio_playlist_464011_378700_94521").setTracks(
								this, R.array.Radio94521_track_files,
								R.array.Radio94521_track_titles,
								R.array.Radio94521_track_descriptions,
								R.array.Radio94521_track_types).setLoadMode(
								PlaylistLoadMode.AUTOMATIC).setPlaylistMode(
								getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {
			// While the manager is busy, its broadcasts will deliver the playlist. Here only the
			// expandable flag and the refresh action are set up on a fresh create, and progress is
			// shown if an expand is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio94521_track_types,
						R.array.Radio94521_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Radio94521_PlaylistManager
					.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycle.onActivityCreated(this);
		ActivityInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Rows outside the playlist get no entries of their own.
		int index = info.position;
		boolean isSelectable = false;
		if (playlist != null && playlist.isValidIndex(index)) {
			isSelectable = true;
		}
		if (isSelectable) {
			AudioItem audioFile = playlist.getItem(index);
			if (audioFile != null) {
				menu.setHeaderTitle(audioFile.getTitle());

				// The item id carries the list row position, which onContextItemSelected uses as
				// the playlist index.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the refusal in
			// setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
			// Play, pause and stop as the player's state allows, then the cache items.
			if (audioFile != null) {
				// isServicePlayingPlaylist being true guarantees audioService is non-null before
				// isPlaying and isPaused are called on it.
				boolean isCurrentTrack = isServicePlayingPlaylist()
						&& playlist.isCurrentIndex(index);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, info.position, 0,
							R.string.audio_context_menu_pause_live_play);
					menu.add(17, info.position, 0,
							R.string.audio_context_menu_stop_live_play);
				} else if (isCurrentTrack && audioService.isPaused()) {
					menu.add(15, info.position, 0,
							R.string.audio_context_menu_play_next_song);
					menu.add(17, info.position, 0,
							R.string.audio_context_menu_stop_live_play);
				} else {
					menu.add(14, info.position, 0,
							R.string.audio_context_menu_play_now);
				}
				if (audioFile.isCacheable()
						&& !audioFile.getType().isLiveStream()) {
					String uri = audioFile.getUri();
					// A running download offers only cancellation, a file already cached offers
					// restart and delete, and otherwise both caching choices are offered.
					if (audioCacheService != null
							&& audioCacheService.getStatus(uri) == CacheState.DOWNLOADING) {
						menu.add(13, info.position, 0,
								R.string.audio_context_menu_remove_from_cache);
					} else if (hasCachedFile(uri)) {
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_restart_download);
						menu.add(19, info.position, 0,
								R.string.audio_context_menu_delete_cached_data);
					} else {
						menu.add(11, info.position, 0,
								R.string.audio_context_menu_cache);
						menu.add(12, info.position, 0,
								R.string.audio_context_menu_cache_for_offline);
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids: 0 comes from DialogFactory, 2 is the track-info dialog and 3 the progress dialog
		// shown while info is fetched. The track-info view is kept in trackInfoView so that
		// onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
		Dialog dialog = null;
		switch (id) {
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio94521ClickClearFlag(this))
					.setOnCancelListener(new Radio94521CancelClearFlag(this))
					.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio94521TaskCancelListener(
							this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The provider's text is computed once, here, from whatever is playing when
					// the menu is built.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// needsRefreshAction follows playlistExpandable, so only expandable playlists keep the
		// refresh item.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, Shoutcast, description) shows its heading,
			// separator and text only when its string is non-empty, and hides all three otherwise.
			// An empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackTitle == null || trackTitle.length() <= 0) {
						tv.setText(getString(R.string.track_has_no_title));
					} else {
						tv.setText(trackTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null
						&& trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null
						&& trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroller is posted rather than run, so it runs after this
							// preparation returns.
							scrollView.post(new Radio94521TrackInfoScroller(this,
									scrollView));
						}
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The lookup depends on the item. Live streams use RemoteTrackInfoTask on the URI,
			// bundled assets use MetadataTask on an opened asset descriptor, and other files use
			// LocalTrackInfoTask on the URI. The task is stored so it can be cancelled.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					Radio94521MetadataCallback callback = new Radio94521MetadataCallback(
							this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					Radio94521TrackDetailsCallback callback = new Radio94521TrackDetailsCallback(
							this, item);

					if (item.isAsset()) {

						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.getUri();

							// With folder "music" and URI "a.mp3" the asset path becomes
							// "music/a.mp3". An empty folder leaves the URI unchanged. While the
							// playlist loads, its folder is its id.
							String folder = (playlist != null) ? playlist.getId()
									: "Radio94521/radio_playlist_464011_378700_94521";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(filename) });
						} catch (IOException ioEx) {
							ioEx.printStackTrace();

							// On a failed open the task and item are dropped before the item's
							// own info is posted, so no stale request survives into
							// onSaveInstanceState.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Radio94521ShowInfoDialogRunnable(
										this, item));
							}

						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(
								callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}

				}
			} else if (mainHandler != null) {
				// With no pending item there is nothing to look up, so
				// Radio94521UnableToGetInfoRunnable is posted instead.
				mainHandler.post(new Radio94521UnableToGetInfoRunnable(this));
			}
		}
	}

	TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	/**
	 * Running tasks are cancelled and references dropped.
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

		audioService = null;
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		playTrack(position);
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * The playlist's current index moves first, even when the service is missing. The service then
	 * gets this playlist, with saved-position resume off, and a play intent carrying the index. If
	 * it is not bound yet, the same intent is used to bind; otherwise the controls are refreshed
	 * at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioFile = (AudioItem) getListAdapter().getItem(index);
		if (audioFile == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.refreshPlaylist();
		audioService.setResumeSavedPosition(false);
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		serviceIntent
				.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", index);
		startService(serviceIntent);

		// Clearing the cached title view makes refreshPlaybackUi and setTrackTitle fetch it again
		// and rewrite the title.
		trackTitleView = null;

		if (!serviceBound) {
			bindPending = true;
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true. Shuffle items and unmatched ids go on to ActionBarHelper
		// and then the superclass, and repeat items count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:

			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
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
		case R.id.goto_current_track: {
			// goto_current_track always answers with the no_current_track toast.
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved before expanding so that updateListAdapter can restore it
			// when the expanded list arrives.
			saveListPosition();
			expandPlaylist();

			handled = true;
			break;
		}
		case R.id.share: {
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		}
		default:

			break;
		}
		if (handled) {
			return true;
		}
		if (ActionBarHelper.handleMenuItem(this,
				item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycle.onActivityPaused(this);
		super.onPause();
		// Saved on every pause so that updateListAdapter can restore the scroll position.
		saveListPosition();
	}

	/**
	 * After a restart the manager's stored status decides whether to expand again or to reload
	 * with a maximum age of one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			ActivityLifecycle.onActivityRestarted();
			PlaylistStatus status = Radio94521_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied here, after the adapter exists, and only once, so a later resume does not jump
		// back.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycle.onActivityResumed(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is read live from the dialog
		// only while track info is showing; otherwise none is written and onCreate falls back to
		// 0.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only when set; onCreate treats its presence as a lookup in progress.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription",
				trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		outState
				.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Asks the manager to load Radio94521_playlist.json, passing the age through unchanged: 0 or
	 * one day from onCreate, and one day from onRestart. The replies reach
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long ageInMillis) {
		Intent playlistServiceIntent = new Intent(
				"com.dallerio.radio70.Radio94521.PlaylistManager.action.LOAD", null, this,
				Radio94521_PlaylistManager.class);

		playlistServiceIntent
				.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME",
				"Radio94521_playlist.json");
		playlistServiceIntent.putExtra(
				"com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageInMillis);
		startService(playlistServiceIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycle.onActivityStarted(this);
		ActionBarHelper
				.updateActionBar(getSupportActionBar(), themeId);
		// The audio service is bound only when it is neither bound nor already binding.
		// PLAYER_TYPE 3 is the same value the play button sends.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent(
					"com.dallerio.radio70.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra(
					"com.dallerio.radio70.extra.PLAYER_TYPE",
					3);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so registrations stay paired across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.broadcast.STATE_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
			filter.addAction("com.dallerio.radio70.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// The cache service loads this station's cache file once bound, and its broadcasts start
		// the cache sync.
		bindService(new Intent("com.dallerio.radio70.AudioCache.action.START", null,
				this, AudioCacheService.class), audioCacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		// Unlike the other receivers, this one gets its activity through a field set before
		// registering rather than through a constructor.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dallerio.radio70.AudioCache.broadcast.LOADED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
			filter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			audioCacheServiceReceiver.radio = this;
			registerAppReceiver(audioCacheServiceReceiver, filter);
		}
		// Brings the controls up to date with any playback that changed while the activity was
		// stopped.
		refreshPlaybackUi();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU), a receiver registered at runtime must declare whether it is
		// exported, and RECEIVER_NOT_EXPORTED limits it to this app's broadcasts. Older versions
		// use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable) {
			if (!Radio94521_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running cache sync is cancelled; after the next start, the cache broadcasts begin a
		// new one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service is unbound while bound or while a bind is pending. bindPending is cleared too
		// so the next onStart binds again.
		if (bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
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

		// Unbound on every stop, matching the unconditional bind in onStart.
		unbindService(audioCacheServiceConnection);
		cacheBound = false;
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping these view references makes the next use look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycle.onActivityStopped(this);
	}

	SeekBar seekBar;

	/**
	 * Builds a playlist with this station's id but no tracks and hands it to the manager through
	 * setCurrentPlaylist. It then sends EXPAND with the track resource arrays and the file to save
	 * into. The refresh progress runs until the EXPANDED or ERROR_EXPANDING broadcast hides it. If
	 * no playlist can be built, a toast is shown and the adapter is refreshed with the current
	 * playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.dallerio.radio70.Radio94521.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio94521_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);

		Playlist expandedPlaylist = builder.setId("Radio94521/radio_playlist_464011_378700_94521")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(
				RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (expandedPlaylist != null) {
			Radio94521_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(
					"com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio94521_track_files);
			intent.putExtra(
					"com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio94521_track_titles);
			intent.putExtra(
					"com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio94521_track_descriptions);
			intent.putExtra(
					"com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio94521_track_types);
			intent.putExtra(
					"com.dallerio.radio70.PlaylistManager.extra.FILENAME",
					"Radio94521_playlist.json");
			intent.putExtra(
					"com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The playlist goes through the manager's static setter before the SAVE intent, since the
	 * intent itself carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.dallerio.radio70.Radio94521.PlaylistManager.action.SAVE", null, this,
				Radio94521_PlaylistManager.class);

		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME",
				"Radio94521_playlist.json");
		Radio94521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The text comes from the service when it has a current track: its now-playing text wrapped in
	 * listening_to (unless it is the no_track placeholder), plus the item's URI when the item has
	 * a link. Otherwise the playlist's current item goes through describeItem. If both give
	 * nothing, the text is listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String title = "";
		String msg = "";
		if (audioService != null && audioService.hasCurrentTrack()) {

			title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, title);
			} else {
				title = "";
			}
			AudioItem audioFile = audioService.getCurrentItem();
			if (audioFile != null) {
				if (audioFile.hasLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioFile.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioFile = playlist.getCurrentItem();
			title = describeItem(audioFile);
		}

		if (title.length() == 0) {
			String appName = ActionBarHelper.getAppName(this,
					themeId);
			msg = getString(R.string.listening_to, appName);
		} else {
			msg = title;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		return shareIntent;
	}

	/**
	 * With title "Song", artist "A", album empty and year "1970" the text is "Song (A, 1970)", and
	 * a non-empty result is wrapped in the listening_to string; an empty one stays "". An empty
	 * title uses the URI and skips the details.
	 */
	private String describeItem(AudioItem audioFile) {
		String title = "";
		if (audioFile != null) {
			title = audioFile.getTitle();
			if (title == null || title.length() == 0) {
				String fileName = audioFile.getUri();
				if (fileName != null && fileName.length() > 0) {
					title = audioFile.getUri();
				} else {
					title = "";
				}
			} else {
				String artist = audioFile.getArtist();
				String album = audioFile.getAlbum();
				String albumYear = audioFile.getYear();

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasAlbumYear = ((albumYear != null) && (albumYear
						.length() > 0));
				if (hasArtist || hasAlbum || hasAlbumYear) {

					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasAlbumYear) {
							title += ", " + albumYear;
						}

					} else if (hasAlbum) {
						title += album;
						if (hasAlbumYear) {
							title += ", " + albumYear;
						}
					} else if (hasAlbumYear) {
						title += albumYear;
					}
					title += ")";
				}
				// A linked item appends its URI after a space, so "Song (A)" becomes "Song (A) "
				// followed by the URI.
				if (audioFile.hasLink()) {

					if (title.length() > 0) {
						title += " ";
					}
					title += audioFile.getUri();
				}
			}
		}
		return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced for each message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);

				statusToast.show();
			}
		}
	}

	private Toast statusToast = null;

	final void refreshPlaybackUi() {
		// Acts only while the service plays this playlist. The title is written only when
		// trackTitleView is null, that is, after playTrack or onStop cleared it or before the
		// first lookup. A position of -1 shows 0:00, and while playing, progressUpdater is posted
		// to run 1000 ms later.
		if (audioService != null) {
			if (isServicePlayingPlaylist()) {
				boolean isActive = audioService.hasCurrentTrack();
				if (isActive) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormat.format(pos));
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
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshPending.
	 * onCreateOptionsMenu replays it once the item is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button shows only while this playlist is playing and the play button in every
		// other case, so at most one of the two is visible.
		boolean visible = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every broadcast it is registered for, from LOADED to ERROR, restarts the cache sync.
	 * startCacheSync cancels any sync still running, so a burst of broadcasts leaves one sync
	 * going.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio94521 radio;

		@Override
		public void onReceive(Context context, Intent intent) {

			radio.startCacheSync();
		}

	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Radio94521 radio;

		public AudioServiceReceiver(Radio94521 newRadio) {
			super();

			radio = newRadio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are acted on only while the service plays this station's playlist, so
			// another station's playback leaves this screen untouched.
			if (radio.isServicePlayingPlaylist()) {
				if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.dallerio.radio70.extra.STATE");
					// The STATE extra holds a PlayerState constant name.
					PlayerState serviceState = PlayerState.valueOf(stateName);

					switch (serviceState) {
					// Paused starts the time blink. Playing and preparing stop it and leave
					// the time visible.
					case Paused:
						radio.updatePlayPauseButtons(false);
						if (radio.blinkTimer != null) {
							radio.blinkTimer.start();
						}
						break;
					case Playing:
						radio.refreshPlaybackUi();
						radio.updatePlayPauseButtons(true);
						radio.stopTimeBlink();
						break;
					// Preparing shows the service's now-playing text, shows the pause button, and
					// resets the bar and time to zero.
					case Preparing:
						if (radio.audioService != null) {
							radio.setTrackTitle(radio.audioService
									.getNowPlayingText());
						}

						radio.updatePlayPauseButtons(true);
						radio.stopTimeBlink();

						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and time, shows the play button and stops the blink.
					// It clears the title unless the title already shows the no_track placeholder.
					case Stopped:
						if (radio.seekBar == null) {
							radio.seekBar = (SeekBar) radio
									.findViewById(R.id.seekbar);
						}
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTimeText("0:00");

						radio.updatePlayPauseButtons(false);
						radio.stopTimeBlink();
						if (radio.statusText != null
								&& !radio.statusText.equals(radio
										.getString(R.string.no_track))) {
							radio.setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change.
					BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The position defaults to 0 when the extra is missing.
					if (radio.seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.dallerio.radio70.extra.SEEK_POSITION",
										0);

						radio.seekBar.setProgress(position);
						radio.setCurrentTimeText(TimeFormat.format(position));
					} else {
						int position = intent
								.getIntExtra(
										"com.dallerio.radio70.extra.SEEK_POSITION",
										0);

						radio.setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					String newText = intent
							.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder. A new text that arrives while
					// the service is stopped blanks the title instead, unless no_track is already
					// showing.
					if (newText == null || newText.length() == 0) {

						newText = radio.getString(R.string.no_track);
					} else {

						if (radio.audioService != null) {
							PlayerState state = radio.audioService.getPlayerState();
							if (state == PlayerState.Stopped) {
								if (radio.statusText != null
										&& !radio.statusText.equals(radio
												.getString(R.string.no_track))) {
									newText = "";
								}
							}
						}
					}
					radio.setTrackTitle(newText);

				} else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {

					String message = intent
							.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");

					// An error message replaces the title; a missing message leaves the title as
					// it is.
					if (message != null) {
						radio.setTrackTitle(message);
					}

				}
			}
		}
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Radio94521 radio;

		public PlaylistManagerReceiver(Radio94521 newRadio) {
			super();
			radio = newRadio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before radio.playlist is replaced. It is true when the service has no
				// playlist or holds the one about to be replaced, and in that case the new list is
				// pushed to the service after attachPlaylistToService.
				boolean wasPlaylistAttached = false;
				if (radio.audioService != null) {
					Playlist servicePlaylist = radio.audioService.getPlaylist();
					if (servicePlaylist == null
							|| (servicePlaylist.isSamePlaylist(radio.playlist))) {
						wasPlaylistAttached = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = radio.getPlaylistMode();
				Playlist newPlaylist = Radio94521_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					radio.playlist = newPlaylist;

					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);

					radio.attachPlaylistToService(radio.playlist);

					radio.updateListAdapter(radio.getListView());
					// Only a load is saved again here; expanding was requested with
					// SAVE_AFTER_EXPANDING.
					radio.savePlaylist();
					if (wasPlaylistAttached) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refreshPlaylist();
					}

					radio.refreshPlaybackUi();

					// A paused service restarts the time blink for the reloaded list.
					if (radio.audioService != null) {
						if (radio.isServicePlayingPlaylist()) {
							if (radio.audioService.getPlayerState() == PlayerState.Paused) {
								if (radio.blinkTimer != null) {
									radio.blinkTimer.start();
								}

							}
						}
					}
				}
			} else if ("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// A failed load falls back to expanding from the resource arrays.
				radio.expandPlaylist();

			} else if ("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaylistAttached = false;
				if (radio.audioService != null) {
					Playlist servicePlaylist = radio.audioService.getPlaylist();
					if (servicePlaylist == null
							|| (servicePlaylist.isSamePlaylist(radio.playlist))) {
						wasPlaylistAttached = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = radio.getPlaylistMode();
				Playlist newPlaylist = Radio94521_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					radio.playlist = newPlaylist;

					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);

					radio.attachPlaylistToService(radio.playlist);

					radio.updateListAdapter(radio.getListView());

					if (wasPlaylistAttached) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refreshPlaylist();
					}

				}
				// Hidden even when the manager had no playlist, which ends the progress started by
				// expandPlaylist.
				radio.hideRefreshProgress();
			} else if ("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dallerio.radio70.Radio94521.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusText = intent
						.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING has an effect; other error statuses leave the screen as
					// it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						radio.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Radio94521 radio;

		public SetRingtoneReceiver(Radio94521 newRadio) {
			super();
			radio = newRadio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("com.dallerio.radio70.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}

	}
}
