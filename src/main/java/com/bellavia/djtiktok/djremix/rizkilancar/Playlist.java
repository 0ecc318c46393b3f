/*
 * Playlist holds an id, a name, six metadata strings and a list of tracks. PlaylistLoader stores a
 * playlist in an app-private file with DataOutputStream and reads it back in the same field order.
 * PlaylistExpander builds a playlist from four parallel arrays. Both workers keep volatile
 * running, finished and cancel flags, so another thread can poll their state or ask them to stop
 * between tracks.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public final String id;
    public final String name;
    public String description;
    public String author;
    public String genre;
    public String album;
    public String artwork;
    public String copyright;
    /**
     * The list reference is fixed but its contents are not; read and build fill it by adding.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from the app's private file (PlaylistLoader()) or writes one to it
     * (PlaylistLoader(Playlist)). The file holds the time it was written, the playlist's fields
     * and its tracks; a missing field is stored as "".
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode { NONE, CANCELLED }

        /**
         * Only read() checks this, once per track; write() runs to the end whatever it holds.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the writing constructor, and set by read() only after the whole file was read.
         */
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when the file is missing, IOException when it can't be read. A
         * cancel stops reading the tracks.
         */
        public void read(Context context, String filename) throws IOException {
            // running is set before the file is opened, so a missing file still passes through the
            // catch (failed becomes true) and the finally (finished becomes true).
            running = true;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.author = in.readUTF();
                read.genre = in.readUTF();
                read.album = in.readUTF();
                read.artwork = in.readUTF();
                read.copyright = in.readUTF();
                // The count comes before the tracks. A cancel ends the loop early without an
                // error: with a count of 5 and a cancel after 2, the playlist keeps 2 tracks and
                // isFailed stays false.
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    // Java evaluates arguments left to right, so these four reads match the title,
                    // location, description, type order that write() uses.
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
                finished = true;
            }
        }

        /**
         * The playlist read, or null before a read.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            running = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // This is the order read() expects. A null field is written as "", so after a
                // round trip it comes back as "" rather than null.
                writeStrings(out, playlist.id, playlist.name, playlist.description, playlist.author,
                        playlist.genre, playlist.album, playlist.artwork, playlist.copyright);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeStrings(out, track.title, track.location, track.description, track.type);
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
                finished = true;
            }
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Created but not yet reading or writing.
         */
        public boolean isPending() {
            // Becomes false once a read or write starts, and stays false after it ends.
            return !running && !finished;
        }

        private static void writeStrings(DataOutputStream out, String... values) throws IOException {
            for (String value : values) {
                out.writeUTF(value != null ? value : "");
            }
        }
    }

    /**
     * Builds a playlist of one track per entry of the four arrays, with the fields copied in.
     */
    public static class PlaylistExpander {

        public String description;
        public String author;
        public String genre;
        public String album;
        public String artwork;
        public String copyright;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            running = true;
            // The other three arrays must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException stops the loop; a cancel is seen only between items.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            finished = true;
            // Returning this allows expand(...).build() in one expression.
            return this;
        }

        /**
         * Copies the metadata as it is when called; the AudioItem objects are shared, not copied.
         * tracks is never cleared, so calling expand twice on 3 files gives a playlist of 6
         * tracks.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Created but not yet expanding.
         */
        public boolean isPending() {
            return !running && !finished;
        }
    }
}
