/*
 * Binds the generic player screen to the playlist named after this class, its four resource arrays
 * and Audioplayer_1622153162_118badeda6_PlaylistManager. That manager's static members supply the
 * load intent, action prefix and current playlist. Each callback the base asks for is a new helper
 * object bound to this screen, and to the track where one is given. resetTrackInfo blanks the
 * detail fields, and applyTrackInfo joins them into the text of dialog 2.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Intent;

/**
 * Player screen 118badeda6; its helpers are Audioplayer_1622153162_118badeda6$16 to $19.
 */
public class Audioplayer_1622153162_118badeda6 extends AudioPlayerActivity {

    /**
     * Returned as the toast text when a resolve ends without a result; cleared by each
     * createResolverListener call.
     */
    String errorMessage;
    String trackYear;
    String trackLocation;
    boolean trackInfoReady;

    public Audioplayer_1622153162_118badeda6() {
        // The playlist id is the class name; the base sends it with the load intent and uses it
        // for a new Playlist.
        super("Audioplayer_1622153162_118badeda6", R.array.audioplayer_1622153162_118badeda6_files,
                R.array.audioplayer_1622153162_118badeda6_titles,
                R.array.audioplayer_1622153162_118badeda6_descriptions,
                R.array.audioplayer_1622153162_118badeda6_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1622153162_118badeda6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1622153162_118badeda6_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1622153162_118badeda6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1622153162_118badeda6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioResolver.Listener createResolverListener(AudioItem item) {
        errorMessage = null;
        return new Audioplayer_1622153162_118badeda6$16(this, item);
    }

    @Override
    String getResolveError() {
        return errorMessage;
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1622153162_118badeda6$17(this, item);
    }

    @Override
    Runnable createStreamInfoRunnable(AudioItem item) {
        return new Audioplayer_1622153162_118badeda6$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailureRunnable() {
        return new Audioplayer_1622153162_118badeda6$19(this);
    }

    /**
     * Uses empty strings, not null. It clears trackInfoReady, and leaves trackInfoText unchanged
     * until applyTrackInfo runs.
     */
    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackLocation = "";
        trackInfoReady = false;
    }

    void applyTrackInfo() {
        // trackTitle is left out because it is the dialog title. Example: artist "A", year "1999"
        // and the rest "" give "A\n1999".
        trackInfoText = joinNonEmpty(trackArtist, trackAlbum, trackYear, trackComment, trackLocation);
    }
}
