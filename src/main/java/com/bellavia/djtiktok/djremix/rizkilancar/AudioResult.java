package com.bellavia.djtiktok.djremix.rizkilancar;

/**
 * One URI to play that an {@link AudioResolver} found.
 */
public class AudioResult {

    public final String uri;

    public AudioResult(String uri) {
        this.uri = uri;
    }
}
