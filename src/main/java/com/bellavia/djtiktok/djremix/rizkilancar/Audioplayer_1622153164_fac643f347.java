/*
 * A player screen that hands its name and four resource arrays to AudioPlayerActivity and forwards
 * loading, the action prefix and the current playlist to static methods of
 * Audioplayer_1622153164_fac643f347_PlaylistManager. The resolver, track-info and stream-info
 * callbacks are separate helper classes, and each is given this activity when built.
 * lastErrorMessage is cleared whenever a resolver listener is created, so getResolveError returns
 * only what was stored after the latest one.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Intent;

/**
 * Player screen fac643f347; its helpers are Audioplayer_1622153164_fac643f347$16 to $19.
 */
public class Audioplayer_1622153164_fac643f347 extends AudioPlayerActivity {

    String lastErrorMessage;
    String trackGenre;
    String trackPath;
    boolean saveRequested;

    public Audioplayer_1622153164_fac643f347() {
        super("Audioplayer_1622153164_fac643f347", R.array.audioplayer_1622153164_fac643f347_files,
                R.array.audioplayer_1622153164_fac643f347_titles,
                R.array.audioplayer_1622153164_fac643f347_descriptions,
                R.array.audioplayer_1622153164_fac643f347_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1622153164_fac643f347_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1622153164_fac643f347_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1622153164_fac643f347_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1622153164_fac643f347_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioResolver.Listener createResolverListener(AudioItem item) {
        // Cleared before the listener exists, so getResolveError does not return a message left
        // from an earlier track.
        lastErrorMessage = null;
        return new Audioplayer_1622153164_fac643f347$16(this, item);
    }

    @Override
    String getResolveError() {
        return lastErrorMessage;
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1622153164_fac643f347$17(this, item);
    }

    @Override
    Runnable createStreamInfoRunnable(AudioItem item) {
        return new Audioplayer_1622153164_fac643f347$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailureRunnable() {
        return new Audioplayer_1622153164_fac643f347$19(this);
    }

    /**
     * trackTitle, trackArtist, trackAlbum and trackComment are inherited; all six strings become
     * "" rather than null.
     */
    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackPath = "";
        saveRequested = false;
    }

    void applyTrackInfo() {
        // trackTitle is not part of the joined text, and the fields go to joinNonEmpty in this
        // order, from artist to path.
        trackInfoText = joinNonEmpty(trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }
}
