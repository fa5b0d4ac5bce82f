package com.daldavan.betrandpeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager for asynchronous tasks on playlists: loading, expanding and saving.
 * Provides a method to create an Intent that launches loading a playlist in the background.
 */
public class Audioplayer_1597906538_e5e09bce4c_PlaylistManager
        extends IntentService {

    /**
     * Status is stored under this preferences file so other components can read it through
     * readStatus without binding to the service.
     */
    private static final String PREFERENCES_NAME =
            "com.daldavan.betrandpeto.Audioplayer_1597906538_e5e09bce4c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX =
            "com.daldavan.betrandpeto.Audioplayer_1597906538_e5e09bce4c.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These broadcast actions carry no prefix here; every send prepends ACTION_PREFIX, so
     * receivers must filter on ACTION_PREFIX plus this value.
     */
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME =
            "com.daldavan.betrandpeto.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.daldavan.betrandpeto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.daldavan.betrandpeto.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.daldavan.betrandpeto.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.daldavan.betrandpeto.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.daldavan.betrandpeto.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.daldavan.betrandpeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.daldavan.betrandpeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.daldavan.betrandpeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. Used only as the default maximum age when a load Intent
     * has no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * The playlist currently loaded or expanded by this manager.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader doing the work to load or save a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander doing the work to expand the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Status of the operation this manager is executing or did execute last.
     */
    private volatile PlaylistStatus status;
    /**
     * Flag that is set when the current operation should be cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Broadcast manager for sending broadcasts to announce state changes in this class.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * UNKNOWN is set only in memory; the stored preference keeps whatever an earlier run wrote
     * until setStatus is first called.
     */
    public Audioplayer_1597906538_e5e09bce4c_PlaylistManager() {
        super("Audioplayer_1597906538_e5e09bce4c_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an Intent for the load branch of onHandleIntent. The explicit 0 overrides the one-day
     * default that would apply if the extra were absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 does not restrict the age of the loaded playlist.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597906538_e5e09bce4c_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Builds an Intent for the expand branch of onHandleIntent from four string array resources;
     * the expanded playlist is saved to the file when its name is not empty.
     */
    static Intent createExpandIntent(Context context, String filename, int filesId, int titlesId,
                                     int descriptionsId, int trackTypesId) {
        Intent serviceIntent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1597906538_e5e09bce4c_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        serviceIntent.putExtra(EXTRA_FILES_RES_ID, filesId);
        serviceIntent.putExtra(EXTRA_TITLES_RES_ID, titlesId);
        serviceIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsId);
        serviceIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesId);
        return serviceIntent;
    }

    /**
     * Loads a playlist from a file and returns the playlist object if loading was successful.
     *
     * @param filename         The name of the playlist file.
     * @param maxAgeMilliSecs  The maximum age in milliseconds of the loaded playlist;
     *                         0 or less does not restrict the age.
     * @return The loaded playlist, or null if loading was cancelled, failed
     *         or the playlist is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Save the timestamp before loading the playlist for calculating its age below
            long currentTimestamp = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed load returns null; a cancelled one leaves the status as LOADING
            // and a failed one sets ERROR_LOADING. onHandleIntent then reports either
            // CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
            if (!loader.isCancelled()
                    && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                // Load time itself does not count towards the age. A negative difference means the
                // file's timestamp lies in the future, and it is treated as stale too. Example: a
                // maximum of 86,400,000 and a file stamped 90,000,000 ms earlier gives STALE.
                long timestampDiff = currentTimestamp - loader.timestamp;
                // If the loaded playlist is too old, set the status and return a null playlist
                if (maxAgeMilliSecs > 0) {
                    if (timestampDiff < 0 || timestampDiff > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
            } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences userPrefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (userPrefs != null && userPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    userPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     * @param playlist      The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast that has no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist manager and persists it in the shared preferences.
     * @param status    The status to save.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Broadcasts that a playlist was saved successfully.
     *
     * @param filename      The file name of the saved playlist file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the given status into the shared preferences.
     *
     * @param key   The key for the value to store.
     * @param value The value to store.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences tempPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (tempPrefs != null) {
            SharedPreferences.Editor editor = tempPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error occurred.
     *
     * @param filename      The file name of the playlist file which was handled.
     * @param playlistId    The ID of the playlist which was handled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the playlist manager is expanding a playlist.
     * @param context   The context to retrieve the shared preferences with.
     * @return True if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist manager is loading or expanding a playlist.
     * @param context   The context to retrieve the shared preferences with.
     * @return True if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist manager is saving or expanding a playlist.
     * @param context   The context to retrieve the shared preferences with.
     * @return True if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load or expand operation.
     */
    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent may still be working on the
        // worker thread. The fields are volatile so the worker sees the change.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles Intents to load, expand or save a playlist on the worker thread.
     * @param intent Carries the action, a filename and other parameters for the operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // IntentService handles Intents one at a time on a single worker thread, in the order they
        // arrive.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation takes precedence: a playlist that finished loading is not published
            // once a cancel has been seen.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Notify other components that the playlist was loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is static, so it outlives this service instance and is the
                // source for later EXPAND and SAVE actions. AudioService is told about the
                // playlist before the LOADED broadcast is sent.
                currentPlaylist = playlist;
                AudioService.onPlaylistLoaded(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Send the broadcast
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                // Send the broadcast
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            Playlist playlist = null;
            if (sourcePlaylist != null) {
                // Captured before expanding so that error broadcasts still name the source
                // playlist.
                String sourcePlaylistId = sourcePlaylist.id;
                // All four array resource IDs must be supplied; with the default 0, getStringArray
                // throws Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Optionally save the new expanded playlist after expanding the original playlist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag.
                boolean isSaving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.name);
                        String[] resFiles = resources.getStringArray(filesId);
                        String[] resTitles = resources.getStringArray(titlesId);
                        String[] resDescriptions = resources.getStringArray(descriptionsId);
                        String[] resTrackTypes = resources.getStringArray(trackTypesId);
                        // Playback settings are carried over so the expanded playlist starts
                        // the way the source would have.
                        this.expander.shuffle = sourcePlaylist.shuffle;
                        this.expander.startIndex = sourcePlaylist.startIndex;
                        this.expander.repeat = sourcePlaylist.repeat;
                        this.expander.startPosition = sourcePlaylist.startPosition;
                        playlist = this.expander.expand(
                                resFiles, resTitles, resDescriptions, resTrackTypes)
                                .build();
                    }
                }
                // The expander may have been cancelled while expanding.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes the current one.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify other components that the playlist was expanded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later SAVE writes
                    // the expanded version.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // Send the broadcast
                    broadcastManager.sendBroadcast(broadcast);

                    // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or ERROR.
                    if (isSaving) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE always writes whatever the last load or expand published.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because in onHandleIntent it would only be
        // seen after the running operation had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels a pending or running loader or
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
