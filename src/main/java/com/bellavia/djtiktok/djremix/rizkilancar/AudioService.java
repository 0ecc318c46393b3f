/*
 * Plays a single URI at a time as a foreground service with an ongoing notification. Each PLAY
 * posts the notification, releases any previous player and prepares a new MediaPlayer
 * asynchronously. onPrepared then starts it. The static playlist is written through two setters by
 * other classes and is read only to label the notification. STOP and onDestroy both go through
 * releasePlayer, so the player is freed however the service ends.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays audio in the foreground. PLAY plays the intent's data URI, its notification showing TITLE
 * and the name of the playlist it plays from; STOP stops playing and stops the service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public static final String ACTION_PLAY = "com.bellavia.djtiktok.djremix.rizkilancar.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.bellavia.djtiktok.djremix.rizkilancar.AudioService.action.STOP";
    public static final String EXTRA_TITLE = "com.bellavia.djtiktok.djremix.rizkilancar.extra.TITLE";

    /**
     * The playlist played from, kept by the PlaylistManagers as they load or expand it, and by the
     * screen that plays a track from its own.
     */
    private static volatile Playlist playlist;
    /**
     * Null when no player exists; replaced on each PLAY.
     */
    MediaPlayer player;

    /**
     * Both setters only replace the reference; volatile lets a write from another thread be seen
     * when the next notification is built.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; on older versions the channel id passed
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Read once, so the null check and the name use the same value.
            Playlist current = playlist;
            Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                    .setContentTitle(title)
                    .setContentText(current != null ? current.name : null)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build();
            // Posted before the player is set up, so the service is in the foreground even when
            // the data source fails.
            startForeground(R.id.audio_playback_notification, notification);
            // A new PLAY replaces the current track: the old player is freed first.
            releasePlayer();
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            try {
                player.setDataSource(intent.getDataString());
                // prepareAsync returns at once, so a network stream does not block the main
                // thread; playback begins in onPrepared.
                player.prepareAsync();
            } catch (IOException e) {
                // If the source cannot be opened, the service ends, and onDestroy releases the
                // player.
                stopSelf();
            }
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releasePlayer();
            stopForeground(true);
            stopSelf();
        }
        // Not restarted after being killed; intents with any other action, or none, only reach
        // this return.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            // release also stops playback
            player.release();
            player = null;
        }
    }
}
