/*
 * Loads a playlist file, expands the current playlist with tracks read from string-array resources
 * and saves it, reporting each outcome through local broadcasts. Load, expand and save requests
 * are queued and handled one at a time on the worker thread in onHandleIntent. Cancel is handled
 * at once in onStartCommand: it sets a flag, marks the running file task cancelled and cancels the
 * expand task. The current playlist sits in a static field shared with other components, and each
 * status change is also written to shared preferences so the static checks can read it from any
 * context. Loaded and expanded playlists are passed to AudioService as well.
 */
package com.velroro.mna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Prefix handed out by getActionPrefix.
     */
    protected static final String PACKAGE_NAME = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.";
    public static final String EXTRA_FILENAME = "com.velroro.mna.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_STATUS = "com.velroro.mna.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.velroro.mna.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.velroro.mna.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velroro.mna.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velroro.mna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.velroro.mna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velroro.mna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.velroro.mna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String ACTION_LOAD = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.action.CANCEL";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.broadcast.ERROR";
    protected static final String SHARED_PREFS_NAME = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager";
    protected static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    protected static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours 
    /**
     * Static so callers can read it without a service instance; replaced after each successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file task in progress, kept in a field so cancel and onDestroy can mark it cancelled
     * while the worker is still running it.
     */
    private volatile Playlist.FileTask playlistIo;
    private volatile Playlist.ExpandTask expandTask;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or FAILED; the first
     * three also set NOT_FOUND, ERROR_LOADING or STALE, while a cancelled or failed load leaves
     * the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistIo = new Playlist.FileTask();
        Playlist playlist = null;
        try {
            // Taken before the read, so time spent loading does not count toward the file's age.
            final long currentTime = System.currentTimeMillis();
            this.playlistIo.load(this, filename);

            final boolean loaded = ((this.playlistIo.isCancelled() == false) && (this.playlistIo.state != Playlist.FileTask.State.FAILED));
            if (loaded == true) {
                // With the default 24 h limit, a timestamp 25 h old gives 90,000,000 ms and is
                // STALE; a timestamp in the future gives a negative age, which is also treated as
                // stale.
                long age = (currentTime - this.playlistIo.timestamp);
                if (maxAgeMillis > 0) {
                    if ((age < 0) || (age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = new Playlist(playlistIo, this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (final FileNotFoundException fileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREFS_STATUS) == true)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
     * error broadcast, the same as a failed write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistIo = new Playlist.FileTask(playlist);
            try {
                this.playlistIo.save(this, filename);
                error = false;
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
            catch (final IOException iOException) {
                iOException.printStackTrace();
            }
        }

        if (error == true) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The status is persisted on every change, so the static getStatus checks see the state even
     * from another component.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(SHARED_PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is current before the next step runs.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The status name is always sent; filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so these checks work without a
     * running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so they all rely on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file task is left alone while saving, so a save in progress is not cut off when the
        // service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) &&
           (this.playlistIo != null) &&
           ((this.playlistIo.state == Playlist.FileTask.State.PENDING) || (this.playlistIo.state == Playlist.FileTask.State.RUNNING))) {
            this.playlistIo.state = Playlist.FileTask.State.CANCELLED;
        }

        if ((this.expandTask != null) && 
            ((this.expandTask.state == Playlist.ExpandTask.State.PENDING) || (this.expandTask.state == Playlist.ExpandTask.State.RUNNING))) {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The system can deliver a null intent; there is nothing to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action) == true) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to 24 h only when the extra is absent; createLoadIntent always sets it to
            // 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename) == true)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load, so a cancel that arrives mid-read is reported as
            // CANCELLED_LOADING even if a playlist was built, and the shared playlist is not
            // replaced.
            if ((this.cancelled == true) ||
                ((this.playlistIo != null) && (this.playlistIo.isCancelled() == true)) ||
                ((this.expandTask != null) && (this.expandTask.isCancelled() == true))) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
                // finds the new playlist.
                PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
            else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING;
                // it is still LOADING when the task failed or returned nothing.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action) == true) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the shared playlist, so a playlist must have been loaded or set
            // first.
            final Playlist playlist = PlaylistManager.currentPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Each missing id reads as 0; expandPlaylist resolves all four ids as string arrays,
            // so the caller must supply each one.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saving is attempted and savePlaylist reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));
            final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            // The expand task may have been cancelled from onStartCommand while the tracks were
            // being added.
            if ((this.expandTask != null) && (this.expandTask.isCancelled() == true)) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (null != expandedPlaylist) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                PlaylistManager.currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);

                // The save runs only after the expanded broadcast, so receivers learn of the
                // expansion before the save result.
                if (saveAfterExpanding == true) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, but only after checking its arguments; setting it
            // here makes the status SAVING for the whole request.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            ; // We do this in onStartCommand() to have it processed immediately.
        }
    }

    /**
     * Copies the playlist's title, author, description and artwork into a new ExpandTask and adds
     * tracks from the four resource arrays to build the expanded playlist. Returns null for a null
     * playlist, missing resources or an earlier cancel; the cancel case sends its own
     * CANCELLED_EXPANDING error first.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist playlistFull = null;
        if (playlist == null) {
            return playlistFull;
        }

        if (this.cancelled == true) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            return playlistFull;
        }

        final Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        // Kept in a field so onStartCommand and onDestroy can cancel it while tracks are being
        // added.
        this.expandTask = new Playlist.ExpandTask(playlist.id, playlist.name);

        final String files[] = resources.getStringArray(filesResId);
        final String titles[] = resources.getStringArray(titlesResId);
        final String descriptions[] = resources.getStringArray(descriptionsResId);
        final String trackTypes[] = resources.getStringArray(trackTypesResId);
        this.expandTask.title = playlist.title;
        this.expandTask.author = playlist.author;
        this.expandTask.description = playlist.description;
        this.expandTask.artwork = playlist.artwork;
        playlistFull = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
        return playlistFull;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int id) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action) == true) {
                // If this is a cancel, we make sure we do it and
                // do it immediately. So do not queue it.
                this.cancelled = true;
                if (this.playlistIo != null) {
                    this.playlistIo.state = Playlist.FileTask.State.CANCELLED;
                }

                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }

                // Stops the service; onDestroy then also cancels any task still PENDING or
                // RUNNING.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, id);
    }
}
