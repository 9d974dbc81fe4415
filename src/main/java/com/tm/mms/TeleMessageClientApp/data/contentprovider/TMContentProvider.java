/*
 * A ContentProvider over one encrypted database. Query, insert, update and delete all pass the Uri
 * through URIMatcher and target, which name the table (or the MESSAGES union) and the condition
 * the path implies; the caller's selection is then ANDed onto that condition. Threads are found or
 * created from recipient addresses through canonical_addresses, both for threadID queries and for
 * SMS inserts that carry an address. Non-text MMS parts keep their content in files under the
 * app's files directory: inserts assign the path, and deletes remove the files before the rows.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableAddr;
import com.tm.mms.TeleMessageClientApp.data.database.TableSms;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreads;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's own message store, laid out like the platform's SMS/MMS provider: sms, mms (with
 * parts and addresses), conversations (threads), canonical addresses, and the message_conf rows of
 * self-destructing messages. UriChooser maps the platform's content://sms, content://mms and
 * content://mms-sms Uris onto this authority. Every change notifies the changed Uri, and every
 * cursor watches the whole authority, so lists refresh on any change.
 */
public class TMContentProvider extends ContentProvider {
    private static final String TAG = "TMContentProvider";
    public static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider.mms-sms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
    public static final Uri MESSAGE_CONF_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/message_conf");

    /**
     * Match codes returned by URIMatcher; the code only compares them for equality.
     */
    private static final int SMS_ALL = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_BOX = 3;
    private static final int MMS_ALL = 10;
    private static final int MMS_ID = 11;
    private static final int MMS_BOX = 12;
    private static final int MMS_MSG_PART = 13;
    private static final int MMS_PART_ID = 14;
    private static final int MMS_MSG_ADDR = 15;
    private static final int CONVERSATIONS = 20;
    private static final int CONVERSATION_MESSAGES = 21;
    private static final int COMPLETE_THREADS = 22;
    private static final int COMPLETE_THREAD_ID = 23;
    private static final int THREAD_ID = 24;
    private static final int CANONICAL_ADDRESSES = 25;
    private static final int CANONICAL_ADDRESS_ID = 26;
    private static final int MESSAGE_CONF = 27;

    /** The box paths of sms (its type column) and mms (its msg_box column), by their number. */
    private static final String[] SMS_BOXES = {null, "inbox", "sent", "draft", "outbox", "failed", "queued"};
    /**
     * Index 0 is null and is never registered, so box() returns 0 for an unknown segment. The sms
     * draft box is named draft while the mms one is named drafts, so their paths differ.
     */
    private static final String[] MMS_BOXES = {null, "inbox", "sent", "drafts", "outbox"};

    /**
     * Every message of both tables as one list: the MMS sender is kept in ct_t, and its date, in
     * seconds, is given in milliseconds like an SMS date.
     */
    private static final String MESSAGES = "(SELECT 'sms' AS transport_type, _id, thread_id, address, body, date,"
            + " date_sent, read, type, status, locked, server_msg_id, tm_msg_type, tm_ip_msg_status,"
            + " tm_pending_status, reply_to_server_msg_id, NULL AS sub, NULL AS m_type, NULL AS msg_box,"
            + " NULL AS st, NULL AS m_size FROM sms"
            + " UNION ALL SELECT 'mms', _id, thread_id, ct_t, NULL, date * 1000, date_sent * 1000, read,"
            + " msg_box, NULL, locked, server_msg_id, tm_msg_type, tm_ip_msg_status, tm_pending_status,"
            + " tm_reply_to_server_id, sub, m_type, msg_box, st, m_size FROM pdu)";

