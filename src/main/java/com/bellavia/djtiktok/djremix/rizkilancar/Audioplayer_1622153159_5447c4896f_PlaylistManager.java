/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers can report progress to
 * any component that holds a ContextWrapper. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The loaded or expanded playlist is kept in a static field
 * that later expand and save requests read. Cancel requests are acted on as they arrive, by
 * flagging the loader and expander that the worker checks.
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

public class Audioplayer_1622153159_5447c4896f_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153159_5447c4896f.PlaylistManager.";
	private static final String PREFS_NAME = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153159_5447c4896f.PlaylistManager";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String EXTRA_PREFIX = "com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.";
	private static final String STATUS_LABEL = "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String BROADCAST_ID_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ID_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ID_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ID_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_ID_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours), used when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;
	/**
	 * These three are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while the worker thread in onHandleIntent sets and uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last status set; broadcastNotLoaded and broadcastError read its name from here
	 * rather than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded set it
	 * just before sending, and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audioplayer_1622153159_5447c4896f_PlaylistManager() {
		super("Audioplayer_1622153159_5447c4896f_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Every status change goes through here so that the field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_LABEL, status);
	}
	
	private void saveStatus(String label, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(label, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_LABEL)) {
				String name = prefs.getString(STATUS_LABEL,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra the 24-hour default would apply.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1622153159_5447c4896f_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return (result);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && ("".equals(filename) == false)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked first, so a playlist read just before a cancel is
					// dropped and not broadcast as loaded.
					if ((cancelled == true)
							|| ((loader != null) && (loader.isCancelled() == true))
							|| ((expander != null) && (expander.isCancelled() == true))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// Reached when loadPlaylist returned null without a cancel; the broadcast
						// carries the status it set, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save = ("".equals(filename) == false)
							&& (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					// a cancellation before expanding is reported by expandPlaylist, which then returns null
					Playlist expanded = expandPlaylist(playlist, files, titles,
							descriptions, trackTypes);
					// An expander cancel takes precedence over a non-null expanded result.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported by expandPlaylist
					} else if ((expander != null) && (expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first; broadcastExpanded then makes the
						// expanded list current before any save runs.
						AudioService.onPlaylistExpanded(expanded);
						broadcastExpanded(expanded);
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means nothing has been loaded or expanded yet in this
					// process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled, which onCreate ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the writer created by savePlaylist, so it is left
		// alone; a reading loader that is running or pending is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& ((loader.isRunning() || loader.isPending()))) {
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning() || expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after the work
			// already queued, so the flags reach a loader or expander still in progress; the
			// queued cancel intent later reaches onHandleIntent and does nothing there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new reader is made on each call; keeping it in the field lets onStartCommand and
		// onDestroy cancel it while read is in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long begin = System.currentTimeMillis();
				loader.read(this, filename);
				// On cancel or failure the result stays null. A cancel keeps the status set by the
				// caller, and a failure is ERROR_LOADING.
				if ((loader.isCancelled() == true) || (loader.isFailed() == true)) {
					if (loader.isFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from the start of this read: begin 10,000,000 and timestamp
					// 9,000,000 give 1,000,000 ms, which is fresh under the 86,400,000 default. A
					// timestamp after begin gives a negative age and counts as stale, and a
					// maxAgeMillisecs of 0 or less skips both tests.
					long age = begin - loader.timestamp;
					if ((maxAgeMillisecs > 0L)
							&& ((age < 0l) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return (result);
	}
	
	private Playlist expandPlaylist(Playlist playlist, int files,
			int titles, int descriptions, int trackTypes) {
		Playlist result = null;
		// The cancel flag from onStartCommand is checked only here, before any resources are read;
		// a cancel that comes during expand is seen through the expander instead.
		if (cancelled == true) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				// Kept in the field so that a cancel or onDestroy can reach it while expand runs.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					// Each id must name a string-array resource; the four arrays are passed to the
					// expander together.
					String[] filesArray = res.getStringArray(files);
					String[] titlesArray = res.getStringArray(titles);
					String[] descArray = res.getStringArray(descriptions);
					String[] trackTypesArray = res
							.getStringArray(trackTypes);
					// Metadata not given to the constructor is copied from the source playlist, so
					// the expanded playlist keeps it.
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.genre = playlist.genre;
					expander.artwork = playlist.artwork;
					result = expander.expand(filesArray, titlesArray,
							descArray, trackTypesArray).build();
				}
			}
		}
		return (result);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING, and the error
		// broadcast carries the filename even when it is null or empty.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any reading loader in the field, which is why onDestroy leaves the
			// loader alone while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ID_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the playlist named in the intent.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ID_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ID_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ID_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ID_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers should test whether
		// they are present; the status name tells which operation failed.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
