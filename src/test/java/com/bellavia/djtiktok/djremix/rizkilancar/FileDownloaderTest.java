package com.bellavia.djtiktok.djremix.rizkilancar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.bellavia.djtiktok.djremix.rizkilancar.extra.";
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    private final Host host = new Host(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
            FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    private String base;
    private File dir;

    @Before
    public void serve() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/track.mp3", AUDIO);
        files.put("/page.html", "<html></html>".getBytes());
        files.put("/slow/track.mp3", AUDIO);
        base = host.serve(files);
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void stop() {
        host.stop();
    }

    private Intent download(String path) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", dir.getPath())
                .putExtra("caller.extra", "mine");
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrlsName() throws Exception {
        host.start(download("/track.mp3"));
        Intent done = host.await(FileDownloader.BROADCAST_DOWNLOADED);
        File file = new File(dir, "track.mp3");
        assertEquals(file.getPath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("mine", done.getStringExtra("caller.extra"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("mine", host.find(FileDownloader.BROADCAST_DOWNLOADING).getStringExtra("caller.extra"));
        assertEquals(AUDIO.length, host.find(FileDownloader.BROADCAST_PROGRESS).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void keepsAnExistingFileWithoutAskingTheServer() throws Exception {
        Files.write(new File(dir, "track.mp3").toPath(), "old".getBytes());
        host.start(download("/track.mp3").putExtra(EXTRA + "OVERWRITE", false));
        host.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertTrue(host.requests.isEmpty());
        assertEquals("old", new String(Files.readAllBytes(new File(dir, "track.mp3").toPath())));
    }

    @Test
    public void reportsAnUnacceptableTypeAnHttpErrorAndANonHttpUrl() throws Exception {
        host.start(download("/page.html").putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html"))));
        assertEquals("Unacceptable content-type.", host.await(FileDownloader.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        host.broadcasts.clear();
        host.start(download("/missing.mp3"));
        assertTrue(host.await(FileDownloader.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertNull(host.find(FileDownloader.BROADCAST_DOWNLOADED));
        host.broadcasts.clear();
        host.start(download("").putExtra(EXTRA + "FROM_URI", new File(dir, "local/track.mp3").toURI().toString()));
        host.await(FileDownloader.BROADCAST_ERROR);
        host.start(download("/track.mp3"));
        host.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(dir, "track.mp3").toPath()));
    }

    @Test
    public void rejectsAMissingSourceOrTarget() {
        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", dir.getPath()));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(FileDownloader.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelsTheRunningDownloadUnlessTheCancelIsOlderAndRunsTheNextOne() throws Exception {
        host.start(download("/slow/track.mp3").putExtra(EXTRA + "TIMESTAMP", 1000L));
        host.await(FileDownloader.BROADCAST_DOWNLOADING);
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/slow/track.mp3").putExtra(EXTRA + "TIMESTAMP", 900L));
        host.runPending();
        assertNull(host.find(FileDownloader.BROADCAST_CANCELLED));
        FileDownloader service = host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/slow/track.mp3").putExtra(EXTRA + "TIMESTAMP", 1000L));
        assertFalse(shadowOf(service).isStoppedBySelf());
        File queued = new File(dir, "queued.mp3");
        host.start(download("/track.mp3").putExtra(EXTRA + "TO_PATH", queued.getPath()));
        host.gate.countDown();
        assertEquals(queued.getPath(), host.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(queued.toPath()));
        assertEquals(2, host.broadcasts.stream().filter(i -> i.getAction().equals(FileDownloader.BROADCAST_CANCELLED)).count());
        assertNull(host.find(FileDownloader.BROADCAST_ERROR));
    }
}
