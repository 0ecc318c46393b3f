package com.bellavia.djtiktok.djremix.rizkilancar;

import android.os.Environment;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * Whether external storage, where the audio cache lives, is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
