/*
 * Reads a multimedia message's download state from its st column through SqliteWrapper. init must
 * run first so that getInstance callers get an instance holding the application context.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The download state of a multimedia message, kept in its st column.
 */
public class DownloadManager {
    public static final int STATE_UNSTARTED = 128;
    public static final int STATE_DOWNLOADING = 129;
    private static DownloadManager _instance;
    private final Context mContext;

    private DownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        _instance = new DownloadManager(context);
    }

    public static DownloadManager getInstance() {
        return _instance;
    }

    /** The message's st value, or STATE_UNSTARTED when it has none. */
    public int getState(Uri uri) {
        // STATE_UNSTARTED is also returned when the query gives a null cursor, no row, or a null
        // st.
        int state = STATE_UNSTARTED;
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, new String[]{"st"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                state = c.getInt(0);
            }
            // The cursor is closed on every non-null path.
            c.close();
        }
        return state;
    }
}
