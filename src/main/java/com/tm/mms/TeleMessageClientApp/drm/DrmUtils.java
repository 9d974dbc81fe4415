/*
 * Deletes the whole temporary folder of DRM copies under the app's cache directory, together with
 * everything in it.
 */
package com.tm.mms.TeleMessageClientApp.drm;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.TMFileManager;

import java.io.File;

/**
 * Protected (DRM) content is opened through temporary copies in the cache folder "drm"; they are
 * removed at start and at the end.
 */
public class DrmUtils {
    private static final String DRM_TEMP_FOLDER = "drm";

    public static void cleanupStorage(Context context) {
        File folder = new File(context.getCacheDir(), DRM_TEMP_FOLDER);
        // When the folder was never made, nothing is done, so calling this on every start and at
        // the end is harmless.
        if (folder.exists()) {
            TMFileManager.deleteDirectory(folder);
        }
    }
}