    /**
     * Filled once in the static block; a Uri outside these patterns gets NO_MATCH, which target
     * turns into an IllegalArgumentException.
     */
    private static final UriMatcher URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIMatcher.addURI(AUTHORITY, "sms", SMS_ALL);
        URIMatcher.addURI(AUTHORITY, "sms/#", SMS_ID);
        // Registers one pattern per named box, skipping the null at index 0. Every box path maps
        // to the same code, and box() later recovers which box it was from the last segment.
        for (int box = 1; box < SMS_BOXES.length; box++) {
            URIMatcher.addURI(AUTHORITY, "sms/" + SMS_BOXES[box], SMS_BOX);
        }
        URIMatcher.addURI(AUTHORITY, "mms", MMS_ALL);
        URIMatcher.addURI(AUTHORITY, "mms/#", MMS_ID);
        for (int box = 1; box < MMS_BOXES.length; box++) {
            URIMatcher.addURI(AUTHORITY, "mms/" + MMS_BOXES[box], MMS_BOX);
        }
        // mms/5/part lists the parts of message 5, while mms/part/5 is the single part 5; #
        // matches only digits, so the two patterns never collide.
        URIMatcher.addURI(AUTHORITY, "mms/#/part", MMS_MSG_PART);
        URIMatcher.addURI(AUTHORITY, "mms/part/#", MMS_PART_ID);
        URIMatcher.addURI(AUTHORITY, "mms/#/addr", MMS_MSG_ADDR);
        URIMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        URIMatcher.addURI(AUTHORITY, "conversations/#", CONVERSATION_MESSAGES);
        URIMatcher.addURI(AUTHORITY, "complete_thread", COMPLETE_THREADS);
        URIMatcher.addURI(AUTHORITY, "complete_thread/#", COMPLETE_THREAD_ID);
        // Only query answers threadID, with a one-row cursor holding the thread id; target has no
        // case for it, so every other operation rejects it.
        URIMatcher.addURI(AUTHORITY, "threadID", THREAD_ID);
        URIMatcher.addURI(AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
        URIMatcher.addURI(AUTHORITY, "canonical-address/#", CANONICAL_ADDRESS_ID);
        URIMatcher.addURI(AUTHORITY, "message_conf", MESSAGE_CONF);
    }

    @Override
    public boolean onCreate() {
        // Only sets up logging; the database is opened on the first db() call.
        Log.createInstance(getContext());
        return true;
    }

