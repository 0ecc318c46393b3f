/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving to a file. Each job is requested by
 * an intent action, and its outcome goes to listeners as a local broadcast. onStartCommand sees
 * each intent on the main thread and acts on a cancel at once. onHandleIntent takes the other
 * actions one at a time, so the loader, expander, cancelled flag and status are volatile. Each
 * status change is also stored in shared preferences for the static getStatus helpers, and the
 * static currentPlaylist carries a loaded or expanded playlist to later expand and save requests.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1622153164_fac643f347_PlaylistManager extends IntentService {
    private static final String TAG = Audioplayer_1622153164_fac643f347_PlaylistManager.class.getSimpleName();
    /**
     * getActionPrefix returns this prefix to callers; every action and broadcast string is this
     * prefix plus a suffix.
     */
    private static final String ACTION_PREFIX =
            "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153164_fac643f347.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PREFIX =  "com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in error and not-loaded broadcasts; PlaylistStatus.valueOf turns it
     * back into the enum.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file holding the last status under PREF_KEY_PLAYLIST_STATUS; unlike the status
     * field, it outlives this service instance.
     */
    private static final String PREF_NAME =
            "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153164_fac643f347.PlaylistManager";
    private static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also puts its writer here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and nothing clears it, so work still queued in the same instance
     * sees it too.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service: set after a load or expand, or by setCurrentPlaylist, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1622153164_fac643f347_PlaylistManager() {
        super(TAG);
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while onHandleIntent is still busy; stopSelf then ends the service and onDestroy
     * cancels what still runs, while the cancel intent itself goes on to super and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader while status is SAVING is not cancelled here, so a write under way is left to
     * finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 86,400,000 ms, one day; zero or less turns the
                // staleness check off, as createLoadIntent does with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, and the error
                // broadcast then has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel outranks the result: even a playlist already handed to AudioService
                // inside loadPlaylist is dropped here and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    finishLoadPlaylist(playlist, filename);
                    return;
                }
                // No playlist and no cancel: the status loadPlaylist left (STALE, NOT_FOUND or
                // ERROR_LOADING) goes to listeners.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs a playlist that is already current, from a load, an expand or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
                Playlist firstPlaylist = currentPlaylist;
                if (firstPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String firstPlaylistId = (firstPlaylist != null ? firstPlaylist.id : null);
                // Each id names a string-array resource; a missing extra reads as 0, and that 0 is
                // passed straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveAsFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, firstPlaylist.id);
                    return;
                } else if (firstPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a cancel from onStartCommand or
                        // onDestroy can reach it while it runs; the new playlist takes its id and
                        // name from the current one.
                        expander = new Playlist.PlaylistExpander(firstPlaylist.id, firstPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = firstPlaylist.author;
                            expander.artwork = firstPlaylist.artwork;
                            expander.description = firstPlaylist.description;
                            expander.copyright = firstPlaylist.copyright;
                            // expand takes the four arrays in this order and build returns the new
                            // playlist; a cancel during expand is checked just below.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, firstPlaylistId);
                    return;
                }
                if (playlist != null) {
                    finishExpandPlaylist(firstPlaylist, playlist);
                    // The save runs within this same intent after the expanded broadcast, so SAVED
                    // or ERROR_SAVING follows EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveAsFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, firstPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current to the given filename; with no current
                // playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file with a fresh loader and returns a playlist only when the read was neither
     * cancelled nor failed and the data is not stale; other paths return null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a limit of 86,400,000 ms, a timestamp 90,000,000 ms before now
                    // gives STALE; a timestamp in the future gives a negative age, also STALE.
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel and before finishLoadPlaylist makes it current.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Makes the playlist current before broadcasting, so a listener that calls getCurrentPlaylist
     * on PLAYLIST_LOADED gets it.
     */
    private void finishLoadPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * AudioService and currentPlaylist get newPlaylist; oldPlaylist, the one expanded, is not used.
     */
    private void finishExpandPlaylist(Playlist oldPlaylist, Playlist newPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * Writes through a loader built from the playlist and kept in the loader field, where
     * onDestroy sees SAVING and leaves it alone; a null playlist or a null or empty filename gives
     * ERROR_SAVING with nothing written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All failure and cancel paths share this one action, so listeners tell them apart by
     * EXTRA_STATUS; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Status changes only here, keeping the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_PLAYLIST_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, so it works from any context and gives the
     * last status written even after the service has ended; UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // EXPANDING状態の場合は、true を返す。
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // LOADING or EXPANDING状態の場合は、true を返す。
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        // SAVING or EXPANDING状態の場合は、true を返す。
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns the staleness check off, so a load from this intent never ends as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1622153164_fac643f347_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
