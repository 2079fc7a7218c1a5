/*
 * Runs one station's list screen. It shows the playlist in a ListView, sends play, pause, stop,
 * previous and next to a bound AudioService as startService intents, and reflects the service's
 * state in the title, elapsed time and play/pause buttons. onCreate either builds the playlist
 * straight from resource arrays or, when it can be expanded, asks a Radio94518_PlaylistManager
 * service to load or expand it. The manager reports back through broadcasts caught by the
 * receivers that onStart registers. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes each of these, so the two must stay balanced. A long press offers
 * track info, ringtone, share, playback and cache actions, keyed by the group ids that
 * onCreateContextMenu assigns and onContextItemSelected switches on.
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

@SuppressWarnings("deprecation")
public class Radio94518 extends SherlockListActivity implements View.OnClickListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares it; onCreate asks it for the action bar
	 * label of the "list" view.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in once from ActionBarHelper.
	 */
	int themeId = -1;

	/**
	 * These view fields are cached lookups. Each setter calls findViewById while its field is
	 * null, so setting a field back to null, as onStop and playTrack do, forces a fresh lookup
	 * against the current layout.
	 */
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView albumArtView;
	SeekBar seekBar;

	/**
	 * Holds STREAM only until onStart replaces it with PodcastPreferences.getDefaultPlayMode.
	 */
	private AudioSourceType sourceType = AudioSourceType.STREAM;
	/* Blinks the elapsed time while playback is paused */
	PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94518BlinkIndicatorTask(this));
	/**
	 * updateNowPlayingUi posts this with a 1000 ms delay while the service is playing, so the
	 * elapsed time advances about once a second.
	 */
	Runnable positionUpdater = new Radio94518ProgressUpdateTask(this);
	/**
	 * Created lazily and reused by showToast, so a new message replaces the text of the toast on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop. The null checks in onStart keep a receiver from being registered twice.
	 */
	private Radio94518PlaylistManagerReceiver playlistManagerReceiver;
	private Radio94518AudioServiceReceiver audioServiceReceiver;
	/**
	 * startCacheSync cancels and replaces this before starting a new sync, and onStop cancels it
	 * and drops it.
	 */
	private Radio94518CacheSyncTask cacheSyncTask;

	/* Pick up on broadcast messages */
	private Radio94518SetRingtoneReceiver ringtoneReceiver;
	private Radio94518AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Set by onRestoreInstanceState and onSaveInstanceState, then applied once to the ListView by
	 * onResume and cleared.
	 */
	private Parcelable savedListState;
	/**
	 * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when that item was
	 * removed; showProgress and hideProgress act on it only when it is non-null.
	 */
	private MenuItem refreshItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
	 * be expanded and survives rotation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Saved and restored across rotation; onPrepareDialog fills the info dialog only while this is
	 * true.
	 */
	boolean showingTrackInfo;
	/**
	 * Records a progress request made before the menu existed. onCreateOptionsMenu replays it
	 * through showProgress once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreate loads through the manager, whether onRestart checks the manager's
	 * status, and whether onStop saves the playlist.
	 */
	private boolean playlistIsExpandable;

	/* So we can cancel if necessary */
	CancellableTask trackInfoTask;
	/*
	 * Save the item while we're getting the info about it, in case we have to
	 * cancel the operation
	 */
	AudioItem pendingTrackItem;
	AudioCacheStore cacheStore;
	/* Saved info when screen is rotated */
	String statusText;
	/**
	 * onPrepareDialog copies these into the info dialog, where a null or empty value hides that
	 * field's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured from the dialog's ScrollView in onSaveInstanceState and read back in onCreate with
	 * 0 as the default.
	 */
	int trackInfoScrollY;

	/**
	 * Added to every adapter position in the click and context-menu handlers to turn a ListView
	 * row into a playlist index.
	 */
	private int playlistOffset;
	/**
	 * Built at construction on the thread that creates the activity. It is used to post the
	 * info-dialog follow-up tasks after a failed asset open.
	 */
	private final Handler handler = new Handler();

	/**
	 * The screen's own list. The service may hold a different Playlist object, which is why
	 * several methods compare the two with isSamePlaylist.
	 */
	Playlist playlist;
	/**
	 * Filled in through audioConnection and cleared in onDestroy; every use checks it for null
	 * first.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheServiceBound;

	/**
	 * bindRequested keeps onStart and playTrack from calling bindService again while a bind is
	 * pending. onStop unbinds when a bind was requested, connected or not, then clears both flags
	 * so the next onStart binds again.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * bindService is called with these connections in onStart and playTrack, and unbindService is
	 * called with them in onStop.
	 */
	private ServiceConnection audioConnection = new Radio94518AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Radio94518CacheServiceConnection(this);

	/* Display rotation when the activity was created */
	private int displayRotation = -1;

	/**
	 * These flags gate both the context menu entries and their handlers.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu sets up the share action provider or removes the share
	 * item.
	 */
	private boolean showShareAction = true;
	boolean blinkVisible = false;
	/**
	 * True only when onCreate ran without saved state; refreshList clears it after its single
	 * autoplay check.
	 */
	boolean initialLoad;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	/* Fixed feature switches for this station */
	static boolean showsAlbumArt() {
		return false;
	}

	static boolean showsPosition() {
		return true;
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static boolean usesAudioCache() {
		return false;
	}

	/**
	 * The playlist builders in onCreate and expandPlaylist also pass RepeatMode.OFF directly.
	 */
	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	/* Check if phone calls can ring */
	private boolean hasTelephony() {
		// Only a reported PHONE_TYPE_NONE counts as unable to ring; a missing TelephonyManager is
		// treated as able to ring.
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Share text precedence: the service's title (skipping the no_track string) plus the item's
	 * URI when hasLink() holds; else the playlist's current item; else listening_to built from
	 * ActionBarHelper.getAppName(this, themeId).
	 */
	private Intent createShareIntent() {

		String shareText = "";

		// When the service has a current track, the playlist branch is skipped even if the service
		// gives neither a usable title nor a link. The text then falls straight to the app-name
		// default below.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				shareText = getString(R.string.listening_to, trackTitle);

			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasLink()) {
				if (shareText.length() > 0)
					shareText += " ";
				shareText += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			shareText = describeTrack(audioItem);
		}

		if (shareText.length() == 0)
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));

		// ACTION_SEND with text/plain lets any app that accepts shared text receive EXTRA_TEXT.
		// onCreateOptionsMenu builds this intent once for the share provider, and the share menu
		// item builds a fresh one.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}
	/**
	 * Wraps "track (album, artist, year)" in listening_to and omits empty parts. Track "Song",
	 * album "A", year "1975" gives "Song (A, 1975)"; artist "B" alone gives "Song (B)"; with none
	 * of the three the parentheses are left out. An item with no title and no URI gives "".
	 */
	private String describeTrack(AudioItem audioItem) {

		String playingTitle = "";

		// A null item skips all of this and returns "".
		if (audioItem != null) {
			/*
			 * Only use title and description, if they're available, don't show
			 * the word "null" in the layout
			 */
			String track = audioItem.getTitle();
			if (track != null && track.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();

				boolean albumAvailable = album != null && album.length() > 0;
				boolean artistAvailable = artist != null && artist.length() > 0;
				boolean yearAvailable = year != null && year.length() > 0;

				// The parentheses are opened only when at least one of album, artist or year is
				// present, so a bare title stays bare, e.g. "Song".
				if (albumAvailable || artistAvailable || yearAvailable) {
					track += " (";

					if (albumAvailable) {
						track += album;
						if (artistAvailable) {
							track += ", " + artist;
						}
						if (yearAvailable) {
							track += ", " + year;
						}
					} else if (artistAvailable) {
						track += artist;
						if (yearAvailable) {
							track += ", " + year;
						}
					} else if (yearAvailable) {
						track += year;
					}

					track += ")";
				}

				// When hasLink() holds, the URI is appended after a space, e.g. "Song (A) " + URI.
				if (audioItem.hasLink()) {
					if (track.length() > 0)
						track += " ";
					track += audioItem.getUri();
				}
				
				playingTitle = track;
			} else {
				
				// A null or empty title leaves only the URI, or "" when the URI is empty too.
				String uri = audioItem.getUri();
				
				/* No title, so show the URI only */
				if (uri != null && uri.length() > 0)
					uri = audioItem.getUri();
				else
					uri = "";

				playingTitle = uri;
			}
		}

		// listening_to wraps the text only when something was found. Callers test for "" to pick
		// their own fallback, as createShareIntent and the share entry of the context menu do.
		return playingTitle.length() > 0 ? getString(R.string.listening_to, playingTitle) : "";
	}

	/*
	 * Set an item as a ringtone, notification or alarm (selected by 'type').
	 * 
	 * We do it in a separate service, to avoid Application not responding (ANR)
	 * errors
	 */

	private void setItemAsRingtone(int position, int type) {

		// Checks run in order: external storage mounted, playlist present, index valid and item
		// non-null, item not a live stream, and ringtone type allowed by
		// hasTelephony(). Each failure shows a toast and stops there.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null) {
					// Live streams are refused before any telephony check, with a message that
					// names the chosen type's label.
					if (item.getType().isLiveStream()) {

						String msgTitle = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

						Toast.makeText(this, msgTitle, Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

							// The extras carry the item, the playlist id as its folder and the
							// RingtoneManager type. ringtoneReceiver, registered in onStart,
							// listens for the RINGTONE_SET and ERROR actions.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
							intent.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			String msgTitle = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

			Toast.makeText(this, msgTitle, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps the three RingtoneManager type constants to their labels and throws for any other
	 * value. setItemAsRingtone calls it only to build a failure message.
	 */
	private String getTypeLabel(int type) {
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

	private void loadPlaylist(long expiryTimeMillis) {
		/*
		 * We load the track files in a service, which will broadcast a message
		 * when done. expiryTimeMillis is the maximum age of the saved playlist
		 */
		Intent intent = new Intent("com.dallerio.radio70.Radio94518.PlaylistManager.action.LOAD", null, this,
				Radio94518_PlaylistManager.class);
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94518_playlist.json");
		// onCreate passes a day (24 × 60 × 60 × 1000 = 86,400,000 ms) or 0 when track info is
		// being restored. onRestart passes a day when the manager reports SAVED.
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillis);
		startService(intent);
	}
	/**
	 * Creates the adapter on the first call and afterwards only hands it the new playlist, then
	 * restores the saved scroll position. On the first load after a fresh create it may also start
	 * track 0. A null ListView returns before any of this.
	 */
	void refreshList(ListView listView) {

		if (listView == null)
			return;

		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94518));
		} else {
			/* We've changed the data, so tell the adapter */
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		/* Restore previous position */
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			int listTop = prefs.getInt("listTop", 0);

			// Puts row listIndex at listTop pixels from the top, the same pair that
			// savePlaybackState records; both default to 0 when nothing was saved.
			getListView().setSelectionFromTop(listIndex, listTop);
		}

		/* On first creation, start playing the first track if needed */
		if (initialLoad && playlist != null && audioService != null) {
			boolean listHasPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||. Playback starts when isIdle() holds, or when isActive()
			// holds and the service's list is not this one.
			if (audioService.isIdle() || audioService.isActive() && !listHasPlayingItem) {
				playTrack(0);
			}
			// Reached only once both the playlist and the service exist, and cleared whether or
			// not playback started, so the autoplay check runs once per fresh create.
			initialLoad = false;
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, which may be a different
	 * object. It then stores the enum name under PLAYLIST_MODE and shows the toast when one is
	 * given.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null)
			playlist.setPlaylistMode(playlistMode);
		Playlist controllerList = (audioService != null) ? audioService.getPlaylist() : null;
		if (controllerList != null)
			controllerList.setPlaylistMode(playlistMode);

		/* Persist the setting */
		SharedPreferences settings = getSharedPreferences("com.dallerio.radio70.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit() writes synchronously on the calling thread, here the main thread,
				// before returning.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	/**
	 * Like setPlaylistMode, but the service receives the mode through its own setter, and the name
	 * is stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		/* Change it both in UI and service */
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		/* Persist the setting */
		SharedPreferences settings = getSharedPreferences("com.dallerio.radio70.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	private void showToast(String message) {

		// Empty and null messages return before the toast is created, so the setRepeatMode and
		// setPlaylistMode calls that pass null stay silent.
		if (message == null || message.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The top of child 0 gives the first visible row's pixel offset, which is negative when that
	 * row is partly scrolled off. For example, row 12 scrolled up by 30 px stores listIndex 12 and
	 * listTop -30, which refreshList later hands to setSelectionFromTop.
	 */
	private void savePlaybackState() {
		/* Save the ListView position and selected item */
		int listIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int listTop = child == null ? 0 : child.getTop();

		// getPreferences is private to this activity, so this list position is kept apart from the
		// shared mode settings file used by setPlaylistMode and setRepeatMode.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					// getCurrentIndex() may be -1 when no track is current; it is stored as is.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Forced false unless the service is playing this screen's list, so while another list
		// plays, the play button shows and pause stays hidden.
		playing = playing && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/* Reconcile the cache entries of the playlist with storage and playback, in the background */
	void startCacheSync() {
		// Any earlier sync is cancelled before the new one starts, so this field holds at most one
		// running sync.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new Radio94518CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/* Check if the item has already been downloaded to the cache */
	boolean isCached(String uri) {
		// False when the cache service is unbound or the uri is null or empty. Otherwise it checks
		// the file at the path cacheService.getFilePath(uri) gives.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the position as current, gives the service this playlist and starts it with a play
	 * intent that carries the index. If the adapter returns a null item or the service isn't bound
	 * yet, only the index changes.
	 */
	private void playTrack(int position) {

		if (playlist != null)
			playlist.setCurrentIndex(position);

		/* Only play if we have a non-null item */
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setResumeSavedPosition(false);

			Intent intentStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intentStart.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", position);
			startService(intentStart);

			// Clearing the cached title view makes updateNowPlayingUi fetch the service's
			// now-playing text on its next pass, because it sets the title only while this field
			// is null.
			trackTitleView = null;
			// A lost connection is rebound with the start intent, and bindRequested stops onStart
			// from binding a second time while this bind is pending.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intentStart, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/* Hand a freshly loaded playlist to the service, keeping its current track */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a freshly loaded list to the service while trying to keep the service's current
		// track. If the service's list is already ours, no index matching is done. If
		// isSamePlaylist(newPlaylist) fails, the service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist controllerList = audioService.getPlaylist();

			if (controllerList != null) {
				Playlist.prepare();
				if (!controllerList.contentEquals(playlist)) {
					if (!controllerList.isSamePlaylist(newPlaylist)) {
						return;
					}

					/*
					 * Try to match the controller track with the position in
					 * the new list
					 */
					int trackIndex = controllerList.getCurrentIndex();
					// The old index is kept only if the item there matches the service's current
					// item. Otherwise the item is looked up in the new list, first as an item, then
					// by its URI; -1 means not found.
					if (trackIndex == -1 || !AudioItem.isSame(controllerList.getItem(trackIndex), audioService.getCurrentItem())) {
						/* Find the item the service is using in the new list */
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								/* Compare by file name instead */
								trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}

					// isValidIndex guards the index, so -1 or an out-of-range index leaves the new
					// list's selection unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// Copies the service's player state onto the new list before the hand-over, also
				// when the service already held this screen's list.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}

			// Also reached when the service had no list at all, in which case it simply takes the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	void setTrackTitle(String text) {
		// statusText keeps the text even when the view is missing, so onSaveInstanceState can
		// carry it across rotation and onCreate can re-apply it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	void stopTimeBlink() {
		// Stopping also forces the time visible, so a stop in the middle of a blink doesn't leave
		// it hidden. Nothing happens if the time view was never looked up.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Used when playback starts over, setting the slider to 0 and the label to "0:00".
	 */
	void resetPosition() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Builds a playlist with the station folder id and the current shuffle mode but no tracks, and
	 * parks it in the manager's static slot. It then starts EXPAND with the resource array ids for
	 * the manager to read tracks from. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast for playlistManagerReceiver.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dallerio.radio70.Radio94518.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio94518_PlaylistManager.class);

		String audioFolder = "Radio94518/radio_playlist_464011_378700_94518";

		// This local shadows the playlist field, so the field still holds the old list until the
		// manager's broadcast is handled.
		Playlist playlist = new PlaylistBuilder(this).setId(audioFolder).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

		if (playlist != null) {
			Radio94518_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94518_track_files);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94518_track_titles);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio94518_track_descriptions);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio94518_track_types);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94518_playlist.json");
			// With SAVE_AFTER_EXPANDING set, the manager is asked to write the expanded list to
			// Radio94518_playlist.json, the same file that loadPlaylist and savePlaylist name.
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			/* Start playlist expansion in a service */
			startService(intent);

			showProgress();
		} else {
			// If the builder returns null, the toast is shown and the list is redrawn from the
			// existing playlist field.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			refreshList(getListView());
		}
	}
	/**
	 * Takes the mode from this screen's list, then from the service, and finally uses SEQUENTIAL.
	 * expandPlaylist and onCreate call it before the playlist field is set, and onClick calls it
	 * to toggle shuffle.
	 */
	final PlaylistMode getPlaylistMode() {

		PlaylistMode playlistMode = null;

		if (playlistMode == null) {

			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/* Check if we're bound to the service and it's playing our playlist */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/* Update the UI if necessary */
	final void updateNowPlayingUi() {

		// Returns at once unless the service is playing this screen's list, so playback of another
		// list leaves these controls unchanged. It also returns when called from onStart before
		// the bind completes.
		if (audioService == null || !isServicePlayingPlaylist())
			return;
		/* Set the slider to the current position */
		if (!audioService.hasCurrentTrack()) {
			setCurrentTime("0:00");

		} else {
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			// A position of -1 shows "0:00"; any other value is formatted by TimeFormat.
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTime(TimeFormat.format(position));
			} else {
				setCurrentTime("0:00");
			}

			// While isPlaying() holds, positionUpdater is posted again after 1000 ms.
			if (audioService.isPlaying() && timeCurrentView != null) {
				/* Keep the position ticking */
				timeCurrentView.postDelayed(positionUpdater, 1000);
			}
		}
		// The buttons reflect isPlaying() even when there is no current track.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist object goes to the manager through its static slot rather than as an extra, and
	 * PLAYLIST_SAVED or ERROR comes back to playlistManagerReceiver.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dallerio.radio70.Radio94518.PlaylistManager.action.SAVE", null, this,
				Radio94518_PlaylistManager.class);
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94518_playlist.json");

		/* Hand the playlist to the manager directly */
		Radio94518_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/* Show some visual progress indicator when expanding the playlist */
	private void showProgress() {
		// Shows an indeterminate spinner in place of the refresh icon. If the menu isn't built
		// yet, the request is only recorded so that onCreateOptionsMenu can replay it.
		if (refreshItem != null) {

			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Always clears the recorded request, so a spinner requested before the menu existed doesn't
	 * appear after the work has finished.
	 */
	final void hideProgress() {
		if (refreshItem != null) {

			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    @Override
    public void onBackPressed() {

    	// The shared lifecycle hook runs before the base class handles the back press.
    	ActivityLifecycle.onActivityBackPressed(this);

        super.onBackPressed();
    }
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// onCreateContextMenu stores the adapter row as the item id and the action as the group
		// id, so the position here is a row that the next step shifts by playlistOffset to a
		// playlist index.
		int position = item.getItemId();
		int groupId = item.getGroupId();
		boolean itemWasSelected = true;
		if (position != -1) {
			/*
			 * If the user selects a menu item from a context menu, we have to
			 * compensate for the playlist offset
			 */
			position += playlistOffset;
			switch (groupId) {
			// Group 6 stores the item for the info task and shows dialog 3. Its onPrepareDialog
			// starts the lookup for pendingTrackItem.
			case 6:
				/* Get metadata for selected track */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						/* Save so we can cancel, if necessary */
						pendingTrackItem = audioItem;

						showDialog(3);
					}
				}
				break;
			case 1:
				// Each flag is checked again here as well as when the menu is built, so turning
				// one off disables both the entry and its action.
				if (ringtoneMenuEnabled) {
					setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Shares one row rather than the playing track, using describeTrack and the
				// app-name default when the result is empty.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);

							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			case 11:
				/* Download and play */
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					// Downloads are offered only for cacheable items that are not live streams. A
					// bound cache service is called directly; otherwise a DOWNLOAD intent carries
					// the uri with AUTOPLAY true here and false in group 12.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {

							// With the cache service bound, the download is asked for directly;
							// otherwise a DOWNLOAD intent starts the cache service.
							cacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				/* Download in background */
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {

							cacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				/* Delete cached data */
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both call playTrack, one offered when the row isn't current and
				// the other when it is current and paused.
				playTrack(position);
				break;
			case 15:
				playTrack(position);

				break;
			case 16:
				/* If list contains the playing item, then pause it */
				if (audioService != null && playlist != null) {
					// Pause (16) and stop (17) act only when the row is the current track of the
					// list the service is playing; any other row is ignored.
					boolean listHasPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
					if (listHasPlayingItem && playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

					}
				}
				break;
			case 17:
				/* If list contains the playing item, then stop it */
				if (audioService != null && playlist != null) {
					boolean listHasPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());
					if (listHasPlayingItem && playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				/* Delete track */
				if (audioService != null && playlist != null) {

					boolean listChanged = false;
					boolean listHasPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist());

					// For the current track, the service rewinds and the item's cache progress
					// goes to 0. For any other row, only the progress is reset, and only when the
					// cache service is bound. The adapter is redrawn only if something changed.
					if (listHasPlayingItem && playlist.isCurrentIndex(position)) {
						/* Stop if currently playing item is being deleted */
						audioService.refreshPlaylist();
						audioService.setResumeSavedPosition(false);
						audioService.rewind();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						listChanged = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						listChanged = true;
					}

					if (listChanged) {
						/* Update ListView */
						BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						if (baseAdapter != null)
							baseAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				/* Delete from catalog */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Group 19 deletes through the bound cache service, or with a DELETE
						// intent when it isn't bound.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.dallerio.radio70.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dallerio.radio70.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups, and items with id -1 below, go to the base class.
				itemWasSelected = super.onContextItemSelected(item);
			}
		} else {
			itemWasSelected = super.onContextItemSelected(item);
		}

		return itemWasSelected;
	}

	@Override
	public void onClick(View view) {

		if (view == null)
			return;

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always gives the service this screen's list before starting, so pressing
				// play takes the service over from any other list.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// A null playlist sends index 0; otherwise the list's current index is sent as it
				// is.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
				
				startService(playIntent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {

			// Previous and next go to the service only while it plays this list. Otherwise they
			// just move the list's selection and redraw the rows, without starting any audio.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {

				/* Skip to the previous track */
				if (playlist != null) {

					playlist.moveToPrevious();
					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (viewId == R.id.next) {

			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				/* Skip to the next track */
				if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);

					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (viewId == R.id.indicator_shuffle_box) {
			/* Clicked Shuffle indicator */
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			/* Clicked Repeat indicator */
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
			default:
				break;
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The order below matters: the layout and stub come first so that the button lookups find
		// the inflated controls, and the theme is resolved before the action bar is styled.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		/* Inflate the radio controls into the stub */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio_controls layout; if inflating gives nothing, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the ids from the inflated layout instead of replacing the root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				
				/* Set track title color to light_grey */
				TextView textView = (TextView) inflated.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// parseColor throws IllegalArgumentException for a string it can't parse.
						// That is caught, and the default text colour is kept.
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Only play, pause and stop get their listeners here.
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

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			int labelId = activityHelper.getActionBarLabel(this, "list");
			ActionBarHelper.setupActionBar(actionBar, false, labelId);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built by onCreateContextMenu.
		registerForContextMenu(listView);

		boolean showTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			/* Get track info again */
			showTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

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

		// Only a fresh create may autoplay; after a rotation, refreshList leaves playback alone.
		initialLoad = savedInstanceState == null;

		// While the manager is idle, this screen chooses between a manager load (expandable list)
		// and a list built directly from the resource arrays. While the manager is busy, its
		// broadcast will deliver the list instead.
		if (!Radio94518_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94518_track_types, R.array.Radio94518_track_files);

			if (playlistIsExpandable) {
				// An age limit of 0 asks the manager not to use a saved copy, so the info lookup
				// runs against a fresh list.
				needRefreshAction = true;
				/* Allow a saved version up to a day old, unless track info is involved */
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				String audioFolder = "Radio94518/radio_playlist_464011_378700_94518";

				// The directly built list takes files, titles, descriptions and track types from
				// four parallel resource arrays under the station folder id.
				playlist = new PlaylistBuilder(this).setId(audioFolder)

				.setTracks(
						this,

						R.array.Radio94518_track_files,

						R.array.Radio94518_track_titles,

						R.array.Radio94518_track_descriptions,

						R.array.Radio94518_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())

						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())

						.build();

				refreshList(listView);
			}

		} else {
			// After a rotation the restored flags are kept. On a fresh create with the manager
			// already busy, the chained assignment recomputes both flags from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio94518_track_types,
						R.array.Radio94518_track_files);
			}
			/* Currently expanding playlist */
			if (Radio94518_PlaylistManager.isExpanding(this))
				showProgress();
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycle.onActivityCreated(this);

		ActivityInitializer.initialize(this);

		// Records the rotation at creation time; the field stays -1 if there is no display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Shifts the row to a playlist index; rows outside the list get no entries at all.
		final int selectedIndex = info.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(selectedIndex)) {

			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());

				// Entries store the unshifted row, which onContextItemSelected shifts again by the
				// same offset.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/* Ringtones only on devices that can ring */
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

			/* Play, pause and stop as the player's state allows, then the cache entries */
			if (audioItem != null) {
				// Playback entries depend on the row's state: the current track while playing gets
				// pause and stop, the current track while paused gets play and stop, and any other
				// row gets play now.
				boolean isCurrentTrack = isServicePlayingPlaylist() && playlist.isCurrentIndex(selectedIndex);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, info.position, 0, R.string.audio_context_menu_pause_live_play);
					menu.add(17, info.position, 0, R.string.audio_context_menu_stop_live_play);
				} else if (isCurrentTrack && audioService.getPlayerState() == PlayerState.Paused) {
					menu.add(15, info.position, 0, R.string.audio_context_menu_play_next_song);
					menu.add(17, info.position, 0, R.string.audio_context_menu_stop_live_play);
				} else {
					menu.add(14, info.position, 0, R.string.audio_context_menu_play_now);
				}
				// Cache entries go only to cacheable, non-live items. Downloading gets 13, already
				// cached gets 18 and 19, and otherwise 11 and 12. With the cache service unbound,
				// the status check is skipped and isCached is false, so 11 and 12 are offered.
				if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
					String uri = audioItem.getUri();
					if (cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_remove_from_cache);
					} else if (isCached(uri)) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_restart_download);
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached_data);
					} else {
						menu.add(11, info.position, 0, R.string.audio_context_menu_cache);
						menu.add(12, info.position, 0, R.string.audio_context_menu_cache_for_offline);
					}
				}
			}
		}

	}
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		ProgressDialog progress;

		// Dialog 0 comes from DialogFactory, 2 is the track info dialog and 3 is the cancellable
		// "getting info" progress dialog. A managed dialog is created once and then prepared again
		// by onPrepareDialog on every showDialog.
		switch (id) {
		case 0:

			dialog = DialogFactory.create(this);
			break;
		case 2:

			// The view is kept in trackInfoView so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Radio94518ClearFlagOnClickListener(this))
					.setOnCancelListener(new Radio94518ClearFlagOnCancelListener(this)).create();
			break;

		case 3:
			progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));

			progress.setIndeterminate(true);

			// Cancelling the progress dialog goes to a listener that holds this activity, which
			// keeps trackInfoTask in the field.
			progress.setOnCancelListener(new Radio94518CancelTaskOnCancelListener(this));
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

		/* Add Share menu */
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {

				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {

					// The share history file ranks recently used share targets. The share intent
					// is built once here, from the state at the time the menu is created.
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The default menu is appended after the radio menu, so the refresh lookup below searches
		// both.
		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable lists, and any progress requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			/* We're supposed to show a refresh menu... */
			refreshItem = menu.findItem(R.id.refresh);
			/* ...and progress bar icon in the Actionbar */
			if (startProgressWhenReady)
				showProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {

		// The shared lifecycle hook runs before the base class tears the activity down.
		ActivityLifecycle.onActivityDestroyed(this);

		super.onDestroy();

		// Cancels a running info lookup and drops the pending item so no result is applied to this
		// destroyed activity. The blink timer is stopped so it stops toggling the old view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;

		/* Need to do this to prevent leaking activity when screen is rotated */
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {

		// Negative positions are ignored; any other row, including the one already playing, starts
		// playback at that index.
		int trackPosition = position + playlistOffset;

		if (trackPosition >= 0) {
			playTrack(trackPosition);
		}

		super.onListItemClick(list, view, position, id);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemWasSelected = true;
		int itemId = item.getItemId();

		// Each branch either handles the item and returns true, or leaves itemWasSelected false so
		// the fallbacks below can see it.
		if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.refresh) {
			savePlaybackState();

			expandPlaylist();

		} else if (itemId == R.id.share) {
			startActivity(createShareIntent());
		} else if (itemId == R.id.shuffle_mode_on) {
			// The shuffle items apply the mode but report false, so ActionBarHelper and the base
			// class still receive the item.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			itemWasSelected = false;
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			itemWasSelected = false;
		} else if (itemId == R.id.repeat_mode_off) {

			// Repeat items need a playlist; without one they pass on to the fallbacks unhandled.
			if (playlist != null) {

				setRepeatMode(RepeatMode.OFF, null);
			} else {
				itemWasSelected = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {

			if (playlist != null) {

				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				itemWasSelected = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {

			if (playlist != null) {

				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				itemWasSelected = false;
			}
		} else if (itemId == R.id.goto_current_track) {
			// This item always shows the no_current_track toast and reports itself handled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else {
			itemWasSelected = false;
		}

		// Unhandled items go to ActionBarHelper first, then to the base class.
		if (!itemWasSelected)
			itemWasSelected = ActionBarHelper.handleMenuItem(this, item);
		if (!itemWasSelected)
			itemWasSelected = super.onOptionsItemSelected(item);
		return itemWasSelected;
	}
	
	@Override
	protected void onPause() {

		ActivityLifecycle.onActivityPaused(this);

		super.onPause();

		// The list position and player state are saved on every pause, so refreshList can put the
		// rows back after any restart.
		savePlaybackState();

		retainingConfig = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// Fills the dialog only when it is meant to be showing and its view exists. A missing
			// title shows the track_has_no_title string instead of a blank.
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Artist, album, year, shoutcast and description each follow the same rule:
				// heading, divider and text all show for a non-empty value and all hide otherwise.
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						// Only the description restores the saved scroll offset, posted on the
						// ScrollView so it runs after layout.
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						/* Restore the scroll position once laid out */
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Radio94518ScrollToPositionTask(this, scrollView));
						}
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

		}

		else if (id == 3) {

			// Every branch stores its task in trackInfoTask so that onDestroy and the cancel
			// listener of dialog 3 can cancel it.
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Task choice: RemoteTrackInfoTask for a live stream, MetadataTask on the bundled
				// asset when isAsset() holds, else LocalTrackInfoTask. Each result goes to a
				// callback holding this activity and the item.
				if (audioItem.getType().isLiveStream()) {
					/* Store the track item while we're working on it */
					pendingTrackItem = audioItem;
					Radio94518StreamMetadataCallback callbackInfo = new Radio94518StreamMetadataCallback(this, audioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callbackInfo);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { audioItem.getUri() });

				} else {
					pendingTrackItem = audioItem;
					Radio94518TrackInfoCallback callbackInfo = new Radio94518TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callbackInfo);
						trackInfoTask = metadataTask;

						try {
							/* The file is bundled in the assets folder */
							String filename = audioItem.getUri();
							// If the playlist is still null because it is loading, the station
							// folder id stands in as its folder.
							String folder = playlist != null ? playlist.getId() : "Radio94518/radio_playlist_464011_378700_94518";
							String filepath;
							// Folder "f" and file "t.mp3" open asset "f/t.mp3"; a null or empty
							// folder opens "t.mp3". While the playlist loads, its folder is its id.
							if (folder != null && !"".equals(folder)) {
								filepath = folder + "/" + filename;
							} else {
								filepath = filename;
							}
							// openFd throws IOException when the asset can't be opened as a
							// descriptor. The catch drops the task and the pending item, then
							// posts the info-dialog task with the item alone.
							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new Radio94518ShowTrackInfoTask(this, audioItem));
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callbackInfo);
						trackInfoTask = localTask;
						localTask.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				/* This shouldn't happen, but let's do something about it */
				if (handler != null)
					handler.post(new Radio94518ShowTrackErrorTask(this));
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

		// Only expandable lists are checked. EXPANDED starts a new expansion, SAVED reloads with a
		// day's age limit, and any other status does nothing.
		if (playlistIsExpandable) {
			ActivityLifecycle.onActivityRestarted();
			/* Check if we (still) need to expand the playlist */
			PlaylistStatus playlistStatus = Radio94518_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// Held until onResume, which applies it after the adapter is in place.
		savedListState = inState.getParcelable("listState");
	}
	@Override
	protected void onResume() {
		super.onResume();

		if (savedListState != null) {
			// Applied once and then cleared, so a later resume doesn't jump back to an old scroll
			// position.
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityLifecycle.onActivityResumed(this);

	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag is set here and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The list state saved here also stays in savedListState, and onResume applies it if it is
		// still set.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		// The pending item is saved only while a lookup is running; onCreate uses its presence to
		// restart the lookup.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		/* Save scroll position of the track info */
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

		// The lifecycle hook runs first, then the action bar is updated with the theme that
		// onCreate resolved.
		ActivityLifecycle.onActivityStarted(this);

		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);

		sourceType = PodcastPreferences.getDefaultPlayMode(this);

		/* Bind to the audio service, if not already bound */
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			Intent serviceIntent = new Intent("com.dallerio.radio70.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);

		}

		// The audio service's state, text, position, track and error broadcasts all go to one
		// receiver, which keeps a reference to this activity.
		if (audioServiceReceiver == null) {
			IntentFilter filterAudioService = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");
			filterAudioService.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterAudioService.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
			filterAudioService.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
			filterAudioService.addAction("com.dallerio.radio70.broadcast.ERROR");
			filterAudioService.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio94518AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filterAudioService);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filterSetRingtone = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");
			filterSetRingtone.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
			filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio94518SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filterSetRingtone);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filterPlaylistManager = new IntentFilter(
					"com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylistManager.addAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylistManager.addAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylistManager.addAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylistManager.addAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.ERROR");
			filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio94518PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filterPlaylistManager);
			}
		}

		/* Bind to the audio cache service, which loads this station's cache file */
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (cacheServiceReceiver == null) {
			IntentFilter filterAudioCache = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.LOADED");
			filterAudioCache.addAction("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
			filterAudioCache.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
			filterAudioCache.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
			filterAudioCache.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
			filterAudioCache.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
			filterAudioCache.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver gets the activity through its field after construction rather than
			// through a constructor argument.
			cacheServiceReceiver = new Radio94518AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerAppReceiver(cacheServiceReceiver, filterAudioCache);
		}

		// Returns at once if the audio service isn't bound yet.
		updateNowPlayingUi();
	}
	/* The screen's receivers take only this app's broadcasts; from Android 13 that is said when
	 * registering, which apps targeting Android 14 must do */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Android 13 is API level 33 (TIRAMISU). The older registerReceiver form takes no export
		// flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistIsExpandable && !Radio94518_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancels a cache sync still running so it doesn't reach into the stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if it never connected, then clears both
		// flags so the next onStart binds again.
		if (bindRequested) {

			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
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

		// Pairs with the unguarded bind in onStart.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Drops the cached views so the next lookup finds the views of the current layout, and
		// hideProgress clears the spinner together with any pending spinner request.
		trackTitleView = null;
		seekBar = null;

		hideProgress();
		ActivityLifecycle.onActivityStopped(this);

	}

	@Override
	protected void onUserLeaveHint() {
	}
}
