/*
 * Robolectric tests of AudioCacheService, driven both by start intents and through the binder,
 * against files that Host serves over HTTP. They check what the service broadcasts and where files
 * land: queued downloads, files already cached or overwritten, HTTP errors, cancels, deletes,
 * saving and reloading a named cache, merging, size-limited eviction and a cache switch during a
 * download. The tests treat paths under /slow/ as held open until host.gate is counted down, which
 * lets them act while a download is still running.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.bellavia.djtiktok.djremix.rizkilancar";
    private static final String EXTRA = PACKAGE + ".extra.";
    /**
     * Action and broadcast names are built from these prefixes and must match the strings the
     * service uses.
     */
    private static final String CACHE = PACKAGE + ".AudioCache.";
    /**
     * These are the actions that the tests later look up in host.broadcasts.
     */
    private final Host host = new Host(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Mounted is the state that StorageHelper.isAvailable requires for external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<String, byte[]> files = new HashMap<>();
        files.put("/one.mp3", "one".getBytes());
        files.put("/two.mp3", "two".getBytes());
        files.put("/slow/one.mp3", "slow one".getBytes());
        // serve returns the base URL that the file paths are appended to.
        base = host.serve(files);
        for (String name : new String[] {"a", "b", "small"}) {
            // Clears the statically kept maps named a, b and small, so no test starts with another
            // test's in-memory cache.
            AudioCacheService.putCacheMap(name, null);
        }
        service = bind();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Starts the service and binds to it as a client does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The service is first started with the START action and then bound; the binder is cast to
        // ServiceBinder to reach the instance.
        AudioCacheService started = host.start(new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class));
        return ((ServiceBinder<AudioCacheService>) started.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private Intent await(String broadcast, String uri) {
        host.await(() -> find(broadcast, uri) != null);
        return find(broadcast, uri);
    }

    private Intent find(String broadcast, String uri) {
        for (Intent intent : host.broadcasts) {
            // Matches both the action and the FROM_URI extra; returns the first such broadcast, or
            // null if there is none.
            if ((CACHE + "broadcast." + broadcast).equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Status broadcasts carry the URI in the FILE extra rather than FROM_URI, so this
            // filters on FILE.
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private String downloadOne() {
        String uri = base + "/one.mp3";
        service.queueDownload(uri);
        await("DOWNLOADED", uri);
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesAfterTheLastDownload() {
        service.selectCache("a");
        String slow = base + "/slow/one.mp3";
        String two = base + "/two.mp3";
        // Autoplay for the slow download is requested with a PendingIntent, which is checked below
        // as the first broadcast sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        service.queueDownload(two);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The notification naming one.mp3 shows that the slow download has started; only then is
        // the gate opened.
        host.await(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && "one.mp3".equals(progress.extras.getString(Notification.EXTRA_TEXT));
        });
        host.gate.countDown();
        // The cached name is the URI's last segment, so /slow/one.mp3 becomes one.mp3 in the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "one.mp3").getPath(),
                await("DOWNLOADED", slow).getStringExtra(EXTRA + "TO_PATH"));
        File second = new File(await("DOWNLOADED", two).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), "two.mp3"), second);
        assertTrue(second.exists());
        // Each download goes through QUEUED, DOWNLOADING and DOWNLOADED in that order, with no
        // other status between them.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(slow));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(two));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // After the last queued download, the selected cache a is saved and named in the FILENAME
        // extra.
        assertEquals("a", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void reportsAFileAlreadyInCacheFetchesItAgainToOverwriteAndReportsAnHttpError() throws Exception {
        String uri = downloadOne();
        service.queueDownload(uri);
        // Queueing a URI that is already downloaded gives ALREADY_IN_CACHE and leaves no download
        // notification showing.
        host.await(CACHE + "broadcast.ALREADY_IN_CACHE");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        File cached = new File(service.getFilePath(uri));
        // The cached file is changed to "old" so the OVERWRITE download can be seen replacing it
        // with the served "one".
        Files.write(cached.toPath(), "old".getBytes());
        // Cleared so that the await below finds the new DOWNLOADED broadcast rather than the first
        // one.
        host.broadcasts.clear();
        host.start(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        await("DOWNLOADED", uri);
        assertEquals("one", new String(Files.readAllBytes(cached.toPath())));
        String missing = base + "/missing.mp3";
        // A path the server does not have ends in an ERROR broadcast, with the entry's status set
        // to ERROR.
        service.queueDownload(missing);
        host.await(CACHE + "broadcast.ERROR");
        host.await(() -> service.getCacheItem(missing).status == CacheItem.Status.ERROR);
    }

    @Test
    public void cancelsARunningDownload() {
        String uri = base + "/slow/one.mp3";
        service.queueDownload(uri);
        host.await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        // Cancelling while DOWNLOADING ends with status CANCELLED; the gate is never opened in
        // this test.
        service.cancelDownload(uri);
        host.await(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
    }

    @Test
    public void deletesADownloadedFile() {
        String uri = downloadOne();
        String path = service.getFilePath(uri);
        Intent delete = new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class);
        // An empty FROM_URI deletes nothing, so the file and its downloaded flag stay.
        host.start(new Intent(delete).putExtra(EXTRA + "FROM_URI", ""));
        assertTrue(new File(path).exists());
        assertTrue(service.getCacheItem(uri).downloaded);
        host.start(new Intent(delete).putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, await("DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(uri).downloaded);
        // After a delete the entry remains, with downloaded false and status READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void aSavedCacheComesBackAfterARestart() {
        service.selectCache("a");
        String uri = downloadOne();
        // The download into cache a saves it once; SAVE_CACHE then saves it again on request.
        host.await(CACHE + "broadcast.SAVED");
        host.broadcasts.clear();
        host.start(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(CACHE + "broadcast.SAVED");
        host.services.remove(AudioCacheService.class).destroy();
        // After the service is destroyed, the static map for a is cleared, so only the file on
        // disk can bring the entry back.
        AudioCacheService.putCacheMap("a", null);
        service = bind();
        // The new service has no such key until a is selected; selecting it loads the file and
        // broadcasts LOADED.
        assertFalse(service.containsKey(uri));
        service.selectCache("a");
        assertEquals("a", host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.getCacheItem(uri).downloaded);
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mergesTheCurrentAndAnotherCacheOnceAndRemembersAMissingOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilename("http://example.com/b.mp3", "b.mp3");
        // When the merge is requested, cache b exists only as a saved file.
        other.save(host.app, "b");
        String uri = downloadOne();
        service.selectCache("a");
        service.requestMerge("b");
        host.await(CACHE + "broadcast.LOADED");
        assertTrue(service.containsKey("http://example.com/b.mp3"));
        assertTrue(service.containsKey(uri));
        // The merged cache's file is removed afterwards, and the test waits for that.
        host.await(() -> !host.app.getFileStreamPath("b").exists());
        service.requestMerge("b");
        // A repeated merge of b starts no service, because b has already been merged.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.broadcasts.clear();
        service.requestMerge("c");
        // A missing cache c gives FILE_NOT_FOUND, and a second request for it starts no service.
        host.await(PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.requestMerge("c");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        service.selectCache("a");
        String uri = base + "/slow/one.mp3";
        service.queueDownload(uri);
        host.await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        // Cache b is selected while the download into a is still running.
        service.selectCache("b");
        host.gate.countDown();
        await("DOWNLOADED", uri);
        // The finished download is not in b, but it is saved as downloaded in a's file.
        assertFalse(service.containsKey(uri));
        assertTrue(AudioCacheMap.load(host.app, "a").getItem(uri).downloaded);
    }

    @Test
    public void theBinderAnswersFromTheMapAndItsListenerHearsEachChange() {
        List<CacheItem.Status> heard = new ArrayList<>();
        // The listener hears each status change of the download, in order.
        service.setStatusListener((key, status) -> heard.add(status));
        String uri = downloadOne();
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
        String path = service.getFilePath(uri);
        assertEquals(new File(service.getCacheDirectory(), "one.mp3").getPath(), path);
        assertTrue(service.getCacheItem(uri).downloaded);
        assertTrue(service.hasItem(uri) && service.containsKey(uri));
        assertFalse(service.hasItem(base + "/two.mp3") || service.containsKey(base + "/two.mp3"));
        assertEquals(uri, service.getOriginalUri("file://" + path));
        assertEquals("", service.getOriginalUri("/nowhere.mp3"));
    }

    @Test
    public void pastTheSizeLimitTheLeastRecentlyUsedFileIsDeleted() {
        // With a capacity of 1, the second download evicts the first entry and deletes its file.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        service.selectCache("small");
        String uri = downloadOne();
        String path = service.getFilePath(uri);
        service.queueDownload(base + "/two.mp3");
        assertEquals(path, await("DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsKey(uri));
    }
}
