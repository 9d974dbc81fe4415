/*
 * Holds a process-wide orientation flag. init must run before getInstance, which otherwise returns
 * null. The owner must forward each configuration change for the flag to stay current. Every
 * orientation that is not landscape, including undefined or square, counts as portrait.
 */
package com.tm.mms.TeleMessageClientApp.layout;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Knows whether the screen is in portrait or landscape, as the last configuration said.
 */
public class LayoutManager {
    private static LayoutManager _instance;
    private boolean mPortrait;

    private LayoutManager(Context context) {
        mPortrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static synchronized void init(Context context) {
        // Each call replaces the instance and reads the current configuration again.
        _instance = new LayoutManager(context);
    }

    public static LayoutManager getInstance() {
        return _instance;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Without this call the flag keeps the orientation seen at init.
        mPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPortrait() {
        return mPortrait;
    }
}
