package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of an audio cache keyed by the original URI. It holds at most maxEntries entries:
 * past that the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface FileListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheProvider.StatusListener statusListener;
    public FileListener fileListener;
    private final int maxEntries;
    // access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, FileListener fileListener) {
        this.maxEntries = maxEntries;
        this.fileListener = fileListener;
    }

    /**
     * Creates the entry when absent; the status listener hears a change of status.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            item = getOrCreate(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        getOrCreate(key).downloaded = downloaded;
    }

    public synchronized void setFilename(String key, String filename) {
        getOrCreate(key).filename = filename;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * CacheItem.empty() when there is no entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public boolean hasItem(String key) {
        return containsKey(key);
    }

    /**
     * The entry's file, or "" without an entry or a file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    /**
     * The key whose file is at the given path or file:// URI, or "" when there is none.
     */
    public synchronized String getOriginalUri(String newUri) {
        String path = newUri.startsWith("file:") ? Uri.parse(newUri).getPath() : newUri;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (pathOf(entry.getValue()).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The folder downloads go to, the app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bellavia.djtiktok.djremix.rizkilancar/files/audio").getPath();
    }

    /**
     * A file name for the URI that no other entry uses: track.mp3, then track-1.mp3 and so on.
     */
    public synchronized String makeFilename(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(candidate, uri); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Adds the other map's entries, replacing those with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        evict();
    }

    /**
     * Writes the entries, least recently used first, to the app's private file.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map written by save(); FileNotFoundException when the file is missing.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            final String key = eldest.getKey();
            final String path = pathOf(eldest.getValue());
            iterator.remove();
            if (path.length() > 0 && new File(path).exists()) {
                new DeleteFileTask(success -> {
                    if (fileListener != null) {
                        fileListener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    private boolean isTaken(String filename, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && entry.getValue().filename.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    private String pathOf(CacheItem item) {
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }
}
