package com.fenterix.beauty.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class SystemUtils {
    /**
     * Asks the media scanner to add the file at path to the gallery.
     */
    public static void scanFileByPath(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
