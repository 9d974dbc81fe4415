/*
 * Tracks in memory the set of thread ids that have an SMS in the draft box. init publishes the
 * instance at once and fills it from the provider on a new thread, so hasDraft answers false for
 * every thread until that first refresh finishes. After that, callers keep the set current with
 * setDraftState. All access to the set is guarded by locking on the set itself.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

/**
 * The threads that hold a draft (an SMS in the draft box), read once at start and kept up to date
 * by whoever saves or sends a draft.
 */
public class DraftCache {
    private static final Uri DRAFTS = Uri.parse("content://sms/draft");
    private static DraftCache _instance;
    private final HashSet<Long> mDraftThreads = new HashSet<>();

    public static synchronized void init(final Context context) {
        final DraftCache cache = new DraftCache();
        _instance = cache;
        new Thread(new Runnable() {
            @Override
            public void run() {
                cache.refresh(context.getApplicationContext());
            }
        }).start();
    }

    public static DraftCache getInstance() {
        return _instance;
    }

    public void refresh(Context context) {
        // The query and reads go into a local set outside the lock, and the shared set is then
        // replaced in one locked step. Readers see either the old set or the new one, never a
        // half-filled one.
        HashSet<Long> threads = new HashSet<>();
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), DRAFTS, new String[]{"thread_id"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                threads.add(c.getLong(0));
            }
            c.close();
        }
        synchronized (mDraftThreads) {
            mDraftThreads.clear();
            mDraftThreads.addAll(threads);
        }
    }

    public boolean hasDraft(long threadId) {
        synchronized (mDraftThreads) {
            return mDraftThreads.contains(threadId);
        }
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        synchronized (mDraftThreads) {
            if (hasDraft) {
                mDraftThreads.add(threadId);
            } else {
                mDraftThreads.remove(threadId);
            }
        }
    }
}
