/*
 * Runs the station's track list screen: it shows a playlist in a ListView, drives AudioService
 * playback by sending it action intents and by calling it directly once bound, and keeps the play,
 * pause, time and title views in step with it. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved through Radio94524_PlaylistManager, whose
 * broadcasts are caught by a receiver. A per-row context menu sets ringtones through
 * SetRingtoneService, shares a track, opens a track info dialog filled by a lookup task, and
 * manages downloads through AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop unbinds and unregisters each of them again. Each helper object
 * is handed this activity, and shared state such as audioService, playlist and seekBar lives in
 * package-private fields.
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

public class Radio94524 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean firstLaunch = true;
	/**
	 * One helper is shared by every instance of the activity; onCreate asks it for the action bar
	 * label under the key "list".
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Repeat mode the service connections hand to the service with this activity's playlist; it
	 * is always OFF, as for loaded and expanded playlists.
	 */
	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}
	/**
	 * The playlist shown in the list. For a non-expandable playlist onCreate builds it from the
	 * resource arrays. For an expandable one onCreate leaves it unset, and the list is filled once
	 * the load finishes.
	 */
	Playlist playlist;
	private Radio94524PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means the theme is not resolved yet. onCreate looks it up from ActionBarHelper only while it
	 * is still -1.
	 */
	int themeId = -1;
	/**
	 * Refreshed in every onStart from PodcastPreferences.getDefaultPlayMode, so a preference
	 * change is picked up when the screen is shown again.
	 */
	private AudioSourceType sourceMode = AudioSourceType.STREAM;
	TextView currentTimeView;
	private Toast toast = null;
	/**
	 * Null until the service connection supplies it, and set back to null in onDestroy. Every use
	 * in this class checks it for null first, because intents and button taps can arrive before
	 * the bind completes.
	 */
	AudioService audioService;
	/**
	 * True only while a live connection exists. onStop clears it together with bindRequested after
	 * unbinding.
	 */
	boolean serviceBound = false;
	/**
	 * Set before each bindService call so that onStart and playTrack never bind twice. onStop
	 * unbinds only while it is set, so an unbind always pairs with an earlier bind.
	 */
	private boolean bindRequested = false;
	/**
	 * Cleared in onStop together with cacheBindRequested after unbinding from the cache service.
	 */
	boolean cacheServiceBound;
	private Radio94524AudioServiceReceiver audioServiceReceiver;
	/**
	 * The lookup started when dialog 3 is prepared. Keeping it lets onDestroy cancel a lookup that
	 * is still running.
	 */
	CancellableTask trackInfoTask;
	/**
	 * Null while the cache service is not bound. Cache actions then fall back to sending intents
	 * with startService, and cache state reads fall back to NONE or false.
	 */
	AudioCacheService audioCacheService;
	private Radio94524SetRingtoneReceiver setRingtoneReceiver;
	private Radio94524AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set when the cache service bind is started in onStart; onStop unbinds and clears it.
	 */
	private boolean cacheBindRequested = false;
	
	/**
	 * These four flags gate both the building of the context menu and the handling of its choices.
	 * Each starts true, and nothing in this class clears them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides whether onCreateOptionsMenu wires a ShareActionProvider to the share item or removes
	 * that item.
	 */
	private boolean shareInMenu = true;
	boolean blinkVisible = false;
	/**
	 * Created on the main thread together with the activity, so the tasks it posts run there after
	 * a track info lookup fails or cannot start.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
    /**
     * Restored in onCreate and saved in onSaveInstanceState. Dialog 2 fills its fields only while
     * this is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a lookup was pending, and it is cleared when an asset cannot be opened and in
     * onDestroy.
     */
    AudioItem trackInfoItem;
	private View trackInfoView;
    /**
     * The fetched fields shown in dialog 2. Each one survives recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while that dialog is
     * showing.
     */
    int trackInfoScrollY;
    private Radio94524CacheSyncTask cacheSyncTask;

    /**
     * Used for the bind in onStart and for the one in playTrack, and released in onStop.
     */
    private ServiceConnection serviceConnection = new Radio94524ServiceConnection(this);
    
	private ServiceConnection cacheConnection = new Radio94524CacheServiceConnection(this);

	/**
	 * Started on pause, so the time blinks, and stopped when playback is preparing, playing or
	 * stopped, by AudioServiceReceiver.
	 */
	PeriodicTimer blinkTimer = new PeriodicTimer(new Radio94524ProgressBlinkTask(this));

    // posted with a one second delay while the service is playing
	Runnable progressRunnable = new Radio94524PlaybackProgressTask(this);

	/**
	 * Looked up lazily by resetProgress and cleared in onStop, so a view from a previous layout is
	 * never reused.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily. playTrack and onStop clear it, and refreshPlaybackUi only sets the title
	 * while it is null, so clearing it forces the now-playing text to be shown again.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The last title passed to setTrackTitle. It is kept even when no view exists, so
	 * onSaveInstanceState can store it under "StatusText".
	 */
	String statusText;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager. It also makes onStop save the playlist and onRestart reload it.
     */
    private boolean playlistExpandable = false;
    /**
     * True only when onCreate runs without saved state. updateListAdapter clears it after its
     * first run with a connected service, so auto-play happens at most once per fresh start.
     */
    boolean initialLoad;
	AudioCacheStore cacheStore;
    /**
     * The refresh item from the options menu. It stays null when the menu has no refresh action or
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the refresh item existed. onCreateOptionsMenu
     * then shows the spinner, and the flag is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The list's scroll state, read in onRestoreInstanceState and applied once in onResume, after
     * which it is dropped.
     */
    private Parcelable listState;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;
    /**
     * Added to each row position to turn it into a playlist index, both in the context menu and on
     * item clicks.
     */
    private int listOffset;
	
	/**
	 * Builds the "listening to" text for one item. For title "T", album "A", year "Y" and no
	 * artist, the label is "T (A, Y)". If the item has a link, a space and the file name
	 * follow. With an empty title, the file name alone is used, and a null file name becomes "". A
	 * null item, or one with neither title nor file name, yields "".
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
    	
		// A null item skips everything and ends as the empty string.
		if (audioItem != null) {
	    	trackLabel = audioItem.getTitle();
	    	// With a title, details in parentheses may follow. Without one, the file name alone is
	    	// used.
	    	if (trackLabel != null && trackLabel.length() > 0) {
	    		String album = audioItem.getAlbum();
	    		String year = audioItem.getYear();
	    		String artist = audioItem.getArtist();
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasYear = year != null && year.length() > 0;
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	// Parentheses are added only when at least one of album, year and artist is
		    	// non-empty. With artist "B" alone, "T" becomes "T (B)". With album "A" and artist
		    	// "B", it becomes "T (A, B)".
		    	if (hasAlbum || hasYear || hasArtist) {
		    		trackLabel = trackLabel + " (";
		    		if (hasAlbum) {
		    			trackLabel = trackLabel + album;
		    			if (hasYear) {
		    				trackLabel = trackLabel + ", " + year;
		    			}
		    			if (hasArtist) {
		    				trackLabel = trackLabel + ", " + artist;
		    			}
		    		} else if (hasYear) {
		    			trackLabel = trackLabel + year;
		    			if (hasArtist) {
		    				trackLabel = trackLabel + ", " + artist;
		    			}
		    		} else if (hasArtist) {
		    			trackLabel = trackLabel + artist;
		    		}
		    		
		    		trackLabel = trackLabel + ")";
		    	}
	    		// The link is appended after any details, so "T (A)" with a link to "x" gives "T
	    		// (A) x".
	    		if (audioItem.hasLink()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.getUri();
				}
	    	} else {
	    		// No title, so the URI is the whole label. Null and empty both end as "", which
	    		// the final check turns into an empty result.
	    		trackLabel = audioItem.getUri();
		    	if (trackLabel == null) {
		    		trackLabel = "";
		    	} else if (trackLabel.length() == 0) {
		    		trackLabel = "";
		    	}
	    	}
		}
		
		// Only a non-empty label is wrapped in the listening_to string, so callers can test the
		// length of the result to choose their own fallback.
		return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
	 * the item is not a live stream, and telephony is present for the ringtone type. Each failed
	 * check shows its own long toast. On success SetRingtoneService receives the item, the
	 * playlist id as folder, and the type.
	 */
	private void startSetRingtone(int trackIndex, int type) {
    	String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
    		if (playlist != null) {
    			AudioItem audioItem = null;
    			if (playlist.isValidIndex(trackIndex)) {
    				audioItem = playlist.getItem(trackIndex);
    			}
            	if (audioItem != null) {
            		if (audioItem.getType().isLiveStream()) {
						// getRingtoneTypeName throws for any type other than ringtone,
						// notification or alarm. The only callers pass one of those three.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            		} else {
            			boolean telephony = hasTelephony();
						// Notification and alarm sounds are allowed on any device. Only
						// TYPE_RINGTONE needs telephony.
						if (telephony || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
	                        intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", audioItem);
	                        // The playlist id travels as AUDIO_FOLDER, the same folder that
	                        // onPrepareDialog puts in front of asset names.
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
	
	/**
	 * Asks the playlist manager to load the station's JSON playlist file. The interval is passed
	 * as MAX_AGE_MILLISECS; onCreate passes 0 or one day, and onRestart passes one day.
	 */
	private void loadPlaylist(long autoRefreshInterval) {
		Intent intent = new Intent("com.dallerio.radio70.Radio94524.PlaylistManager.action.LOAD", null, this, Radio94524_PlaylistManager.class);
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94524_playlist.json");
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", autoRefreshInterval);
    	startService(intent);
	}

    /**
     * Shows the current playlist in the list, scrolls back to the position saved in preferences,
     * and on the first load may start playback. A null list view makes it do nothing.
     */
    void updateListAdapter(ListView listView) {
    	if (listView != null) {
			// The first call creates the adapter. Later calls hand the new playlist to the adapter
			// already in place, so the list keeps its adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94524));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Reads the row and pixel offset written by saveListPosition. With nothing saved, both
			// default to 0, the top of the list.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
    		// Auto-play on a fresh start happens only when the playlist exists and the service is
    		// already connected.
    		if (initialLoad && playlist != null && audioService != null) {
	        	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts from track 0 when the service is idle, or when it is active on another
				// playlist. If it is already active on this playlist, playback continues
				// untouched.
				if (audioService.isIdle()
        			|| (audioService.isActive() && !isSamePlaylist)) {
       				playTrack(0);
    			}
				
        		// Cleared only inside this branch. A call that runs before the service is
        		// connected leaves initialLoad set, so a later call can still auto-play.
        		initialLoad = false;
    		}
    	}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be
	 * different objects. The mode is stored by enum name under "PLAYLIST_MODE" in the shared
	 * "com.dallerio.radio70.AudioActivity" preferences. A null or empty feedback shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String feedback) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}

		SharedPreferences preferences = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
			
				// commit writes at once and blocks, so the mode is on disk before this method
				// returns.
				editor.commit();
			}
		}
		
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode: service first, then the activity's playlist, then
	 * "REPEAT_MODE" in the same shared preferences file.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences preferences = getSharedPreferences("com.dallerio.radio70.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
			
				editor.commit();
			}
		}
		
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Reuses one Toast, so rapid taps replace the shown message instead of queueing one toast per
	 * tap.
	 */
	private void showToast(String feedback) {
		if (feedback != null && feedback.length() > 0) {
			if (toast == null) {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }

			if (toast != null) {
				toast.setText(feedback);
    			toast.show();
			}
		}
	}

	/**
	 * Pause is shown and play is hidden only when isPlaying is true and the service is playing
	 * this very playlist. In every other case play is shown and pause is hidden. Buttons missing
	 * from the layout are skipped.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service gives for it. While unbound it reports false even if a file exists.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

    /**
     * Makes the position current, gives the playlist to the service, and sends the play action
     * with TRACK_INDEX. If not yet bound, it binds with the same intent; otherwise it refreshes
     * the controls at once. Without a connected service only the current index changes.
     */
    void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}

		// The adapter is read at the same position, so the list must already be showing this
		// playlist when a track is picked.
		AudioItem track = (AudioItem)getListAdapter().getItem(position);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				// Turns off resuming a saved position before the play request, so the picked track
				// is asked to play without it.
				audioService.setResumeSavedPosition(false);
			
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		audioIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", position);
		    	startService(audioIntent);
		    	// Cleared so that the next refreshPlaybackUi reads the new now-playing text,
		    	// instead of keeping the old title.
		    	trackTitleView = null;

	    	    if (!serviceBound) {
	    	    	bindRequested = true;
		    		bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	    	    } else {
					refreshPlaybackUi();
	    	    }
			}
		}
    }

	/**
	 * Hands newPlaylist to the service while trying to keep the service's current track. Example:
	 * the service has index -1 and its current item sits at position 2 of newPlaylist; indexOf
	 * finds 2, so newPlaylist's current index becomes 2. If indexOf fails, the item's URI is
	 * searched instead.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist has the same contents as the activity's playlist,
				// the index search is skipped and only the player state is copied.
				if (!servicePlaylist.contentEquals(playlist)) {
					// A service that is playing a different playlist is left alone, and it does
					// not receive newPlaylist at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = servicePlaylist.getCurrentIndex();
					// The old index is kept only if it is set and the service's item at that index
					// is the one now playing. Otherwise the current item is looked up again.
					if (oldIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						// use the current audio item to find the new current track index
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							oldIndex = newPlaylist.indexOf(audioItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index not found in newPlaylist (-1) leaves its current index as it was.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// Copies the service's player state, so the new playlist reports the same playing
				// or paused state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Reached even when the service has no playlist yet, so newPlaylist is installed in
			// that case too.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Ends the paused-time blink and leaves the time visible. Does nothing while the time view
	 * has not been found yet.
	 */
	void stopProgressBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the paused-time blink.
	 */
	void startProgressBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00". Views absent from the layout are skipped.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
    
	/**
	 * Looked up lazily, and the found view is cached in currentTimeView for the blink methods.
	 */
	void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
    /**
     * A fresh view is inflated each time dialog 2 is created, and onPrepareDialog fills it.
     */
    private void createTrackInfoView() {
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * The text is chosen in order: the service's now-playing text when it has a current track
	 * (unless it equals no_track), plus the item's URI when it has a link; else the activity
	 * playlist's current item through formatTrackLabel; else listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String shareTrack = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
	    	// The no_track text is treated like an empty title, so it is never shared as if it
	    	// were a track.
	    	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	    		shareTrack = getString(R.string.listening_to, trackTitle);
	    	}
	    	AudioItem audioItem = audioService.getCurrentItem();
	    	if (audioItem != null && audioItem.hasLink()) {
				if (shareTrack.length() > 0) {
					shareTrack += " ";
				}
				shareTrack += audioItem.getUri();
			}
	    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    	AudioItem track = playlist.getCurrentItem();
	    	shareTrack = formatTrackLabel(track);
	    }
        // The app-name fallback covers every path that ends with empty text, so the intent never
        // carries an empty message.
        if (shareTrack.length() == 0) {
			shareTrack = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
        
        return sendIntent;
	}

	/**
	 * Uses the activity playlist's mode first, then the service's mode, and SEQUENTIAL when
	 * neither exists. playTrack and the builders rely on getting a non-null answer when there is
	 * no playlist.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else {
		    	if (audioService != null) {
		    		playlistMode = audioService.getPlaylistMode();
		    	} else {
		    		playlistMode = PlaylistMode.SEQUENTIAL;
		    	}
		    }
		}
		return playlistMode;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * statusText is stored before the view lookup, so the title is saved even if the view is
	 * missing.
	 */
	void setTrackTitle(String newTitle) {
		statusText = newTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Builds a playlist with the station id and modes but no tracks added here, and makes it the
	 * manager's current playlist. It then sends EXPAND with the resource array ids, saving
	 * afterwards, and shows the refresh spinner. The local playlist shadows the field, which this
	 * method leaves unchanged.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dallerio.radio70.Radio94524.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio94524_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this).setId("Radio94524/radio_playlist_464011_378700_94524")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		// Failure here only means build returned null.
		boolean success = playlist != null;

		if (success) {
			Radio94524_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94524_track_files);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94524_track_titles);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94524_track_descriptions);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94524_track_types);
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94524_playlist.json");
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// expand failed, so keep showing the current playlist
			updateListAdapter(getListView());
		}
	}

	/**
	 * Stores the first visible row and its top offset in pixels. Example: row 4 scrolled 30px off
	 * the top is saved as (4, -30), and setSelectionFromTop(4, -30) later puts it back exactly.
	 * With a playlist, the player state name and current index are stored as well.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child 0, so the offset falls back to 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Compares playlist identity only; it is true while paused or stopped too, as long as the
	 * service holds this playlist.
	 */
	final boolean isServicePlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Replaces the refresh item with an indeterminate spinner. Before the menu exists the request
     * is remembered in progressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // shown once the refresh menu item has been created
            progressPending = true;
        }
    }

	/**
	 * Restores the refresh icon and drops any pending request, so a spinner is not shown later by
	 * mistake.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
    	}
		progressPending = false;
    }

	/**
	 * Does nothing unless the service holds this playlist. It shows the service position as time,
	 * or "0:00" when the position is -1 or there is no current track. While playing, it schedules
	 * progressRunnable one second later. Finally it sets the play and pause buttons.
	 */
	final void refreshPlaybackUi() {
    	if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// Only a title view that has not been found yet is filled, so a title set by other
				// code is not overwritten on every refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
	        		setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
	        	setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
    	}
    }

	/**
	 * The manager saves the playlist registered with setCurrentPlaylist, so registration comes
	 * before the service start.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dallerio.radio70.Radio94524.PlaylistManager.action.SAVE", null, this, Radio94524_PlaylistManager.class);
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", "Radio94524_playlist.json");
		Radio94524_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycle.onActivityBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop go to the service as intents. Previous and next go to the service when
	 * it plays this playlist; otherwise they move the local current index and redraw the rows. The
	 * shuffle box toggles the mode, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
        	case R.id.play:
        		if (audioService != null) {
            		audioService.setPlaylist(playlist);
        			audioService.refreshPlaylist();
					Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, play asks for track 0.
					playAudioIntent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// The same PLAYER_TYPE value that onStart binds with.
					playAudioIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
					startService(playAudioIntent);
				}
            	break;
        	case R.id.pause:
        		if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        		}
        		break;
        	case R.id.stop:
        		if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        		}
        		break;
            case R.id.prev:
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
	            	playlist.moveToPrevious();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						// Redraws the rows so the new current track is marked, even though nothing
						// is playing.
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;
            case R.id.next:
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
	            	playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;
            case R.id.indicator_shuffle_box:
				PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            	break;
            case R.id.indicator_repeat_box:
				// Without a playlist the cycle starts from OFF, so the first tap turns on
				// ONE_TRACK.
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
				break;
            }
        }
    }
	
	/**
	 * The menu item id is the row position, and adding listOffset turns it into a playlist index.
	 * The group id picks the action chosen in onCreateContextMenu. An id of -1, or an unknown
	 * group, goes to the superclass. Every known group counts as handled, even when its flag
	 * blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		
		int trackIndex = item.getItemId();
        if (trackIndex != -1) {
			trackIndex += listOffset;
			
			switch (item.getGroupId()) {
				case 1:
					// The allow flags are checked again here, not only when the menu is built.
					if (ringtoneAllowed) {
						startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationAllowed) {
						startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmAllowed) {
						startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
				    	// Shares a single row's label, with the app-name fallback when the label
				    	// is empty; a missing playlist or item only shows a toast.
				    	if (playlist != null) {
				    		AudioItem track = playlist.getItem(trackIndex);
				    		if (track != null) {
								String shareTrack = formatTrackLabel(track);
						        if (shareTrack.length() == 0) {
									shareTrack = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
						        }
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, shareTrack);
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
				// Opens the progress dialog. onPrepareDialog for id 3 starts the lookup on
				// trackInfoItem.
				case 6:
			    	if (playlist != null) {
			    		AudioItem track = playlist.getItem(trackIndex);
			    		if (track != null) {
                            trackInfoItem = track;
			    			showDialog(3);
			    		}
			    	}
					break;
				// Cache and play. With the service bound, download is called on it directly;
				// otherwise a DOWNLOAD intent with AUTOPLAY true starts the service. Items that
				// cannot be cached and live streams are skipped.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null
								&& track.isCacheable()
								&& !track.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(), false, true);
							} else {
								Intent downloadIntent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						        downloadIntent.putExtra("com.dallerio.radio70.extra.FROM_URI", track.getUri());
						    	downloadIntent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", true);
				        		startService(downloadIntent);
							}
						}
			        }
					break;
				// Cache for offline: the same path as group 11, but with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null
								&& track.isCacheable()
								&& !track.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent("com.dallerio.radio70.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						        downloadIntent.putExtra("com.dallerio.radio70.extra.FROM_URI", track.getUri());
						    	downloadIntent.putExtra("com.dallerio.radio70.extra.AUTOPLAY", false);
				        		startService(downloadIntent);
							}
						}
			        }
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.getUri());
						}
			        }
					break;
				// Play now and play next both start the track at once through playTrack.
				case 14:
					playTrack(trackIndex);
					break;
				case 15:
					playTrack(trackIndex);
					break;
				// Pauses only when the row is the service's current track in this playlist. The
				// pause intent tells the service; no index is sent.
				case 16:
	    	    	if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.refreshPlaylist();
							audioService.setResumeSavedPosition(false);
		        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
	    	    	}
					break;
				case 17:
	    	    	if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							// stop the track that's currently playing.
							audioService.refreshPlaylist();
							audioService.setResumeSavedPosition(false);
		        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
	    	    	}
					break;
				// Restart download. For the track now playing in this playlist it rewinds the
				// service and zeroes the track's cached progress when the cache service is bound.
				// Any other row has its progress zeroed only if the cache service is bound. The
				// rows are redrawn only when a reset happened.
				case 18:
	    	    	if (audioService != null && playlist != null) {
	    	    		boolean progressReset;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							// stop the track that's currently playing.
							audioService.refreshPlaylist();
							audioService.setResumeSavedPosition(false);
		        			audioService.rewind();
		        			if (audioCacheService != null) {
		        				audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
		        			}
							
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);

							progressReset = true;
						} else {
							progressReset = false;
						}
	    	    	
						if (progressReset) {
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
	    	    	}
					break;
				// Deletes the cached file, directly when bound, otherwise through a DELETE intent
				// to the cache service.
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(track.getUri());
							} else {
								Intent downloadIntent = new Intent("com.dallerio.radio70.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						        downloadIntent.putExtra("com.dallerio.radio70.extra.FROM_URI", track.getUri());
				        		startService(downloadIntent);
							}
						}
			        }
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
        } else {
			handled = super.onContextItemSelected(item);
        }

        return handled;
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// The layout is set first, because every findViewById below depends on it.
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The stub is replaced by the radio controls layout. If inflation gives no view, the stub
        // is hidden instead.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
        	musicControlsStub.setLayoutResource(R.layout.radio_controls);
        	// With an inflated id of NO_ID, the inflated controls keep their own ids, so R.id.play,
        	// pause and stop are found below.
        	musicControlsStub.setInflatedId(View.NO_ID);
        	View musicControlsView = musicControlsStub.inflate();
        	if (musicControlsView == null) {
        		musicControlsStub.setVisibility(View.GONE);
        	} else {
        		TextView trackView = (TextView)musicControlsView.findViewById(R.id.track_title);
        		if (trackView != null) {
        			try {
        				trackView.setTextColor(Color.parseColor("#bebebe"));
        			} catch (IllegalArgumentException e) {
        				// invalid color
        			}
        		}
        	}
        }
        
        // Play, pause and stop all use this activity's onClick. Buttons missing from the layout
        // get no listener.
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
    	
	    // The theme resolved above is applied to the action bar, and the same themeId is used
	    // again in onStart and for the share fallback text.
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	ActionBarHelper.setupActionBar(actionBar, false, activityHelper.getActionBarLabel(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
	    }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        boolean gettingTrackInfo = false;
    	// Restores track info state and the refresh flags. A pending lookup is recognised by a
    	// saved trackInfoItem.
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		gettingTrackInfo = trackInfoItem != null;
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
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
        // Only a fresh start may auto-play in updateListAdapter.
        initialLoad = savedInstanceState == null;
        
    	// If the manager is not already loading, expandable playlists are loaded asynchronously
    	// and the list is filled on PLAYLIST_LOADED. Other playlists are built directly from the
    	// resource arrays.
    	if (!Radio94524_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio94524_track_types, R.array.Radio94524_track_files);
    		if (playlistExpandable) {
    			// An expandable playlist gets the refresh action in the options menu.
    			needRefreshAction = true;
    			// a day old playlist is reloaded, unless track info is being shown
    			loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
    		} else {
    			// A non-expandable playlist is built at once from the four resource arrays, with
    			// repeat mode OFF and the current playlist mode.
    			playlist = new PlaylistBuilder(this).setId("Radio94524/radio_playlist_464011_378700_94524")
    					.setTracks(this, R.array.Radio94524_track_files, R.array.Radio94524_track_titles, R.array.Radio94524_track_descriptions, R.array.Radio94524_track_types)
    					.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
    					.setOwner(getClass().getName()).build();
    	        updateListAdapter(listView);
    		}
    	} else {
    		// While the manager is busy, a fresh start still computes the expandable flags; after
    		// recreation the restored values are kept.
    		if (savedInstanceState == null) {
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio94524_track_types, R.array.Radio94524_track_files);
    		}
    		// An expansion already running shows the spinner, deferred through progressPending if
    		// the menu does not exist yet.
    		if (Radio94524_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
    	}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycle.onActivityCreated(this);
    	
		ActivityInitializer.initialize(this);
	  	// The rotation is recorded only when a default display is returned.
	  	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
		    lastRotation = display.getRotation();
    	}
    }

	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu is registered only on the list view, so menuInfo is always the adapter variant
        // that carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Items get the list position as their id and a group from 1 to 19 as their action.
		// Nothing is added for an index that is not valid in the playlist.
		int trackIndex = info.position + listOffset;
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
	    	AudioItem audioItem = playlist.getItem(trackIndex);
	    	if (audioItem != null) {
	    		menu.setHeaderTitle(audioItem.getTitle());
	    		// The track info item is offered only when the row has an item.
	    		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	// The ringtone item also needs telephony; startSetRingtone checks the same condition
	    	// again.
	    	if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			if (audioItem != null) {
				// Play options: the row playing now can be paused (16) or stopped (17), any other
				// row played (14, and 15 while this playlist plays).
				if (isServicePlayingPlaylist() && playlist.isCurrentIndex(trackIndex) && audioService.isPlaying()) {
					menu.add(16, info.position, 0, R.string.audio_context_menu_pause_live_play);
					menu.add(17, info.position, 0, R.string.audio_context_menu_stop_live_play);
				} else {
					menu.add(14, info.position, 0, R.string.audio_context_menu_play_now);
					if (isServicePlayingPlaylist() && audioService.isPlaying()) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play_next_song);
					}
				}
				// Cache options follow the row's cache entry; live streams are never cached.
				if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
					// Without the cache service every row reads as NONE, so only the cache and
					// cache-offline items can appear.
					CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioItem.getUri()) : CacheState.NONE;
					// The order of checks decides the options: a download in progress offers only
					// removal; a cached file offers deletion; any state except QUEUED offers
					// caching. A queued item gets no cache option at all.
					if (cacheState == CacheState.DOWNLOADING) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_remove_from_cache);
					} else if (isTrackCached(audioItem.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached_data);
					} else if (cacheState != CacheState.QUEUED) {
						menu.add(11, info.position, 0, R.string.audio_context_menu_cache);
						menu.add(12, info.position, 0, R.string.audio_context_menu_cache_for_offline);
						// Restarting is offered only after a cancelled or failed download and
						// while the audio service is connected.
						if (audioService != null && (cacheState == CacheState.CANCELLED || cacheState == CacheState.ERROR)) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_restart_download);
						}
					}
				}
			}
    	}
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
        switch (id) {
            case 0: {
            	dialog = DialogFactory.create(this);
            	break;
            }
            
            case 2:
            	// track info
            	createTrackInfoView();
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	AlertDialog alertDialog = builder.setTitle(R.string.track_info_dialog_title)
            		.setView(trackInfoView)
            		.setPositiveButton(android.R.string.ok, new Radio94524DialogClickListener(this))
            		.setOnCancelListener(new Radio94524DialogCancelListener(this))
            	.create();
            	dialog = alertDialog;
        		break;
        		
            case 3: {
            	// getting track info
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	progressDialog.setOnCancelListener(new Radio94524DialogCancelTaskListener(this));
            	break;
            }
            
            default: {
            	dialog = super.onCreateDialog(id);
            }
        }
        
        return dialog;
	}

	/**
	 * The share intent is built when the menu is created, so it reflects the track playing at that
	 * moment. The default options menu is appended after the radio menu.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater supportMenuInflater = getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem targetItem = menu.findItem(R.id.share);
	        if (targetItem != null) {
	        	ShareActionProvider actionProvider = (ShareActionProvider)targetItem.getActionProvider();
		        if (actionProvider != null) {
		        	// The provider keeps its share history in this file, so often-used share
		        	// targets are remembered.
		        	actionProvider.setShareHistoryFileName("share_history.xml");

				    Intent sendIntent = createShareIntent();
		        	actionProvider.setShareIntent(sendIntent);
		        }
	        }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
		supportMenuInflater.inflate(R.menu.default_options_menu, menu);
		// For a playlist that cannot be refreshed the refresh item is removed and the reference
		// cleared, so showRefreshProgress only records a pending request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

	        if (progressPending) {
	        	showRefreshProgress();
	        }
		} else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(menu);
    }	

	/**
	 * Handled items return true here. Unhandled ones go first to ActionBarHelper, then to the
	 * superclass. The shuffle items are left unhandled on purpose, so they go on to those handlers
	 * too.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        	case R.id.stop:
        		if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
        		handled = true;
        		break;
        	case R.id.share:
            	handled = true;
				startActivity(createShareIntent());
            	break;
            case R.id.refresh:
            	handled = true;

				// The list position is saved before expanding, so updateListAdapter can scroll
				// back after the new playlist arrives.
				saveListPosition();
            	
        		expandPlaylist();
            	break;
            case R.id.shuffle_mode_on:
            	// still passed on to the default handlers
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            	break;
            case R.id.repeat_mode_off:
            	// Repeat items count as handled only with a playlist; otherwise they fall through
            	// to ActionBarHelper and the superclass.
            	if (playlist != null) {
            		handled = true;
            		setRepeatMode(RepeatMode.OFF, null);
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
            		handled = true;
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		handled = true;
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	}
            	break;
            case R.id.goto_current_track:
    	    	// Always just shows the no_current_track toast.
    	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	    	handled = true;
    	    	break;
            default:
            	break;
        }

        // Unhandled items go to ActionBarHelper first, then to the superclass.
        if (!handled) {
        	handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }

	/**
	 * The list position and player state are saved on every pause, so updateListAdapter can
	 * restore them later.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycle.onActivityPaused(this);
		super.onPause();
		
		saveListPosition();

		retainingInstance = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For id 2, each of artist, album, year, shoutcast and description shows its heading, line
		// and value only when the value is non-empty, and hides all three otherwise. An empty
		// title shows track_has_no_title. Nothing is filled unless showingTrackInfo is true.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView headingText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (headingText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						headingText.setText(trackInfoTitle);
					} else {
						headingText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View fieldHeading = trackInfoView.findViewById(R.id.artist_heading);
				View fieldLine = trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.album_heading);
				fieldLine = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.year_heading);
				fieldLine = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				fieldLine = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}

				fieldHeading = trackInfoView.findViewById(R.id.description_heading);
				fieldLine = trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted rather than run at once, so it runs on
							// a later pass of the main thread, after the new description text is
							// in place.
							scrollView.post(new Radio94524ScrollToPositionTask(this, scrollView));
						}
					}
				} else {
					if (fieldHeading != null) {
						fieldHeading.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The lookup depends on the item: a live stream gets RemoteTrackInfoTask on its URL, an
			// asset gets MetadataTask on its asset file descriptor, and anything else gets
			// LocalTrackInfoTask on its file name. trackInfoTask is kept so onDestroy can cancel it.
			final AudioItem info = trackInfoItem;
			if (info != null) {
		        if (info.getType().isLiveStream()) {
					trackInfoItem = info;
					Radio94524MetadataListener streamListener = new Radio94524MetadataListener(this, info);
					RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(streamListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(info.getUri());
				} else {
					trackInfoItem = info;
					Radio94524TrackInfoListener listener = new Radio94524TrackInfoListener(this, info);
					if (info.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(listener);
			            trackInfoTask = metadataTask;
						try {
							String fileName = info.getUri();
							// While the playlist is not loaded, the station's playlist id is used
							// as the folder.
							String folder = playlist != null ? playlist.getId() : "Radio94524/radio_playlist_464011_378700_94524";
							// The asset path is prefixed with the playlist folder, so folder "f"
							// and file "x.mp3" open "f/x.mp3". While the playlist loads, its folder is its id.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
				            // openFd throws IOException for a missing asset, so the task never
				            // starts in that case.
				            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
				        } catch (IOException e) {
				        	e.printStackTrace();
			            	// After a failed open, the task and item are cleared and
			            	// Radio94524DialogUpdateTask is posted with the item, instead of
			            	// waiting for a lookup.
			            	trackInfoTask = null;
			            	trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio94524DialogUpdateTask(this, info));
							}
				        }
		        	} else {
				        LocalTrackInfoTask localInfoTask = new LocalTrackInfoTask(listener);
		            	trackInfoTask = localInfoTask;
				        localInfoTask.execute(info.getUri());
					}
				}
			} else if (handler != null) {
				// A null item posts Radio94524UnableToGetInfoTask instead of starting a lookup.
				handler.post(new Radio94524UnableToGetInfoTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable playlists are refreshed. A manager status of EXPANDED starts a new
	 * expansion, SAVED reloads using the one-day interval, and any other status does nothing.
	 */
	@Override
    protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
	        ActivityLifecycle.onActivityRestarted();
	        
			PlaylistStatus playlistStatus = Radio94524_PlaylistManager.readStatus(this);
	
	        if (playlistStatus == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
	        	loadPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
        }
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, after the adapter may have been set again in onCreate.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once and then dropped, so later resumes keep the user's current scroll.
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
	
    /**
     * The keys written here match those read back in onCreate and onRestoreInstanceState. The
     * scroll offset is only taken from the dialog while it is showing; otherwise the earlier value
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Save the position in the list.
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
		listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
		// Saved only when a lookup is pending, so onCreate treats a missing value as no pending
		// lookup.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
	protected void onStart() {
		super.onStart();
	    ActivityLifecycle.onActivityStarted(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		// Read again on each start, so returning to the screen picks up a changed default.
		sourceMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // Binds with a START intent unless a bind already exists or is pending, for example one
        // started by playTrack.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
			Intent audioIntent = new Intent("com.dallerio.radio70.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
				
			bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
			// Hook up our receiver to receive notifications from the AudioService
	        IntentFilter audioServiceReceiverFilter = new IntentFilter("com.dallerio.radio70.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.dallerio.radio70.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.dallerio.radio70.broadcast.TRACK_CHANGED");
	        audioServiceReceiverFilter.addAction("com.dallerio.radio70.broadcast.ERROR");
	        audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio94524AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerAppReceiver(audioServiceReceiver, audioServiceReceiverFilter);
	        }
		}
        if (setRingtoneReceiver == null) {
			// Hook up our receiver to receive notifications from the SetRingtoneService
			IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET");

			setRingtoneReceiverFilter.addAction("com.dallerio.radio70.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new Radio94524SetRingtoneReceiver(this);
        	if (setRingtoneReceiver != null) {
        		registerAppReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
        	}
		}
		if (playlistManagerReceiver == null) {
			// Hook up our receiver to receive notifications from the PlaylistManager.
			IntentFilter receiverFilter = new IntentFilter("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_LOADED");

			receiverFilter.addAction("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio94524PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		// The cache service is bound and its broadcasts received the same way, so the station's
		// cache file is loaded and the cache-sync task keeps the rows in line with it.
		if (!cacheBindRequested) {
			// bindService returns false when the bind cannot start. The flag then stays false, so
			// onStop does not unbind and the next onStart tries again.
			cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheReceiverFilter = new IntentFilter("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.SAVED");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.LOADED");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilter.addAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
			cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Radio94524AudioCacheServiceReceiver();
			// The cache receiver is given the activity through its field rather than through a
			// constructor.
			audioCacheServiceReceiver.activity = this;
			registerAppReceiver(audioCacheServiceReceiver, cacheReceiverFilter);
		}
		
		// Updates the controls right away; if the service is not connected yet, this does nothing.
		refreshPlaybackUi();
	}
	
	@Override
    protected void onStop() {
    	super.onStop();
    	// An expandable playlist is saved on every stop, unless the manager is already saving or
    	// expanding it.
    	if (playlistExpandable) {
    		if (!Radio94524_PlaylistManager.isSavingOrExpanding(this)) {
    			savePlaylist();
    		}
    	}
        if (cacheSyncTask != null) {
            // Cancelled and dropped, so a sync task never outlives the bindings released below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

    	// Unbinds the existing or pending connection and clears both flags, so the next onStart
    	// binds again.
    	if (bindRequested) {
    		// Detach our existing or pending connection.
			unbindService(serviceConnection);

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
        // Unbinds only a bind that actually started, and marks the cache service as not bound.
        if (cacheBindRequested) {
        	unbindService(cacheConnection);
        	cacheBindRequested = false;
        	cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
        	unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }

    	// Cached views are dropped so the next start looks them up again. The refresh spinner is
    	// also reset, because a new menu may be created.
    	trackTitleView = null;
		seekBar = null;
    	hideRefreshProgress();
        
        ActivityLifecycle.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
		ActivityLifecycle.onActivityDestroyed(this);
    	super.onDestroy();

    	// Stops any running lookup, so it does not deliver results to a destroyed activity.
    	if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		// The blink timer is stopped, and the service reference and album art are released so they
		// are not held after destruction.
		blinkTimer.stop();
		this.audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
    }

	/**
	 * (Re)starts the cache-sync task, which brings the cache entries in line with storage and
	 * with what the audio service is playing.
	 */
	void startCacheSync() {
		// A running sync is cancelled, with interruption, before a new one starts, so only one
		// sync task runs at a time.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new Radio94524CacheSyncTask();
		// The task receives the activity through its field before execute is called.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * From Android 13, RECEIVER_NOT_EXPORTED is required for the app's own broadcasts; older
	 * versions have only the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
    @Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The row position plus listOffset gives the track index. A negative index is ignored, and
		// the superclass is still called in every case.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
    		playTrack(trackIndex);
		}
	    
	    super.onListItemClick(listView, view, position, id);
	}
}
