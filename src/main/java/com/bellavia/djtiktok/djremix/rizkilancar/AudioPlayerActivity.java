/*
 * Shows its playlist as a one-column list and drives playback and track info from it. onCreate
 * listens for its PlaylistManager's three playlist broadcasts, then asks for a load. A NOT_LOADED
 * reply starts an expand-and-save. A LOADED or EXPANDED reply rebuilds the list from the shared
 * current playlist. A tap starts an AudioResolver and remembers the track in resolvingItem, so
 * only the latest tap plays or reports an error. A long press shows progress dialog 3 and reads
 * metadata on a plain thread, then hands the outcome to the subclass's runnables on the UI thread.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * A player screen: it lists the tracks of its PlaylistManager's playlist (expanded from its
 * arrays and saved when no saved one loads), plays a tapped track through AudioService and shows
 * a long-pressed track's info in dialog 2. Subclasses name their PlaylistManager and arrays, and
 * hand out the helpers that bring results back to their own fields.
 */
abstract class AudioPlayerActivity extends Activity {

    /**
     * Subclasses fill these; the base reads only trackTitle, as the title of dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    /**
     * What dialog 2 lists; applyTrackInfo builds it.
     */
    String trackInfoText;

    /**
     * Fixed by the subclass constructor: the playlist name sent with the load intent, and the four
     * array resources sent with an expand.
     */
    private final String playlistId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    private DetachingRecyclerView listView;
    /**
     * The tapped track until its first result plays or its resolve ends without one.
     */
    private AudioItem resolvingItem;

    /**
     * Registered in onCreate for only three actions, so anything other than NOT_LOADED means the
     * current playlist is ready to list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // endsWith, because each action carries the subclass's prefix.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // no saved playlist: expand the screen's own arrays and save the result
                setCurrentPlaylist(new Playlist(playlistId, getTitle().toString()));
                // Copies the load intent, so it goes to the same component with its extras, and
                // only the action changes to EXPAND.
                Intent expand = new Intent(createLoadIntent(playlistId))
                        .setAction(getActionPrefix() + "action.EXPAND");
                expand.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.FILES_RES_ID", filesResId);
                expand.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
                expand.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
                expand.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
                // Asks the manager to save the expanded playlist under playlistId.
                expand.putExtra("com.bellavia.djtiktok.djremix.rizkilancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // A fresh adapter each time; it keeps a reference to the playlist's track list,
                // not a copy, and fails if the current playlist is still null.
                listView.setAdapter(new TrackAdapter(getCurrentPlaylist().tracks));
            }
        }
    };

    /**
     * Android creates activities through a no-argument constructor, so each subclass passes these
     * fixed values from its own.
     */
    AudioPlayerActivity(String playlistId, int filesResId, int titlesResId, int descriptionsResId,
                        int trackTypesResId) {
        this.playlistId = playlistId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /**
     * Used both to start a load and as the base of the expand intent.
     */
    abstract Intent createLoadIntent(String filename);

    /**
     * Must end so that "broadcast." or "action." can be appended directly to form the manager's
     * action strings.
     */
    abstract String getActionPrefix();

    /**
     * Dereferenced by the receiver and sent to AudioService before each play, so it must be
     * non-null once LOADED or EXPANDED arrives.
     */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Also forgets the error message of the previous resolve.
     */
    abstract AudioResolver.Listener createResolverListener(AudioItem item);

    /**
     * Toasted when a resolve ends without any result being played.
     */
    abstract String getResolveError();

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    abstract Runnable createStreamInfoRunnable(AudioItem item);

    abstract Runnable createTrackInfoFailureRunnable();

    /**
     * The receiver is registered before the load service starts, so a fast reply broadcast is not
     * missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        listView = findViewById(R.id.list);
        listView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistId));
    }

    @Override
    protected void onDestroy() {
        // After this, late playlist broadcasts are dropped instead of reaching the destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread from the adapter. executeOnExecutor with the thread pool lets a
     * playlist fetch run alongside other AsyncTasks instead of queuing on the serial executor.
     * onFinished routes to onResolveFinished.
     */
    void onTrackClicked(AudioItem item) {
        resolvingItem = item;
        new AudioResolver(this, createResolverListener(item), () -> onResolveFinished(item))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.location);
    }

    /**
     * The first result of the track being resolved plays.
     */
    void onAudioResult(AudioItem item, AudioResult result) {
        // Identity check. If track A is tapped, then track B before A resolves, resolvingItem is
        // B, so A's results and A's finish are ignored. A second result for B also finds it null,
        // so a .pls with three URLs plays only its first.
        if (item == resolvingItem) {
            resolvingItem = null;
            // The playlist is published before the play intent, so the notification names it.
            AudioService.onPlaylistLoaded(getCurrentPlaylist());
            // The URI travels as intent data, which AudioService reads with getDataString.
            startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.uri), this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TITLE, item.title));
        }
    }

    /**
     * Runs after all of a resolver's result and error callbacks. resolvingItem is still this item
     * only if no result played; once one played it is null and nothing is shown.
     */
    private void onResolveFinished(AudioItem item) {
        if (item == resolvingItem) {
            resolvingItem = null;
            Toast.makeText(this, getResolveError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All three callbacks are created on the main thread before the worker thread starts.
     */
    void onTrackLongClicked(AudioItem item) {
        showDialog(3);
        TrackInfoListener listener = createTrackInfoListener(item);
        Runnable streamInfo = createStreamInfoRunnable(item);
        Runnable failure = createTrackInfoFailureRunnable();
        new Thread(() -> {
            try {
                // The constant comes first, so a null type is simply not a stream.
                if ("stream".equals(item.type)) {
                    // a stream has nothing to look up
                    runOnUiThread(streamInfo);
                    return;
                }
                // May be null when no metadata was found; it is passed to onTrackInfo as it is.
                TrackInfo info = retrieveTrackInfo(item.location);
                runOnUiThread(() -> listener.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                // IOException from the lookup and runtime exceptions from the retriever both end
                // here.
                runOnUiThread(failure);
            }
        }).start();
    }

    /**
     * Null when the location holds none of artist, album, year and genre.
     */
    private static TrackInfo retrieveTrackInfo(String location) throws IOException {
        // Released in finally, also when setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(location, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all four are missing; if any one is present, a TrackInfo is returned
            // with the others null.
            if (artist == null && album == null && year == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, year, genre);
        } finally {
            retriever.release();
        }
    }

    /**
     * Removes the old dialog 2, so that the next one shows the new track info.
     */
    void resetDialogState() {
        // Activity caches a dialog after its first onCreateDialog, so without removal dialog 2
        // would keep its first title and text.
        removeDialog(2);
    }

    /**
     * The non-empty fields, one a line.
     */
    static String joinNonEmpty(String... fields) {
        // Example: ("Artist", "", null, "1999") gives "Artist\n1999", with no leading or trailing
        // newline.
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // trackTitle and trackInfoText are read only when the dialog is built, so they must be set
        // before showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Ids other than 2 and 3 get the default, null.
        return super.onCreateDialog(id);
    }

    /**
     * Inner, not static, so its handlers can call the activity's methods.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty body is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Handlers are set on every bind, because a recycled view would otherwise act on the
            // track it showed before.
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
            holder.itemView.setOnLongClickListener(view -> {
                onTrackLongClicked(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }
}
