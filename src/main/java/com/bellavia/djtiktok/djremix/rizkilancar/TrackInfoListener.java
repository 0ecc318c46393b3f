package com.bellavia.djtiktok.djremix.rizkilancar;

public interface TrackInfoListener {

    /**
     * Called on the main thread; info is null when the look-up found nothing.
     */
    void onTrackInfo(TrackInfo info);
}
