/*
 * Drives each of the three playlist manager services through its action intents under Robolectric,
 * then checks the broadcasts, the current playlist and the stored status that result. The managers
 * are reached by reflection: call invokes their static methods by name and argument count, and
 * intent builds a started intent that carries the shared FILENAME extra. A Host built in setUp
 * records the manager's broadcasts so that await can return the matching intent. setUp also clears
 * the manager's static current playlist. Saving a one-track playlist is the first step of the load
 * and cancel tests.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The three PlaylistManagers, each driven through its intents as a caller sends them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for all three managers, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.";
    private final Class<? extends Service> manager;
    private final String prefix;
    private Host host;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1622153159_5447c4896f_PlaylistManager.class},
                {Audioplayer_1622153162_118badeda6_PlaylistManager.class},
                {Audioplayer_1622153164_fac643f347_PlaylistManager.class}});
    }

    public PlaylistManagerTest(Class<? extends Service> manager) {
        this.manager = manager;
        // Audioplayer_1622153159_5447c4896f_PlaylistManager becomes
        // com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153159_5447c4896f.PlaylistManager.,
        // the same prefix form the player screens use.
        this.prefix = "com.bellavia.djtiktok.djremix.rizkilancar."
                + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with the given name and argument count and invokes it
        // with a null receiver, so the target must be static; it is made accessible first so
        // private methods work too.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename) {
        // An action such as LOAD becomes prefix + action.LOAD, addressed to the manager class;
        // filename may be null, as CANCEL sends it.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent await(String broadcast) {
        return host.await(prefix + "broadcast." + broadcast);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("getStatus", (ContextWrapper) host.app);
    }

    @Before
    public void setUp() throws Exception {
        // The cast passes a one-element argument array holding null; a bare null would make args
        // itself null.
        call("setCurrentPlaylist", (Playlist) null);
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private void saveOneTrackPlaylist(String filename) throws Exception {
        // Every field set here is checked after a load, so the save must keep name, author, genre
        // and all four track fields.
        Playlist playlist = new Playlist("id1", "Mix");
        playlist.author = "Rizki";
        playlist.genre = "Remix";
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "first", "audio"));
        call("setCurrentPlaylist", playlist);
        host.start(intent("SAVE", filename));
        await("PLAYLIST_SAVED");
    }

    @Test
    public void savesThenLoadsThePlaylist() throws Exception {
        saveOneTrackPlaylist("mix");
        call("setCurrentPlaylist", (Playlist) null);
        // createLoadIntent must produce an intent that loads the file named mix back into the
        // emptied current playlist.
        host.start((Intent) call("createLoadIntent", host.app, "mix"));
        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals("mix", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = (Playlist) call("getCurrentPlaylist");
        assertEquals("Mix", playlist.name);
        assertEquals("Rizki", playlist.author);
        assertEquals("Remix", playlist.genre);
        AudioItem track = playlist.tracks.get(0);
        assertEquals(Arrays.asList("One", "http://127.0.0.1/1.mp3", "first", "audio"),
                Arrays.asList(track.title, track.location, track.description, track.type));
        // After a successful load, the stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void reportsStaleMissingAndUnnamedFiles() throws Exception {
        saveOneTrackPlaylist("mix");
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the load
        // answers STALE.
        Thread.sleep(20);
        host.start(intent("LOAD", "mix").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The next await names the same broadcast, so the earlier one is cleared to keep it from
        // answering.
        host.broadcasts.clear();
        host.start(intent("LOAD", "none"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty filename is reported through ERROR as ERROR_LOADING, not as NOT_FOUND.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheArraysAndSaves() throws Exception {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        host.start(intent("EXPAND", "expanded"));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        call("setCurrentPlaylist", new Playlist("id2", "Player"));
        // The four arrays supply each track's file, title, description and type at the same index;
        // SAVE_AFTER_EXPANDING asks for a save to the given filename.
        host.start(intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1622153162_118badeda6_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1622153162_118badeda6_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1622153162_118badeda6_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1622153162_118badeda6_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("id2", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // AudioService's static playlist field must hold the very playlist object the manager
        // expanded.
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(call("getCurrentPlaylist"), played.get(null));
        List<AudioItem> tracks = ((Playlist) call("getCurrentPlaylist")).tracks;
        String[] titles = host.app.getResources().getStringArray(R.array.audioplayer_1622153162_118badeda6_titles);
        assertEquals(titles.length, tracks.size());
        // The last entry in the arrays is a live stream, so its location, description and type are
        // checked exactly.
        AudioItem last = tracks.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals("https://example.com/radio/dj-remix.m3u", last.location);
        assertEquals("Live stream", last.description);
        assertEquals("stream", last.type);
        await("PLAYLIST_SAVED");
        // The save writes to the app's private file named by FILENAME.
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void aCancelledInstanceReportsLaterLoadsAsCancelled() throws Exception {
        saveOneTrackPlaylist("mix");
        // After CANCEL, even a load of the saved file must be reported as CANCELLED_LOADING.
        host.start(intent("CANCEL", null));
        host.start(intent("LOAD", "mix"));
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        // The preferences file is named by the prefix without its trailing dot.
        String prefs = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit writes synchronously, so each query below reads the status just stored.
            host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
            // Only EXPANDING makes isExpanding true; LOADING and SAVING each also make one of the
            // two combined queries true.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(expanding, call("isExpanding", (ContextWrapper) host.app));
            assertEquals(expanding || status == PlaylistStatus.LOADING, call("isLoadingOrExpanding", (ContextWrapper) host.app));
            assertEquals(expanding || status == PlaylistStatus.SAVING, call("isSavingOrExpanding", (ContextWrapper) host.app));
        }
        // The loop leaves the last constant stored, and getStatus must not answer UNKNOWN for it.
        assertFalse(status() == PlaylistStatus.UNKNOWN);
    }
}
