/*
 * A process-wide cache of alert categories keyed by message id. On a miss, getCategory reads the
 * cmas table through the app's content provider and remembers the answer, including -1 for a
 * message with no row. Each id is therefore queried at most once until clear empties the map.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

/**
 * The emergency (CMAS) alert category of each message (table cmas), kept in memory once read.
 */
public class CMASDataStorage {
    private static final CMASDataStorage _instance = new CMASDataStorage();
    private final HashMap<Long, Integer> mCategories = new HashMap<>();

    public static CMASDataStorage getInstance() {
        return _instance;
    }

    public synchronized void clear() {
        mCategories.clear();
    }

    /** The alert category of the message, or -1 when it is no alert. */
    public synchronized int getCategory(Context context, long msgId) {
        Integer category = mCategories.get(msgId);
        if (category == null) {
            // The category stays -1 when the cursor is null or empty, and that miss is cached too,
            // so a row added to cmas later is seen only after clear.
            category = -1;
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.CMAS_CONTENT_URI,
                    new String[]{"category"}, "msg_id = ?", new String[]{Long.toString(msgId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    category = c.getInt(0);
                }
                c.close();
            }
            mCategories.put(msgId, category);
        }
        return category;
    }
}
