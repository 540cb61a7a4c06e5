package com.velnorel.drone;

import android.content.Context;

import java.io.File;

/**
 * Prepares what the control screen and the album use: the album's photo and video folders.
 */
public class DevicesUtil {

    /** Called with the application context once audio and storage access are granted. */
    public static void initDevices(Context context) {
        // The result of mkdirs is not checked; an existing folder is fine.
        getAlbumDir(context, false).mkdirs();
        getAlbumDir(context, true).mkdirs();
    }

    /** The folders are kept for the album, and initDevices holds nothing open. */
    public static void releaseDevices() {
    }

    /** The one place that names the album's folders. */
    public static File getAlbumDir(Context context, boolean isVideo) {
        // When external storage is unavailable the parent is null and the path is just the folder
        // name.
        return new File(context.getExternalFilesDir(null), isVideo ? "video" : "photo");
    }
}
