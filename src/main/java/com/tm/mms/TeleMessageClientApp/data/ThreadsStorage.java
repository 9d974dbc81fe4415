/*
 * Process-wide singleton over the thread_info table of the app's provider. Settings are looked up
 * first by number, by comparing every stored number with PhoneNumberUtils.compare, and only then
 * by thread id. Each update method writes to the row that lookup finds, or inserts a new one with
 * the other flags at 0. All public methods synchronize on the single instance, so a lookup and the
 * write that follows it do not interleave with other calls through this class.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * The settings of each conversation (table thread_info): lock, sound, mute, hide and block, kept
 * by thread and by number, so a one-to-one setting follows the number into any thread.
 */
public class ThreadsStorage {
    /**
     * Created by the first getInstance call; context arguments of later calls are ignored.
     */
    private static ThreadsStorage _instance;
    private final Context mContext;

    private ThreadsStorage(Context context) {
        // Keeping the application context stops the singleton from holding an Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ThreadsStorage getInstance(Context context) {
        if (_instance == null) {
            _instance = new ThreadsStorage(context);
        }
        return _instance;
    }

    /** A row of thread_info (read by column name: the provider lists all its columns). */
    private static ThreadObj read(Cursor c) {
        // Every column is looked up by name, so the query must return them all; the queries here
        // pass a null projection for that reason.
        ThreadObj obj = new ThreadObj(c.getLong(c.getColumnIndex("thread_id")), c.getLong(c.getColumnIndex("native_thread_id")),
                c.getLong(c.getColumnIndex("thread_locked")), c.getString(c.getColumnIndex("thread_sound")),
                c.getLong(c.getColumnIndex("thread_mute")), c.getString(c.getColumnIndex("thread_number")),
                c.getLong(c.getColumnIndex("_id")), c.getLong(c.getColumnIndex("block_number")));
        // thread_hide is not a constructor argument, so it is set separately.
        obj.setHide(c.getLong(c.getColumnIndex("thread_hide")));
        return obj;
    }

    /** The settings of the number (compared as a phone number), or null. */
    public synchronized ThreadObj getThreadObjByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                null, "thread_number IS NOT NULL", null, null);
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                ThreadObj obj = read(c);
                // PhoneNumberUtils.compare matches numbers that differ only in formatting, and the
                // case-insensitive equality also catches addresses that are not numbers. The first
                // match in cursor order wins.
                if (PhoneNumberUtils.compare(phone, obj.getPhoneNumber()) || phone.equalsIgnoreCase(obj.getPhoneNumber())) {
                    return obj;
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /** The settings of the number when given, else of the thread; null when there are none. */
    public synchronized ThreadObj getObj(long threadId, String phone) {
        ThreadObj byPhone = getThreadObjByPhone(phone);
        // A number's row takes precedence over the thread's row. With no number match and no
        // positive thread id, the answer is null.
        if (byPhone != null || threadId <= 0) {
            return byPhone;
        }
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                null, "thread_id = ?", new String[]{Long.toString(threadId)}, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first row for the thread is read.
            return c.moveToFirst() ? read(c) : null;
        } finally {
            c.close();
        }
    }

    /** Writes one setting of the conversation (the number's row, else the thread's), made when missing. */
    private void update(Context context, long threadId, String phone, String column, Object value) {
        // The row chosen is the number's if one matches, otherwise the thread's, so a one-to-one
        // setting stays with the number.
        ThreadObj obj = getObj(threadId, phone);
        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0. Any other value must be a String, or the cast throws
        // ClassCastException.
        if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else {
            values.put(column, (String) value);
        }
        if (obj != null) {
            // Only this one column changes on an existing row.
            SqliteWrapper.update(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, values,
                    "_id = ?", new String[]{Long.toString(obj.get_id())});
            return;
        }
        values.put("thread_id", threadId);
        values.put("thread_number", phone);
        // A new row starts with its other flags at 0. For example, locking a new number inserts
        // thread_locked 1 with mute, hide and block at 0. thread_sound stays unset unless it is
        // the value being written.
        for (String flag : new String[]{"thread_locked", "thread_mute", "thread_hide", "block_number"}) {
            if (!values.containsKey(flag)) {
                values.put(flag, 0);
            }
        }
        SqliteWrapper.insert(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, values);
    }

    public synchronized void updateLockThread(Context context, long threadId, long localThreadId, boolean locked, String phone) {
        // Passing true stores 1, which is the value checkLockStateThread tests for.
        update(context, threadId, phone, "thread_locked", locked);
    }

    public synchronized void updateMuteThread(Context context, long threadId, long localThreadId, String phone, boolean mute) {
        update(context, threadId, phone, "thread_mute", mute);
    }

    public synchronized void updateBlockNumber(Context context, long threadId, String phone, boolean block) {
        update(context, threadId, phone, "block_number", block);
    }

    public synchronized void updateSound(Context context, long threadId, String phone, String sound) {
        update(context, threadId, phone, "thread_sound", sound);
    }

    /** Gives the number the same settings as obj. */
    public synchronized void updateNumberByThreadObj(Context context, ThreadObj obj, String phone) {
        // The number's existing rows are deleted first, so the new row is the only one
        // getThreadObjByPhone can match. Passing thread id 0 skips the deletion by thread.
        removeFromDb(context, phone, 0);
        ContentValues values = new ContentValues();
        // Thread id 0 ties the new row to the number alone.
        values.put("thread_id", 0);
        values.put("thread_number", phone);
        values.put("thread_locked", obj.getLocked());
        values.put("thread_sound", obj.getSound());
        values.put("thread_mute", obj.getMute());
        values.put("thread_hide", obj.getHide());
        values.put("block_number", obj.getBlock());
        SqliteWrapper.insert(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI, values);
    }

    /** Forgets the settings of the number and of the thread (when its id is positive). */
    public synchronized void removeFromDb(Context context, String phone, long threadId) {
        ThreadObj obj;
        // Deletes one matching row at a time until no stored number matches, so every differently
        // formatted copy of the number is removed.
        while (phone != null && (obj = getThreadObjByPhone(phone)) != null) {
            SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                    "_id = ?", new String[]{Long.toString(obj.get_id())});
        }
        if (threadId > 0) {
            // Rows of the thread are removed by id as well, including rows that carry a different
            // number.
            SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                    "thread_id = ?", new String[]{Long.toString(threadId)});
        }
    }

    public synchronized boolean checkLockStateThread(long threadId, String phone) {
        ThreadObj obj = getObj(threadId, phone);
        // Only the value 1 counts as locked, and a missing row means unlocked.
        return obj != null && obj.getLocked() == 1;
    }
}
