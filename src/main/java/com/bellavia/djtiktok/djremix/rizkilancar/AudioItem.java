package com.bellavia.djtiktok.djremix.rizkilancar;

/**
 * One track of a playlist: its location is a URL to play, or a .m3u or .pls playlist of stream
 * URLs; its type is the track type of the app's arrays, such as "stream".
 */
public class AudioItem {

    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
