package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after its cache stopped being current: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the map registered under that
 * name, else the one in its file) and writes that cache to its file. It broadcasts SAVED or ERROR
 * with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.KEY");
        String path = intent.getStringExtra("com.bellavia.djtiktok.djremix.rizkilancar"
                + ".extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFilename);
            if (cacheMap == null) {
                cacheMap = AudioCacheMap.load(this, cacheFilename);
            }
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, cacheFilename);
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.bellavia.djtiktok.djremix.rizkilancar"
                + ".AudioCacheUpdater.broadcast." + result, intent);
    }
}
