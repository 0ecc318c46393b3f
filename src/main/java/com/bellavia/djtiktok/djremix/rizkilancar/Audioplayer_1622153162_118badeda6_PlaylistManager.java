/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast carrying the
 * filename, playlist id or status name. Every status change is stored both in the instance field
 * and in private SharedPreferences, so the static query methods can read the latest status from
 * any ContextWrapper. The static currentPlaylist links the actions: a successful load or expand
 * replaces it, and EXPAND and SAVE work on whatever it holds. CANCEL is acted on in onStartCommand
 * on the main thread, through volatile fields that the worker checks.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1622153162_118badeda6_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances and kept after the service stops. EXPAND and SAVE read it, so a
	 * playlist must first be loaded, expanded or set through setCurrentPlaylist; otherwise those
	 * actions report ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * read or change them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later check on this
	 * instance sees the cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Created in onCreate, and every broadcast method uses it, so no broadcast may be sent before
	 * onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1622153162_118badeda6_PlaylistManager() {
		super("Audioplayer_1622153162_118badeda6_PlaylistManager");
	}
	/**
	 * Reads the status that setStatus last persisted and returns UNKNOWN if none was stored. A
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status =
					PlaylistStatus.valueOf(prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Equals the leading part of every action and broadcast action string in this class; for
	 * example, the load action is this prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.";
	}
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	/**
	 * Reads the preferences once, so both comparisons see the same stored value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * Builds a playlist only if the read was neither cancelled nor failed and the data is young
	 * enough, and returns null otherwise. The reason for a null result stays in status as STALE,
	 * NOT_FOUND or ERROR_LOADING; on cancellation status stays LOADING, and the caller replaces
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Kept in the field rather than a local, so onStartCommand and onDestroy can set its
		// cancelMode while read() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent in read() does not count toward the age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// only use the playlist if reading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A max age of zero or less turns the age check off. Example: now 1000 and
					// timestamp 400 give age 600, which is FRESH for a max of 600 or more and
					// STALE for 500. A timestamp later than now gives a negative age, which is
					// STALE unless the check is off.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a load that is still running or pending
		// is cancelled. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	// base class interface, non-UI thread
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Each action first sets its working status, so the static queries report it while the
			// work runs.
			final String action = intent.getAction();
			if ("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent. createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis =
						intent.getLongExtra(
								"com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null or empty filename skips reading and is reported as ERROR_LOADING. The
				// error broadcast has no filename extra when the filename is null.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// reported as CANCELLED_LOADING and not broadcast as loaded. An expander left
					// cancelled by an earlier EXPAND also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries
						// that status name so receivers can tell these cases apart.
						String notLoadedAction = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(notLoadedAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist this action reports ERROR_EXPANDING with neither a
				// filename nor an id extra.
				Playlist unresolved = getCurrentPlaylist();
				if (unresolved != null) {
					String unresolvedId = unresolved.id;
					Playlist resolved = null;
					// Create a new resolved playlist from the unresolved one
					// and the data lists passed to us.
					Resources res = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Each extra is a string-array resource id that defaults to 0 when absent; the
					// four arrays are passed to expand() in this order.
					int filesResId =
							intent.getIntExtra(
									"com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
							intent.getIntExtra(
									"com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra(
									"com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra(
									"com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
							intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save =
							!"".equals(filename)
									&& intent.getBooleanExtra(
											"com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The do/while(false) runs once, and any break skips the remaining steps,
					// leaving resolved null so the checks below report ERROR_EXPANDING. The
					// cancelled flag is checked first, so a CANCEL received before this point ends
					// the action without building anything.
					do {
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unresolvedId);
							return;
						}
						if (unresolved == null) {
							break;
						}
						res = getResources();
						if (res == null) {
							break;
						}
						// Stored in the field so that a CANCEL arriving during expand() can call
						// cancel() on it.
						expander =
								new Playlist.PlaylistExpander(unresolved.id,
										unresolved.name);
						if (expander == null) {
							break;
						}
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						// copy the unresolved playlist's data to the expander
						expander.author = unresolved.author;
						expander.genre = unresolved.genre;
						expander.album = unresolved.album;
						expander.artwork = unresolved.artwork;
						// expand
						resolved =
								expander.expand(files, titles, descriptions,
										trackTypes).build();
					} while (false); // end do
					// Cancellation during expand() wins over a built result, which is then neither
					// broadcast nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unresolvedId);
						return;
					} else if (resolved != null) {
						// broadcastPlaylistExpanded also makes the resolved playlist current, so a
						// later SAVE writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resolved);
						broadcastPlaylistExpanded(resolved);
						if (save) {
							savePlaylist(resolved, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unresolvedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports ERROR_SAVING if there is no current playlist or the
				// filename is null or empty.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts SAVED. It sets ERROR_SAVING
	 * and broadcasts an error when a precondition fails or write() throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// check preconditions
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// start loader
		loader =
				new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// will save directly to filename
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Makes the loaded playlist current before the broadcast is sent, so receivers can fetch it
	 * through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			String action = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.broadcast.PLAYLIST_LOADED";
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			String action = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		String action = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.broadcast.PLAYLIST_SAVED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status extra is the current status name, so setStatus must be called first to report the
	 * right reason. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		String action = "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.broadcast.ERROR";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so a static getStatus call sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences appPreferences =
                getSharedPreferences("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager", MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                String name = value.name();
                editor.putString(key, name);
                editor.commit();
            }
        }
    }

	// base class interface,UI thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expand already running on the worker thread. The flag, the loader's cancelMode and
		// expander.cancel() are what the worker checks later. CANCEL is still passed to super and
		// queued, and onHandleIntent does nothing with it.
		if (intent != null && "com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Passes a max age of 0, so the loaded playlist is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1622153162_118badeda6_PlaylistManager.class);
		intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
}
