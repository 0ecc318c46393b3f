/*
 * Runs each of the two player activities through listing, playing, info and layout checks under
 * Robolectric, each paired with the third line its info dialog shows. A Host built with this
 * screen's broadcast names serves a map of paths under base, records broadcasts and started
 * services, and lets the tests wait on a condition or a broadcast name. setUp clears both screens'
 * static current playlists and fills the served files, and stop shuts the host after each test.
 * launch must run before any helper that reads list or controller.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The two player screens, each started as the launcher starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Class<? extends Activity> screen;
    private final String prefix;
    /**
     * Expected third line of a song's info dialog: the year for one screen and the genre for the
     * other, as paired in screens().
     */
    private final String thirdInfoLine;
    private final Host host;
    /**
     * Set by launch, so later helpers act on the most recently launched screen.
     */
    private ActivityController<? extends Activity> controller;
    private RecyclerView list;
    private String base;

    /**
     * Each row is a screen class and its third info line; the name pattern labels each run by the
     * class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1622153162_118badeda6.class, "2021"},
                {Audioplayer_1622153164_fac643f347.class, "House"}});
    }

    public PlayerScreenTest(Class<? extends Activity> screen, String thirdInfoLine) {
        this.screen = screen;
        this.thirdInfoLine = thirdInfoLine;
        // For Audioplayer_1622153162_118badeda6 this gives
        // com.bellavia.djtiktok.djremix.rizkilancar.Audioplayer_1622153162_118badeda6.PlaylistManager.,
        // to which broadcast.PLAYLIST_LOADED and the other names are appended.
        prefix = "com.bellavia.djtiktok.djremix.rizkilancar." + screen.getSimpleName() + ".PlaylistManager.";
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED");
    }

    @Before
    public void setUp() throws Exception {
        // The current playlists are static, so they are cleared here to keep one test's playlist
        // from reaching the next.
        Audioplayer_1622153162_118badeda6_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1622153164_fac643f347_PlaylistManager.setCurrentPlaylist(null);
        Map<String, byte[]> files = new HashMap<>();
        // The map is filled after serve returns because each playlist body embeds base; radio.m3u
        // lists two streams, and the one under /slow/ lists only second.mp3.
        base = host.serve(files);
        files.put("/radio.m3u", ("#EXTM3U\n" + base + "/first.mp3\n" + base + "/second.mp3\n").getBytes());
        files.put("/slow/held.m3u", ("#EXTM3U\n" + base + "/second.mp3\n").getBytes());
    }

    @After
    public void stop() {
        host.stop();
    }

    private void launch(int tracks) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, screen.getName());
        // Fails unless the package manager resolves this launcher intent to the screen class
        // itself.
        assertEquals(screen.getName(), host.app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        controller = Robolectric.buildActivity(screen, launcher).setup();
        list = controller.get().findViewById(R.id.list);
        // Returns only once the list shows exactly the given number of rows.
        host.await(() -> list.getChildCount() == tracks);
    }

    /** Saves the screen's playlist as a first start would, with these tracks. */
    private void savePlaylist(AudioItem... tracks) throws Exception {
        // The playlist id is the screen's simple name and its name is Local, which the playing
        // notification later shows as its text.
        Playlist playlist = new Playlist(screen.getSimpleName(), "Local");
        playlist.tracks.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistLoader(playlist).write(host.app, screen.getSimpleName());
    }

    private String[] shownTitles() {
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            // Each row is expected to be a TextView holding a track title.
            titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    @Test
    public void listsTheExpandedPlaylistThenTheSavedOne() {
        // The expected titles come from the screen's own titles array, so the first launch must
        // have expanded that array.
        String[] titles = host.app.getResources().getStringArray(
                screen == Audioplayer_1622153162_118badeda6.class ? R.array.audioplayer_1622153162_118badeda6_titles
                        : R.array.audioplayer_1622153164_fac643f347_titles);
        launch(titles.length);
        assertArrayEquals(titles, shownTitles());
        // Waits for the save so that the second launch has a file to load.
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        controller.destroy();
        // Clearing the record makes the checks below see only the second launch's broadcasts:
        // LOADED must appear and EXPANDED must not.
        host.broadcasts.clear();
        launch(titles.length);
        assertArrayEquals(titles, shownTitles());
        assertTrue(host.find(prefix + "broadcast.PLAYLIST_LOADED") != null);
        assertNull(host.find(prefix + "broadcast.PLAYLIST_EXPANDED"));
    }

    private MediaPlayer player() {
        // Null until an AudioService has been started; otherwise that service's current
        // MediaPlayer.
        return host.services.get(AudioService.class) == null ? null
                : ((AudioService) host.services.get(AudioService.class).get()).player;
    }

    private ShadowMediaPlayer playerAfterTap(int row) {
        MediaPlayer before = player();
        list.getChildAt(row).performClick();
        // Relies on each tap replacing the service's MediaPlayer: waits for the new instance, then
        // for its shadow to reach STARTED.
        host.await(() -> player() != before);
        ShadowMediaPlayer player = shadowOf(player());
        host.await(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        return player;
    }

    @Test
    public void playsATappedTrackOrTheFirstStreamOfItsPlaylist() throws Exception {
        for (String path : new String[] {"/plain.mp3", "/first.mp3"}) {
            // Registers a 1000 ms duration with no preparation delay for the two sources this test
            // expects to play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Rows: 0 is a plain track, 1 a playlist whose first entry is first.mp3, 2 a playlist with
        // no entry in the served map, and 3 a playlist under /slow/.
        savePlaylist(new AudioItem("Plain", base + "/plain.mp3", "", "audio"),
                new AudioItem("Radio", base + "/radio.m3u", "", "audio"),
                new AudioItem("Gone", base + "/gone.m3u", "", "audio"),
                new AudioItem("Held", base + "/slow/held.m3u", "", "audio"));
        launch(4);
        Class<? extends Activity> other = screen == Audioplayer_1622153162_118badeda6.class
                ? Audioplayer_1622153164_fac643f347.class : Audioplayer_1622153162_118badeda6.class;
        // The other screen is started and allowed to fill its list, so the checks below run with
        // both screens' playlists loaded.
        RecyclerView otherList = Robolectric.buildActivity(other).setup().get().findViewById(R.id.list);
        host.await(() -> otherList.getChildCount() > 0);
        // Row 3 is tapped first, yet the next player checked must hold plain.mp3 from the row 0
        // tap.
        list.getChildAt(3).performClick();
        assertEquals(DataSource.toDataSource(base + "/plain.mp3"), playerAfterTap(0).getDataSource());
        // The foreground notification shows the track title and the playlist name.
        Notification playing = shadowOf(host.services.get(AudioService.class).get()).getLastForegroundNotification();
        assertEquals("Plain", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Local", playing.extras.getString(Notification.EXTRA_TEXT));
        // Counts down the host's gate before the Radio tap, whose player must hold the first entry
        // of radio.m3u rather than the playlist URL.
        host.gate.countDown();
        assertEquals(DataSource.toDataSource(base + "/first.mp3"), playerAfterTap(1).getDataSource());
        // gone.m3u is absent from the served map, and the tap must end in a toast containing 404.
        list.getChildAt(2).performClick();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    private AlertDialog infoDialogAfterLongPress(int row, String title) {
        list.getChildAt(row).performLongClick();
        // Matching the title keeps a dialog from an earlier long press from ending the wait.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsALongPressedTracksInfo() throws Exception {
        // Song gets artist, album, year and genre, while reading broken.mp3 throws.
        DataSource song = DataSource.toDataSource(base + "/song.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rizki");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.mp3", new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        savePlaylist(new AudioItem("Song", base + "/song.mp3", "", "audio"),
                new AudioItem("Radio", base + "/radio.m3u", "", "stream"),
                new AudioItem("Broken", base + "/broken.mp3", "", "audio"));
        launch(3);
        // An audio row shows artist, album, the screen's third line and the location; a stream row
        // shows only its location.
        assertEquals("Rizki\nRemixes\n" + thirdInfoLine + "\n" + base + "/song.mp3",
                shadowOf(infoDialogAfterLongPress(0, "Song")).getMessage().toString());
        assertEquals(base + "/radio.m3u", shadowOf(infoDialogAfterLongPress(1, "Radio")).getMessage().toString());
        // A failed metadata read shows the unable_to_get_track_info toast instead of a dialog.
        list.getChildAt(2).performLongClick();
        host.await(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void widensToSeveralColumnsKeepsThemWhenAttachedAgainAndDropsItsAdapterWhenDestroyed() {
        // The qualifiers are set before launch so that the activity inflates for a wide landscape
        // screen.
        RuntimeEnvironment.setQualifiers("w1200dp-land");
        launch(host.app.getResources().getStringArray(
                screen == Audioplayer_1622153162_118badeda6.class ? R.array.audioplayer_1622153162_118badeda6_titles
                        : R.array.audioplayer_1622153164_fac643f347_titles).length);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        int columns = grid.getSpanCount();
        assertTrue(columns > 1);
        // Detaching and reattaching the list must not reset the span count.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(columns, grid.getSpanCount());
        // Destroying the activity must clear the list's adapter.
        controller.destroy();
        assertNull(list.getAdapter());
    }
}
