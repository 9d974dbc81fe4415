/*
 * Serves lookups of split messages by thread and message id. The first lookup for a thread queries
 * TMAppContentProvider for that thread's msgs_ids rows, parses them into SplitMgObj entries and
 * caches the list. Later lookups for the thread read only the cache until clear empties it. Every
 * cache access is synchronized on the single instance.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The long messages that arrived split (table split_msgs, msgs_ids a comma-separated list), kept in
 * memory per thread once read.
 */
public class SplitMsgStorage {
    private static final SplitMsgStorage _instance = new SplitMsgStorage();
    /**
     * Keyed by thread id. An empty list is cached too, so a thread with no split messages is
     * queried only once.
     */
    private final HashMap<Long, List<SplitMgObj>> mByThread = new HashMap<>();

    public static SplitMsgStorage getInstance() {
        return _instance;
    }

    /**
     * Needed after split_msgs changes; otherwise cached threads keep returning what was first
     * loaded.
     */
    public synchronized void clear() {
        mByThread.clear();
    }

    /** The split message of the thread that holds messageId as one of its parts, or null. */
    public synchronized SplitMgObj getSplitMsgObjByIds(long threadId, long messageId, Context context) {
        List<SplitMgObj> objects = mByThread.get(threadId);
        if (objects == null) {
            // The query runs while the lock is held, so lookups for other threads wait until it
            // finishes.
            objects = load(threadId, context);
            mByThread.put(threadId, objects);
        }
        for (SplitMgObj obj : objects) {
            if (obj.contains(messageId)) {
                return obj;
            }
        }
        return null;
    }

    private static List<SplitMgObj> load(long threadId, Context context) {
        List<SplitMgObj> objects = new ArrayList<>();
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.SPLIT_MSGS_CONTENT_URI,
                new String[]{"msgs_ids"}, "thread_id = ?", new String[]{Long.toString(threadId)}, null);
        // A null cursor yields an empty list, which the caller then caches.
        if (c != null) {
            while (c.moveToNext()) {
                String ids = c.getString(0);
                if (TextUtils.isEmpty(ids)) {
                    continue;
                }
                // Example: "12, 13,14" splits into three parts and trims to 12, 13 and 14. A
                // trailing comma leaves no empty part because split drops trailing empties, but
                // "12,,13" yields an empty part that makes parseLong throw NumberFormatException.
                String[] parts = ids.split(",");
                long[] messageIds = new long[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    messageIds[i] = Long.parseLong(parts[i].trim());
                }
                objects.add(new SplitMgObj(threadId, messageIds));
            }
            c.close();
        }
        return objects;
    }
}