    private SQLiteDatabase db() {
        return TMMsgDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    /**
     * Joins the Uri's own condition with the caller's and wraps the caller's part in parentheses,
     * so an OR inside it cannot widen the Uri's restriction. For example, "thread_id = 4" and
     * "read = 0 OR locked = 1" give "thread_id = 4 AND (read = 0 OR locked = 1)". An empty
     * selection returns where unchanged, and a null where means all rows.
     */
    private static String and(String where, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        return where == null ? selection : where + " AND (" + selection + ")";
    }

    /**
     * Finds the box number whose name equals the Uri's last segment; for example, sms/sent gives 2
     * and mms/drafts gives 3. It returns 0 when no name matches, though only box Uris are routed
     * here.
     */
    private static int box(Uri uri, String[] boxes) {
        for (int box = 1; box < boxes.length; box++) {
            if (boxes[box].equals(uri.getLastPathSegment())) {
                return box;
            }
        }
        return 0;
    }

    /**
     * The table a Uri stands for and the rows of it that the Uri itself selects.
     * [0] table, [1] where (or null).
     */
    private static String[] target(Uri uri) {
        // The two conversation routes name the MESSAGES subquery rather than a table, so reads go
        // to the union; delete and update handle those routes before reaching here. Every id
        // spliced into the condition is the long produced by ContentUris.parseId or Long.parseLong
        // on the path, and for mms/<id>/part and mms/<id>/addr the message id is path segment 1.
        switch (URIMatcher.match(uri)) {
            case SMS_ALL:
                return new String[]{TableSms.TABLE_SMS, null};
            case SMS_ID:
                return new String[]{TableSms.TABLE_SMS, "_id = " + ContentUris.parseId(uri)};
            case SMS_BOX:
                return new String[]{TableSms.TABLE_SMS, "type = " + box(uri, SMS_BOXES)};
            case MMS_ALL:
                return new String[]{TMMsgDatabaseHelper.TABLE_PDU, null};
            case MMS_ID:
                return new String[]{TMMsgDatabaseHelper.TABLE_PDU, "_id = " + ContentUris.parseId(uri)};
            case MMS_BOX:
                return new String[]{TMMsgDatabaseHelper.TABLE_PDU, "msg_box = " + box(uri, MMS_BOXES)};
            case MMS_MSG_PART:
                return new String[]{TMMsgDatabaseHelper.TABLE_PART, "mid = " + Long.parseLong(uri.getPathSegments().get(1))};
            case MMS_PART_ID:
                return new String[]{TMMsgDatabaseHelper.TABLE_PART, "_id = " + ContentUris.parseId(uri)};
            case MMS_MSG_ADDR:
                return new String[]{TableAddr.TABLE_ADDR, "msg_id = " + Long.parseLong(uri.getPathSegments().get(1))};
            case COMPLETE_THREADS:
                return new String[]{TableThreads.TABLE_THREADS, null};
            case COMPLETE_THREAD_ID:
                return new String[]{TableThreads.TABLE_THREADS, "_id = " + ContentUris.parseId(uri)};
            case CANONICAL_ADDRESSES:
                return new String[]{TMMsgDatabaseHelper.TABLE_CANONICAL_ADDRESSES, null};
            case CANONICAL_ADDRESS_ID:
                return new String[]{TMMsgDatabaseHelper.TABLE_CANONICAL_ADDRESSES, "_id = " + ContentUris.parseId(uri)};
            case MESSAGE_CONF:
                return new String[]{TMMsgDatabaseHelper.TABLE_MESSAGE_CONF, null};
            case CONVERSATIONS:
                return new String[]{MESSAGES, null};
            case CONVERSATION_MESSAGES:
                return new String[]{MESSAGES, "thread_id = " + ContentUris.parseId(uri)};
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * There are three routes. threadID builds its answer in memory, conversations?simple=true
     * reads the threads table directly, and everything else goes through target plus the caller's
     * selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        int match = URIMatcher.match(uri);
        if (match == THREAD_ID) {
            MatrixCursor ids = new MatrixCursor(new String[]{"_id"});
            // Each recipient query parameter is taken, in order, as one address; the thread of
            // those addresses is created if it does not exist.
            ids.addRow(new Object[]{getOrCreateThreadId(uri.getQueryParameters("recipient"))});
            cursor = ids;
        } else if (match == CONVERSATIONS && "true".equals(uri.getQueryParameter("simple"))) {
            // The thread list itself, as the platform gives it for ?simple=true.
            cursor = db().query(TableThreads.TABLE_THREADS, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            String[] target = target(uri);
            String where = and(target[1], selection);
            // For example, mms/inbox?msg_id=7 with no selection ends as "_id = 7 AND (msg_box =
            // 1)".
            String messageId = uri.getQueryParameter("msg_id");
            if (messageId != null) {
                // one message of the box, by its id
                where = and("_id = " + Long.parseLong(messageId), where);
            }
            cursor = db().query(target[0], projection, where, selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /**
     * The MESSAGES union starts with a parenthesis, which is how both conversation routes get the
     * mixed mms-sms type. Every table Uri gets a dir type named after its table, even a single-row
     * Uri such as sms/5.
     */
    @Override
    public String getType(Uri uri) {
        String table = target(uri)[0];
        return table.startsWith("(") ? "vnd.android-dir/mms-sms" : "vnd.android.cursor.dir/" + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Copied so the defaults and path-derived columns added below never change the caller's
        // object.
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        int match = URIMatcher.match(uri);
        // target is called first, so an unmatched or threadID Uri throws before any default is
        // filled in; only its table is used here.
        String table = target(uri)[0];
        switch (match) {
            case SMS_BOX:
                // The box path overrides any type the caller passed, so an insert into sms/sent
                // always stores type 2; inbox is box 1.
                values.put("type", box(uri, SMS_BOXES));
                if (box(uri, SMS_BOXES) != 1 && !values.containsKey("read")) {
                    // only received messages start unread
                    values.put("read", 1);
                }
                // fall through
            case SMS_ALL:
                // SMS dates are in milliseconds. The thread is resolved from the single address
                // only when no thread_id was supplied, so an SMS without address or thread_id gets
                // no thread_id value here.
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis());
                }
                if (!values.containsKey("thread_id") && values.containsKey("address")) {
                    List<String> recipients = new ArrayList<>();
                    recipients.add(values.getAsString("address"));
                    values.put("thread_id", getOrCreateThreadId(recipients));
                }
                break;
            case MMS_BOX:
                values.put("msg_box", box(uri, MMS_BOXES));
                if (box(uri, MMS_BOXES) != 1 && !values.containsKey("read")) {
                    values.put("read", 1);
                }
                // fall through
            case MMS_ALL:
                // MMS dates are in seconds, matching the date * 1000 conversion in MESSAGES, and
                // MMS inserts get no automatic thread_id, unlike SMS.
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis() / 1000);
                }
                break;
            case MMS_MSG_PART:
                // The message id comes from the path and overrides any mid in the values.
                values.put("mid", Long.parseLong(uri.getPathSegments().get(1)));
                // Non-text parts get a fresh path under filesDir/parts unless the caller supplied
                // one, such as PART_ followed by the nanoTime reading; only the path is stored,
                // and the file is not created here. text/plain parts get no path.
                if (!"text/plain".equals(values.getAsString("ct")) && !values.containsKey("_data")) {
                    File parts = new File(getContext().getFilesDir(), "parts");
                    parts.mkdirs();
                    values.put("_data", new File(parts, "PART_" + System.nanoTime()).getAbsolutePath());
                }
                break;
            case MMS_MSG_ADDR:
                // The message id comes from the mms/<id>/addr path.
                values.put("msg_id", Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case COMPLETE_THREADS:
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis());
                }
                break;
            // These rows are inserted as given, with no defaults.
            case CANONICAL_ADDRESSES:
            case MESSAGE_CONF:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long id = db().insert(table, null, values);
        // SQLite's insert returns -1 on failure, and zero is treated as failure as well. A failure
        // is logged and returns null without any notification.
        if (id <= 0) {
            Log.e(TAG, "insert: failed! " + uri + " " + values);
            return null;
        }
        Uri result;
        // Each row gets a Uri under which it can be addressed again: a part as mms/part/<id>,
        // which openFile serves; an address or conf row as the request path plus the id, with the
        // query dropped; canonical addresses and threads under their single-row paths.
        if (match == MMS_MSG_PART) {
            result = Uri.parse("content://" + AUTHORITY + "/mms/part/" + id);
        } else if (match == MMS_MSG_ADDR || match == MESSAGE_CONF) {
            result = Uri.parse(uri.buildUpon().clearQuery().build() + "/" + id);
        } else if (match == CANONICAL_ADDRESSES) {
            result = Uri.parse("content://" + AUTHORITY + "/canonical-address/" + id);
        } else if (match == COMPLETE_THREADS) {
            result = Uri.parse("content://" + AUTHORITY + "/complete_thread/" + id);
        } else {
            // a message as the platform names it (content://sms/<id>, content://mms/<id>): its id is
            // its first path segment, and SqliteWrapper brings it back here
            getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + uri.getPathSegments().get(0) + "/" + id), null);
            return Uri.parse("content://" + uri.getPathSegments().get(0) + "/" + id);
        }
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * Conversation deletes remove matching rows from sms and pdu separately rather than from the
     * union. The same selection and arguments are applied to both tables, so the selection may
     * name only columns both tables have.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URIMatcher.match(uri);
        int count;
        if (match == CONVERSATIONS || match == CONVERSATION_MESSAGES) {
            String where = and(match == CONVERSATION_MESSAGES ? "thread_id = " + ContentUris.parseId(uri) : null, selection);
            // Part files are removed first because the subquery finds parts through their pdu
            // rows, which are about to be deleted.
            deletePartFiles("mid IN (SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
            count = db().delete(TableSms.TABLE_SMS, where, selectionArgs)
                    + db().delete(TMMsgDatabaseHelper.TABLE_PDU, where, selectionArgs);
            // The thread row is removed only for conversations/<id> with no selection, that is,
            // when the whole conversation is being deleted.
            if (match == CONVERSATION_MESSAGES && selection == null) {
                db().delete(TableThreads.TABLE_THREADS, "_id = " + ContentUris.parseId(uri), null);
            }
        } else {
            String[] target = target(uri);
            String where = and(target[1], selection);
            // Deleting parts, or whole MMS messages, first removes their files; for messages the
            // files are found through a subquery over pdu with the same condition.
            if (target[0].equals(TMMsgDatabaseHelper.TABLE_PART)) {
                deletePartFiles(where, selectionArgs);
            } else if (target[0].equals(TMMsgDatabaseHelper.TABLE_PDU)) {
                deletePartFiles("mid IN (SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
            }
            count = db().delete(target[0], where, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Reads the _data path of each selected part row and deletes that file. Rows with a null path,
     * such as text parts, are skipped, and a file that is missing or cannot be deleted is passed
     * over, since File.delete only returns false.
     */
    private void deletePartFiles(String where, String[] selectionArgs) {
        try (Cursor c = db().query(TMMsgDatabaseHelper.TABLE_PART, new String[]{"_data"}, where, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        }
    }

    /**
     * Conversation and threadID Uris are refused up front. Every other Uri updates its table under
     * the Uri's condition ANDed with the selection; for example, sms/5 with read=1 changes only
     * row 5, and sms/inbox changes only type 1 rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URIMatcher.match(uri);
        if (match == CONVERSATIONS || match == CONVERSATION_MESSAGES || match == THREAD_ID) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String[] target = target(uri);
        int count = db().update(target[0], values, and(target[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Only single parts can be opened. The path comes from the part's _data column through this
     * provider's own query, and parseMode turns a mode such as "r" or "rw" into open flags. An
     * unknown id or a part with no path gives FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIMatcher.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The thread of exactly these recipients, made when there is none. Each address is kept once
     * in canonical_addresses (phone numbers compared as numbers), and a thread's recipient_ids are
     * its addresses' ids, sorted and joined by spaces.
     */
    private synchronized long getOrCreateThreadId(List<String> recipients) {
        // Synchronized so that two calls on this provider with the same recipients cannot both
        // miss the lookup and insert two threads, and only threads whose group_id and broadcast_id
        // are 0 are reused. For example, recipients that resolve to canonical ids 7 and 3 give
        // recipient_ids "3 7" whatever the order of the list, and a repeated recipient contributes
        // its id once.
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            ids.add(getOrCreateCanonicalAddressId(recipient));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor c = db().query(TableThreads.TABLE_THREADS, new String[]{"_id"},
                "recipient_ids = ? AND group_id = 0 AND broadcast_id = 0", new String[]{recipientIds}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db().insert(TableThreads.TABLE_THREADS, null, values);
    }

    /**
     * Scans every stored address rather than querying by value, because a phone number must be
     * compared with PhoneNumberUtils.compare, which tolerates formatting differences. Any other
     * address compares case-insensitively. The first match wins, and a new address is stored
     * exactly as given.
     */
    private long getOrCreateCanonicalAddressId(String address) {
        boolean isNumber = PhoneNumberUtils.isWellFormedSmsAddress(address);
        try (Cursor c = db().query(TMMsgDatabaseHelper.TABLE_CANONICAL_ADDRESSES, new String[]{"_id", "address"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                String stored = c.getString(1);
                if (isNumber ? PhoneNumberUtils.compare(address, stored) : address.equalsIgnoreCase(stored)) {
                    return c.getLong(0);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db().insert(TMMsgDatabaseHelper.TABLE_CANONICAL_ADDRESSES, null, values);
    }
}
