/*
 * Runs the app's audio download cache as an Android service: one current AudioCacheMap (`cache`,
 * belonging to the file named by `currentCacheKey`) holds items keyed by source URI. Work is
 * handed to the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services
 * by intent, and their results come back as local broadcasts to four inner receivers, which update
 * the map and re-broadcast AudioCache events. A static registry of maps by file name lets a map be
 * handed over by name alone. Each started download takes a foreground slot, and the last slot
 * released saves the dirty map and leaves the foreground. onCreate must run before any broadcast
 * is sent, since every sender uses the LocalBroadcastManager it fetches.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheProvider for bound clients, which receive this instance wrapped in a
 * ServiceBinder from onBind, and also accepts started-service actions in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheProvider
{
    // saved cache maps
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Outside listener set through setStatusListener. statusListener forwards each change to it
     * after broadcasting STATUS_CHANGE. Null means nothing is forwarded.
     */
    private CacheProvider.StatusListener serviceListener;

    /**
     * Attached to each map the service adopts (field init, onCreate, switchToCache, merge on
     * LOADED). A successful delete becomes a DELETED broadcast, and a failed one becomes an ERROR
     * broadcast carrying a message with the path.
     */
    private AudioCacheMap.FileListener fileEventListener = new AudioCacheMap.FileListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during construction, before onCreate. statusListener is declared further down, so it
     * is still null at this point, and onCreate attaches it afterwards. fileEventListener is
     * declared above, so it is already set.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), fileEventListener);

    /**
     * Name of the cache file the current map belongs to. Empty means none has been selected yet,
     * and selectCache then merges the current map into the first selected file rather than saving
     * it.
     */
    private String currentCacheKey = "";
    /**
     * Millisecond timestamps from System.currentTimeMillis(). lastActivityTime moves on every
     * status change and after loads and merges. savingTime is taken when a save starts and is
     * copied to lastSavedTime only on SAVED.
     */
    private long lastSavedTime;
    private long savingTime;
    private long lastActivityTime;
    /**
     * Name of the save in flight. startSaver drops a second request for the same name, and the
     * saver receiver ignores results for any other name. Reset to empty on SAVED, CANCELLED or
     * ERROR.
     */
    private String savingFilename;
    /**
     * Name of the load in flight started by startLoader. Loads started by requestMerge never set
     * it, so they neither block nor are blocked by a normal load.
     */
    private String loadingFilename;
    /**
     * Load to start once the current save ends. The saver receiver starts and clears it on any
     * save outcome, and startLoader clears it when it starts that same name itself.
     */
    private String pendingLoadFilename = "";

    /**
     * The four receivers are created and registered with the local broadcast manager in onCreate,
     * then unregistered and nulled in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Built lazily and reused, so each download start and progress update posts onto the same
     * notification id. Values set on it stay for later builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download started or reported DOWNLOADING. It is set to null whenever it becomes
     * empty. download() checks it first, so a repeated request for a pending URI returns true
     * without queuing again.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground slots held. Example: two downloads start, giving 2. The first DOWNLOADED gives 1,
     * and the notification stays. The second gives 0, so the dirty map is saved and
     * stopForeground(true) removes the notification. Values below 0 are clamped back to 0.
     */
    private int foregroundCount;

    /**
     * The listener hears every status change of the current cache, after the STATUS_CHANGE
     * broadcast.
     */
    @Override
    public void setStatusListener(CacheProvider.StatusListener listener)
    {
        serviceListener = listener;
    }

    /**
     * Static so the field initializer can call it before onCreate. The 1024 is passed as the size
     * argument of every AudioCacheMap the service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Every call raises the count, but all calls share one notification id, so a later start
     * replaces the shown notification rather than adding one.
     */
    private void startForegroundNotification(Notification n)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Registry of maps by cache file name, lazily created as a ConcurrentHashMap in a static field
     * shared by all instances. A null map removes the entry, and a null or empty name is ignored.
     * startSaver registers a map here before sending only its file name in the intent.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return (filename != null && filename.length() > 0 && cacheMaps != null)
            ? cacheMaps.get(filename) : null;
    }

    /**
     * Sets the flag notfound_<name> in the private "AudioCacheService" preferences. requestMerge
     * reads it and skips flagged names. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or a null map. Otherwise it registers the map, records the
     * name and start time, and starts AudioCacheSaver as a foreground service. Example: the save
     * starts at t=1000, a status change comes at t=1200, and SAVED sets lastSavedTime to 1000, so
     * 1200 > 1000 keeps the map dirty.
     */
    private void startSaver(String cacheFilename, AudioCacheMap cacheMap)
    {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMap != null) {
             // A request for the file already being saved is dropped, not queued, so changes made
             // during that save wait for a later save call.
             if (!cacheFilename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(cacheFilename, cacheMap);
                intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME", cacheFilename);
                savingFilename = cacheFilename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered under the name, an empty map (or, with mergeWithCurrent, the current
     * map) becomes current at once and is registered under that name while AudioCacheLoader fills
     * the file. Status changes made meanwhile land in that placeholder, which is merged into the
     * loaded map on LOADED. With a registered map, the listeners move to it, and with
     * mergeWithCurrent the old map's entries are merged in first. currentCacheKey is updated in
     * both cases.
     */
    private void switchToCache(String cacheFilename, boolean mergeWithCurrent)
    {
        AudioCacheMap newCache = getCacheMap(cacheFilename);

        if (newCache == null) {
            // No saved cache, load it from file
            if (!mergeWithCurrent || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), fileEventListener);
            }
            cache.statusListener = statusListener;
            putCacheMap(cacheFilename, cache);
            startLoader(cacheFilename);
        } else {
            newCache.fileListener = fileEventListener;
            newCache.statusListener = statusListener;
            // Checking newCache != cache keeps a map from merging into itself when the registered
            // map is already the current one.
            if (mergeWithCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // The LOADED handler compares the loaded name with currentCacheKey. A load for a name that
        // has since been switched away from is then dropped instead of replacing the map.
        currentCacheKey = cacheFilename;
    }

    /**
     * Saves under currentCacheKey only when dirty. startSaver ignores an empty key, so before any
     * cache is selected nothing is written.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheKey, cache);
        }
    }

    /**
     * Sent when download() finds the file already on disk. No download starts and no foreground
     * slot is taken in that case.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: the last status change was at 5000 and the last completed save started at 4000, so
     * this returns true.
     */
    private boolean hasUnsavedChanges()
    {
        // Both times come from System.currentTimeMillis(). lastActivityTime moves on status
        // changes and merges, and lastSavedTime only on SAVED, to the time that save started.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     * Ongoing and alert-once, so progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URI, so the second add from the DOWNLOADING broadcast after
     * download() does not duplicate it.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Unlike saveCurrentCache, this saves without checking hasUnsavedChanges and uses the given
     * name with the current map.
     */
    private void saveCache(String cacheFilename)
    {
        startSaver(cacheFilename, cache);
    }

    /**
     * Ignores an empty name or the name already loading. The loader is started with startService,
     * not as a foreground service. Clearing pendingLoadFilename here keeps the saver receiver from
     * starting the same load a second time.
     */
    final void startLoader(String cacheFilename)
    {
        if (cacheFilename != null && cacheFilename.length() > 0
            && !cacheFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.FILENAME", cacheFilename);
            loadingFilename = cacheFilename;
            startService(intent);

            if (cacheFilename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Update progress of pending download
     */
    public final void setProgress(String fromUri, int progress)
    {
        // cache becomes null only in onDestroy, so calls arriving after that are dropped instead
        // of failing.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Update progress and status of pending download
     */
    public final void setProgressWithStatus(String fromUri, int progress,
            CacheItem.Status status)
    {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Update status of pending download
     */
    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Used for downloads finished in the current map and for those recorded by AudioCacheUpdater
     * in another cache file.
     */
    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Update item flag
     */

    public final void setItemFlag(String fromUri, boolean flag)
    {
        // Passes flag straight through as the item's downloaded mark, without any status change of
        // its own.
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Add item to download queue and start download if not in cache, mark status as queued
     */

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent)
    {
        // Runs before every other check, so a repeated request for a pending URI returns true even
        // with overwrite set.
        if (isPending(fromUri)) {
            return true;
        }

        // Fails with no state change for an empty URI or after onDestroy.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Without overwrite, a known key whose file still exists is only marked READY and
        // announced. When the file is gone, control falls through and the item is downloaded
        // again.
        if (!overwrite && cache.containsKey(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Checked before any status change, so a false return leaves the item as it was.
        if (!StorageHelper.isAvailable()) {
            return false;
        }

        // Goes through statusListener, which broadcasts STATUS_CHANGE and marks the map dirty.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The result of mkdirs is ignored, and a directory that already exists is fine.
        File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();

        // The filename is stored before getFilePath is read for TO_PATH, so the downloader writes
        // to the newly made name.
        String toName = cache.makeFilename(fromUri);
        cache.setFilename(fromUri, toName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current at start. The downloader receiver compares
        // it with currentCacheKey to decide between updating this map and handing the result to
        // AudioCacheUpdater.
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.AUDIO_CACHE_FILENAME", currentCacheKey);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The builder is shared, so the text is reset here and progress text from an earlier
        // download does not carry over.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Takes one foreground slot, counted in foregroundCount, only for a download that really
        // starts. Terminal events in the receivers give it back.
        startForegroundNotification(notification);

        startService(intent);
        // From here until a terminal broadcast removes the URI, further download() calls for it
        // return true at once.
        addPending(fromUri);
        return true;
    }

    /**
     * Get cache directory name
     */

    public final String getCacheDirectory()
    {
        // Returns an empty string after onDestroy.
        return cache != null ? cache.getDirectory() : "";
    }

    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message. Used by the loader and saver receivers, and
     * by the downloader receiver when no message came.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load the given cache file and merge it into the current cache, unless it was
     * not found before or is the current cache.
     *
     * @param cacheFilename Name of cache file
     */
    public final void requestMerge(String cacheFilename)
    {
        // A name that was flagged as not found, or that is already current, starts nothing.
        // Otherwise AudioCacheLoader runs with MERGE_AND_DELETE, and the loader receiver merges
        // the result and deletes the file. loadingFilename is not touched.
        if (cacheFilename.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (cacheFilename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheFilename, false);
            }
        }
        if (notFound || cacheFilename.equals(currentCacheKey)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FILENAME", cacheFilename);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to the given cache file
     */

    public final void selectCache(String cacheFilename)
    {
        // Example: current "a", select "b". The map is registered as "a", a save of "a" starts
        // even if nothing changed, and "b" becomes current without merging. With no current key,
        // the map merges into "b" instead. After onDestroy (cache null), "b" is switched to
        // without saving.
        if (cacheFilename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (cacheFilename.equals(currentCacheKey)) {
                // Nothing to do
                return;
            }

            // Save any changes from the previous cache
            if (currentCacheKey != null && currentCacheKey.length() > 0) {
                // Registering here, not only in startSaver, keeps the map reachable under its name
                // even when a save of that name is already in flight and startSaver drops the
                // request.
                putCacheMap(currentCacheKey, cache);
                saveCache(currentCacheKey);
            } else {
                // No cache selected yet: merge the current map into the new one
                switchToCache(cacheFilename, true);
                return;
            }
        }

        switchToCache(cacheFilename, false);
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Download without overwriting and without autoplay
     */

    public final boolean queueDownload(String fromUri)
    {
        // Same result rules as download(), with no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel a queued or running download
     */

    public final void cancelDownload(String fromUri)
    {
        // Only QUEUED or DOWNLOADING items get a CANCEL intent. The status, pending set and
        // foreground slot change later, when FileDownloader's CANCELLED broadcast arrives.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status downloadStatus = cache.getStatus(fromUri);
            if (downloadStatus == CacheItem.Status.QUEUED
                || downloadStatus == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI", fromUri);
                intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(intent);
            }
        }
    }

    /**
     * Delete downloaded file and metadata
     */

    public final boolean deleteCachedFile(final String fromUri)
    {
        // Returns true whenever the key exists, even for an empty path, and before the
        // asynchronous delete finishes. The real outcome arrives as a DELETED or ERROR broadcast
        // from the listener.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!StorageHelper.isAvailable()) {
            return false;
        }

        if (cache.containsKey(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // On success the item keeps its entry but loses its downloaded mark and goes
                    // back to READY, so a later download() fetches it again.
                    DeleteFileTask fileDeleter = new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                        filePath));
                            }
                        }
                    });

                    fileDeleter.execute(filePath);
                } else {
                    // Just clear cache entry
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Get information on a cached entry
     *
     * @param fromUri URL used to key the entry
     */

    public final CacheItem getCacheItem(String fromUri)
    {
        // CacheItem.empty() stands in after onDestroy, so callers never get null from this path.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Test if cache has an entry for fromUri
     *
     * @param fromUri URL used to key the entry
     *
     * @return True if entry exists, false if no entry
     */

    public final boolean hasItem(String fromUri)
    {
        if (cache != null) {
            return cache.hasItem(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Test if cache contains originalUri
     *
     * @param originalUri Original URL
     *
     * @return False if there is no cache
     */

    public final boolean containsKey(String originalUri)
    {
        if (cache != null) {
            return cache.containsKey(originalUri);
        } else {
            return false;
        }
    }

    /**
     * Get file path of an entry
     *
     * @return File path or empty string if there is no cache
     */

    public final String getFilePath(String fromUri)
    {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Get the original URI of an entry
     *
     * @param newUri URI where file is now located
     *
     * @return Original URI, or empty string if there is no cache
     */

    public final String getOriginalUri(String newUri)
    {
        if (cache != null) {
            return cache.getOriginalUri(newUri);
        } else {
            return "";
        }
    }

    /**
     * Sent for both normal loads and merge loads, always with the loaded file's name.
     */
    void broadcastLoaded(String cacheFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers, so the same CANCELLED action reports either kind
     * of operation.
     */
    void broadcastCancelled(String cacheFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast helper uses it, so they may only be called after onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    @Override
    public IBinder onBind(Intent intent)
    {

        // A fresh ServiceBinder around this instance on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id must equal the one the notification builder uses. Low importance, hidden
        // on the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel(channelId, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer normally provides a map already. It is replaced only when missing
        // or the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), fileEventListener);
        }
        // Attached here because statusListener was still null when the field initializer built the
        // map.
        cache.statusListener = statusListener;

        // The filter lists all five FileDownloader results, so one receiver sees each stage of
        // every download.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter;
            fileDownloaderFilter = new IntentFilter(
                    "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter;
            saverFilter = new IntentFilter(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver call is never dropped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter;
            loaderFilter = new IntentFilter(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(
                    "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight.
                loadingFilename = "";
            }
        }

        // Results from AudioCacheUpdater, which records downloads that belong to a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter;
            updaterFilter = new IntentFilter(
                "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(
                "com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so results for operations started from this point on,
        // including the final save, are not handled by this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Dirty changes are written under currentCacheKey before the map is released.
        saveCurrentCache();

        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when a client binds again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action reads only its own extras. START and SET_ITEM change nothing.
        String action = intent.getAction();
        if (action.equals("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.action.START")) {
        } else if (action.equals("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.action.SAVE_CACHE")) {
            // A missing FILENAME falls back to the current cache file. With no current file
            // either, startSaver ignores the empty or null name.
            String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0) {
               if (currentCacheKey != null && currentCacheKey.length() > 0) {
                   cacheFilename = currentCacheKey;
               }
            }
            // Example: ONLY_IF_CHANGED true with no status change since the last saved save skips
            // the save. Without the extra, the map is always saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                this.saveCache(cacheFilename);
            }
        } else if (action.equals("com.bellavia.djtiktok.djremix.rizkilancar"
            + ".AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    cacheFilename = currentCacheKey;
                }
            }
            // A missing name falls back to the current file. startLoader ignores empty names and a
            // load already in flight.
            startLoader(cacheFilename);
        } else if (action.equals("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".AudioCache.action.DOWNLOAD")) {
            // Same rules as a direct download() call. The boolean result is discarded.
            download(intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI"), intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.OVERWRITE", false), intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.AUTOPLAY", false), intent.getParcelableExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI"));
        }

        // START_NOT_STICKY: when the process is killed, Android does not restart the service
        // without a new intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles each stage FileDownloader reports and releases the foreground slot on DOWNLOADED,
     * CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // True when the download was started for the cache file that is current now. A
            // download from before a selectCache switch gives false.
            boolean currentCache = false;
            String audioCacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentCacheKey)) {
                currentCache = true;
            }
            if ("com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI");
                // Acts when the download belongs to the current file, or when the current map also
                // knows the URI.
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.TO_PATH");
                    // Each setter fires statusListener, so listeners see the DOWNLOADED status
                    // before the DOWNLOADED broadcast below.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                                + ".extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only skips autoplay. The item is still
                                // recorded.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Read before the URI leaves the pending set, since isPending would be false
                    // after the removal.
                    boolean done = currentCache || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: with 1 slot held, this download drops it to 0, so the dirty map is
                    // saved and the notification removed.
                    if (done) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // For a download of another cache file, AudioCacheUpdater records it in that file,
                // started as a foreground service with all the original extras plus KEY and PATH.
                // If the current map also has the URI, the block above has already updated it too.
                if (!currentCache) {
                    // Download belongs to another cache file: let AudioCacheUpdater record it there
                    String uri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.FROM_URI");
                    String path = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.TO_PATH");

                    if (audioCacheFilename != null && ! audioCacheFilename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.bellavia.djtiktok.djremix.rizkilancar"
                                + ".AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.KEY", uri);
                        updaterIntent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.TO_PATH");
                    // No foreground slot is taken here. Adding to pending covers a download the
                    // service did not start itself, so later terminal events can release a slot.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    addPending(fromUri);
                    Intent i = new Intent();
                    i.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.FROM_URI", fromUri);
                    i.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.hasItem(fromUri))) {
                    // onProgress does not set item status
                    long progressBytes = intent.getLongExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.TO_PATH");
                    // Shows only the file name. Example: "/sdcard/cache/track.mp3" gives
                    // "track.mp3". A path without '/' is split at '\\', and a path with neither is
                    // shown whole.
                    String status = "";
                    if (filepath != null) {
                        status = filepath;
                        int lastslash = filepath.lastIndexOf('/');
                        if (lastslash < 0) { lastslash = filepath.lastIndexOf('\\'); }
                        if (lastslash >= 0) {
                            status = filepath.substring(lastslash + 1);
                        }
                    }

                    // When both byte counts are 0, the default for missing extras, setProgress(0,
                    // 0, false) shows no bar.
                    Notification notification = getNotificationBuilder()
                        .setContentText(status)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Same id as the foreground notification, so it is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.hasItem(fromUri))) {
                    // No broadcast besides STATUS_CHANGE. A slot is released only for the current
                    // file or a pending URI.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.hasItem(fromUri))) {
                    // The downloader's message is passed on with the URI when present. Otherwise
                    // the generic ERROR is sent.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE tells a requestMerge load apart from a startLoader load, and each kind
     * follows its own path below.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                                + ".extra.MERGE_AND_DELETE", false)) {
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                            !cacheFilename.equals(AudioCacheService.this.currentCacheKey)) {

                            // The loaded map is looked up in the registry under its own name, and
                            // nothing happens if it is absent. The current map's entries merge
                            // into it, and it becomes the current map under the current key.
                            // Example: current "main", merged "old". The map from "old", holding
                            // main's entries too, becomes "main", while the "old" file is deleted,
                            // flagged and unregistered.
                            AudioCacheMap cacheMap = getCacheMap(cacheFilename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.fileListener = fileEventListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != AudioCacheService.this.cache &&
                                            AudioCacheService.this.cache != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cacheMap;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentCacheKey,
                                            AudioCacheService.this.cache);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where the cache file is expected.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(cacheFilename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    DeleteFileTask fileDeleter = new DeleteFileTask(new DeleteFileTask.Listener() {
                                        @Override
                                        public void onFinished(boolean success) {}
                                    });

                                    fileDeleter.execute(path);
                                }

                                // Flagged even after a successful merge, so requestMerge never
                                // loads this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);

                                if (cacheFilename != null && cacheFilename.length() > 0 &&
                                            AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(cacheFilename);
                                }

                                // Marks the map dirty so the merged entries reach disk on the next
                                // save.
                                lastActivityTime = System.currentTimeMillis();

                                broadcastLoaded(cacheFilename);
                                return;
                            } else {
                                return;
                            }
                        } else{
                            return;
                        }
                    } else if (cacheFilename.equals(currentCacheKey)) {
                        // The registered map takes over. When it differs from the placeholder, the
                        // placeholder's changes made during the load are merged in.
                        switchToCache(cacheFilename, true);
                        if (cacheFilename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                    } else {
                        // The load finished after a switch to another file. Only the in-flight
                        // mark is cleared, and LOADED is not broadcast.
                        if (cacheFilename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                        return;
                    }

                    // Makes the merged result count as unsaved.
                    lastActivityTime = System.currentTimeMillis();

                    broadcastLoaded(cacheFilename);

                    loadingFilename = "";
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                // Merge loads never set loadingFilename, so their cancellations are not reported.
                if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(cacheFilename);
                    loadingFilename = "";
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                if (intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.MERGE_AND_DELETE", false)) {
                    // A missing file for a merge is flagged so requestMerge stops asking for it.
                    // No error is broadcast.
                    markNotFound(AudioCacheService.this, cacheFilename);
                }  else {
                    if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else  if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                // A failed merge load leaves no flag, so requestMerge may try the same name again.
                if (intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.MERGE_AND_DELETE", false)) {

                } else {
                    if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFilename, so outcomes of a save the service no longer
     * tracks are ignored. Each of the three outcomes then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    // Only a successful save resets the dirty state that hasUnsavedChanges()
                    // compares against. Changes made after the save started stay unsaved.
                    lastSavedTime = savingTime;
                    Intent i = new Intent();
                    i.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.FILENAME", cacheFilename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    // lastSavedTime is not updated, so the map stays dirty.
                    broadcastCancelled(cacheFilename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    // As with a cancel, the dirty state is kept for the next save.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * SAVED means AudioCacheUpdater wrote the download into its cache file. A slot is released
         * only when the URI is still pending.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                        + ".extra.PATH");
                    if (intent.getBooleanExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                            + ".extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // A pending URI held a slot since download(), so it is released here.
                    // DOWNLOADED is broadcast in both branches.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }  else if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                // No broadcast goes out. Only the pending entry and its slot are released.
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else  if ("com.bellavia.djtiktok.djremix.rizkilancar.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                // Handled like CANCELLED, releasing the pending entry and slot without a
                // broadcast.
                String fromUri = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                    + ".extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every status change counts as activity: it moves lastActivityTime past lastSavedTime, so
     * hasUnsavedChanges() turns true until SAVED arrives for a save started after it. The
     * enum name is broadcast as STATUS, the item key as FILE, and the change is then passed on to
     * serviceListener if one is set.
     */
    private CacheProvider.StatusListener statusListener = new CacheProvider.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.STATUS", status.name());
            intent.putExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (serviceListener != null) {
                serviceListener.onStatusChanged(key, status);
            }
        }
    };
}
