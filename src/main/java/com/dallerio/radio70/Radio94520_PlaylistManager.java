/*
 * Serves as a background queue for playlist work: each intent is handled in turn on a worker
 * thread, and the action decides whether a playlist is loaded from a file, rebuilt from
 * string-array resources, or saved. The playlist is kept in a static field shared by every caller,
 * and results go into it only after a step succeeds uncancelled. Each step writes its status to
 * this class's private preferences file, which lets the static isExpanding-style checks answer
 * from any context. Progress and failures go out as broadcasts carrying the file name, playlist id
 * or status as extras. CANCEL is handled on the main thread as it arrives, ahead of the queue.
 */
package com.dallerio.radio70;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94520_PlaylistManager extends IntentService {

    /**
     * Shared current playlist, read and written by both the service and outside callers through
     * the static accessors; it survives the service being destroyed and recreated.
     */
    private static Playlist playlist;
    /**
     * Latest PlaylistStore, replaced on every load and save; the main thread may mark it cancelled
     * while the worker uses it, hence volatile.
     */
    private volatile PlaylistStore storage;
    /**
     * Latest PlaylistBuilder, replaced by each EXPAND. It stays set afterwards, so its cancelled
     * state is also checked by later LOAD intents.
     */
    private volatile PlaylistBuilder builder;
    /**
     * True once a CANCEL arrives; nothing clears it, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the persisted status. It starts as UNKNOWN, which only matters if a broadcast is
     * sent before any setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Loads through a new store and accepts the playlist only when its age is within maxage. It
     * returns null for a stale, missing, unreadable, cancelled or failed file, and each case
     * except the last two sets its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {

        Playlist playlist = null;

        storage = new PlaylistStore();

        if (null != storage) {

            try {

                // The reference time is taken before load, so a slow read cannot push a fresh file
                // past the limit.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {

                    // Age is measured from the timestamp the store read with the playlist, not
                    // from the file's modification time.
                    long age = now - storage.timestamp;

                    // Example: maxage 3,600,000 and a file written 30 minutes ago give age
                    // 1,800,000, which is accepted. At 90 minutes, age 5,400,000 exceeds the limit
                    // and the playlist is STALE. A maxage of 0 or less accepts any age except that
                    // the playlist is always taken.
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {

                        playlist = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                    } else {

                        // playlist is too old to be used

                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fnfe) {

                // A missing file is not printed as an error; it simply becomes NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                // Other read errors are printed and reported as ERROR_LOADING, separate from
                // NOT_FOUND.
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Static so that activities and receivers can ask for progress with just a context. It falls
     * back to UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name carries this class's prefix, so its status is kept apart from
        // any other manager's.
        SharedPreferences prefs = context.getSharedPreferences("com.dallerio.radio70.Radio94520.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {

            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // Stored names come only from setStatus, which writes status.name(), so the lookup
            // finds a matching constant.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }


    /**
     * Lets other components install the playlist that a later SAVE or EXPAND will use.
     */
    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    /**
     * Persists a playlist and reports the result. A null playlist or a null or empty filename
     * skips the store entirely and goes straight to ERROR_SAVING. Success broadcasts
     * PLAYLIST_SAVED with the filename, and an IOException falls through to the same error path as
     * a bad argument.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (null != playlist && null != filename && !"".equals(filename)) {

            // SAVING is recorded before the write; onDestroy reads this status and then leaves the
            // store running.
            setStatus(PlaylistStatus.SAVING);

            // The store is built around the playlist and replaces any store left from an earlier
            // load.
            storage = new PlaylistStore(playlist);

            if (null == storage) {

                return;
            }

            try {

                storage.save(this, filename);

                // Status is stored before the broadcast, so a receiver asking getStatus sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                // broadcast that playlist has been saved

                Intent broadcast = new Intent();

                broadcast.setAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_SAVED");

                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(broadcast);

                return;

            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
        }

        // Reached only when the guard rejects the arguments or the write throws, since success
        // returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }


    /**
     * Updates both copies of the status. The field serves the broadcasts and onDestroy, and the
     * preference serves getStatus callers; commit blocks until the value is written.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.dallerio.radio70.Radio94520.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {

            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {

                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }


    /**
     * Reports a failure with the current status name, which callers have already set to the
     * specific error. The optional filename and id extras are omitted when null, and receivers
     * must allow for that.
     */
    private void broadcastError(final String filename, final String id) {

        Intent broadcast = new Intent();

        broadcast.setAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.ERROR");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra reflects whatever setStatus last stored, so the call order before
        // broadcastError matters.
        broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());

        if (null != filename) {

            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != id) {

            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(broadcast);
    }


    /**
     * Reads only the persisted value; for example, after EXPANDED or ERROR_EXPANDING it returns
     * false.
     */
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND is marked in progress, judged from the persisted status alone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Same persisted-status check, covering SAVING and EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio94520_PlaylistManager() {

        super("Radio94520_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Stops background work when the service goes away. A store is cancelled unless a save is
     * under way, so a file being written is left to complete, while a pending or running builder
     * is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {

            if (null != storage && (storage.isRunning() || storage.isPending())) {

                storage.state = CancelState.CANCELLED;
            }
        }

        if (null != builder && (builder.isRunning() || builder.isPending())) {

            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles queued intents sequentially on the worker thread; an intent with an unknown action,
     * or a null intent, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {

            String action = intent.getAction();

            if ("com.dallerio.radio70.Radio94520.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // playlist will be loaded from file

                String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
                // The max age defaults to one day, 86,400,000 ms, when the extra is missing.
                long maxage = intent.getLongExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // Blank or missing filenames fail fast with ERROR_LOADING and an error broadcast
                // naming the filename, which may be null.
                if (null != filename && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxage);

                    // A result is only published when nothing was cancelled. That means the CANCEL
                    // flag is clear, the store is not cancelled, and any builder from an earlier
                    // EXPAND is not cancelled.
                    if (!cancelled && (null == storage || !storage.isCancelled()) && (null == builder || !builder.isCancelled())) {

                        if (null != playlist) {

                            // broadcast that playlist has been loaded

                            if (null != playlist) {

                                Intent broadcast = new Intent();

                                broadcast.setAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_LOADED");

                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Publishing the loaded playlist replaces whatever was shared
                                // before, including an expanded one.
                                setPlaylist(playlist);

                                broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        } else {

                            // broadcast that playlist failed to load

                            Intent broadcast = new Intent();

                            // Sent when loading finished without a playlist; the status extra
                            // explains the reason.
                            broadcast.setAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());

                            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    } else {

                        // A cancelled load is reported as an error with CANCELLED_LOADING rather
                        // than as not-loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.dallerio.radio70.Radio94520.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is stored first, so isExpanding and the combined checks report it
                // while the build runs.
                setStatus(PlaylistStatus.EXPANDING);

                // playlist will be expanded and (optionally) saved to file

                Playlist basePlaylist = playlist;
                // Stays null unless the build produces a playlist, and the null case leads to
                // ERROR_EXPANDING below.
                Playlist expanded = null;

                // The shared playlist must already be set, by a LOAD or setPlaylist, before it can
                // be expanded.
                if (null != basePlaylist) {

                    String id = basePlaylist.getId();

                    // Resource ids for the track data: file names, titles, descriptions and track
                    // types, each 0 when the extra is absent.
                    int resFiles = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resTitles = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resDescriptions = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resTrackTypes = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the SAVE_AFTER_EXPANDING extra is true and the
                    // filename is not empty. A null filename passes this test and is later
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // If CANCEL arrived earlier, EXPAND reports CANCELLED_EXPANDING with the
                    // playlist id and builds nothing.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, basePlaylist.getId());
                        return;

                    } else if (null != basePlaylist) {

                        // build from string arrays in the app's resources

                        Resources res = getResources();

                        if (null != res) {

                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The builder is stored in the field before building, so
                            // onStartCommand or onDestroy can cancel it mid-build.
                            builder = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());

                            if (null != builder) {

                                // The four arrays are passed together to addTracks, which combines
                                // them into the new playlist's tracks.
                                files = res.getStringArray(resFiles);
                                titles = res.getStringArray(resTitles);
                                descriptions = res.getStringArray(resDescriptions);
                                trackTypes = res.getStringArray(resTrackTypes);

                                // Copies the base playlist's modes and owner onto the new
                                // playlist, then adds the resource tracks.
                                expanded = builder
                                        .setLoadMode(basePlaylist.getLoadMode())
                                        .setPlaylistMode(basePlaylist.getPlaylistMode())
                                        .setRepeatMode(basePlaylist.getRepeatMode())
                                        .setOwner(basePlaylist.getOwner())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled during the build wins over any playlist it returned.
                    if (null != builder && builder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);

                    } else if (null != expanded) {

                        // EXPANDED is stored before the broadcast and before any save, so a
                        // follow-up save then overwrites it with SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast that playlist has been expanded

                        if (null != expanded) {

                            Intent broadcast = new Intent();

                            broadcast.setAction("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes the shared one, so a later SAVE writes
                            // it.
                            setPlaylist(expanded);

                            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());

                            sendBroadcast(broadcast);
                        }

                        // Saving reuses savePlaylist on this worker, so EXPAND does not finish
                        // until the file is written or fails.
                        if (save) {

                            // save to file

                            savePlaylist(expanded, filename);
                        }
                    } else {

                        // error expanding

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                } else {

                    // No shared playlist to expand, so the error broadcast has neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if ("com.dallerio.radio70.Radio94520.PlaylistManager.action.SAVE".equals(action)) {

                // Marks SAVING right away; savePlaylist repeats it when its arguments are valid
                // and handles the null cases otherwise.
                setStatus(PlaylistStatus.SAVING);

                // playlist will be saved to file

                savePlaylist(playlist, intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dallerio.radio70.Radio94520.PlaylistManager.action.CANCEL".equals(action)) {

                // cancelling is handled in onStartCommand - nothing to do here

            }
        }
    }

    /**
     * Intercepts CANCEL on the main thread before queuing, so it can reach work the worker thread
     * is doing right now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent && "com.dallerio.radio70.Radio94520.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // Later intents check this flag, and the store and builder are flagged directly, so
            // work that is already running also stops.
            cancelled = true;

            if (null != storage) {

                storage.state = CancelState.CANCELLED;
            }

            if (null != builder) {

                builder.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // store or builder still running.
            stopSelf();
        }

        // Every intent, CANCEL included, is still queued by super; for CANCEL, onHandleIntent has
        // nothing left to do.
        return super.onStartCommand(intent, flags, startId);
    }
}
