/*
 * Builds and reads merge_contacts, the single list that joins device contacts with company
 * directory entries. fillContact reads device numbers from phone_cache_id and the directory from
 * tm_contacts, pairs them by phone number, and rewrites the table inside one transaction before
 * notifying MERGE_CONTACTS_CONTENT_URI observers. mergeQuery turns filter flags into a WHERE
 * clause and reads either through a provider Uri or straight from the database. searchById uses
 * mergeQuery to turn one group_id into MergeContactObject entries. There is one shared instance,
 * and fillContact is synchronized, so two rebuilds never interleave.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableMergeContacts;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The merged list of device and server contacts (table merge_contacts).
 */
public class MergeContactManager {
    private static final MergeContactManager _instance = new MergeContactManager();

    public static MergeContactManager getInstance() {
        return _instance;
    }

    /**
     * The merged contacts that match: selection as given; onlySms keeps rows that have a number;
     * unikName and unikNumber keep rows whose name or number contains them; useSearchType keeps
     * only contacts who use this app when the search asked for that. Through uri (the provider's
     * one-row-per-person path) each person comes once; without it every number is a row.
     */
    public Cursor mergeQuery(Context context, Uri uri, String selection, boolean onlySms, boolean sortByName,
                             String unikName, String unikNumber, boolean useSearchType) {
        // Starts from the caller's selection in parentheses, or the always-true "1" when there is
        // none, so every filter below can simply be appended with AND.
        StringBuilder where = new StringBuilder(TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")");
        ArrayList<String> args = new ArrayList<>();
        // IFNULL turns a null number into '', so a null number and an empty one both fail the
        // test.
        if (onlySms) {
            where.append(" AND IFNULL(" + TableMergeContacts.COLUMN_NUMBER + ", '') != ''");
        }
        if (!TextUtils.isEmpty(unikName)) {
            where.append(" AND " + TableMergeContacts.COLUMN_DISPLAY_NAME + " LIKE ?");
            // The user's text goes in as a bound argument wrapped in %, so it matches anywhere in
            // the name: "an" becomes "%an%" and matches "Dana".
            args.add("%" + unikName + "%");
        }
        if (!TextUtils.isEmpty(unikNumber)) {
            where.append(" AND " + TableMergeContacts.COLUMN_NUMBER + " LIKE ?");
            args.add("%" + unikNumber + "%");
        }
        // The has-IP filter applies only when the caller asks for it and SearchContactsUtils
        // reports that the current search shows only app users.
        if (useSearchType && SearchContactsUtils.isShowOnlyIp()) {
            where.append(" AND " + TableMergeContacts.COLUMN_HAS_IP + " = 1");
        }
        // COLLATE NOCASE sorts "adam" and "Adam" together; a null order leaves the row order to
        // SQLite.
        String order = sortByName ? TableMergeContacts.COLUMN_DISPLAY_NAME + " COLLATE NOCASE" : null;
        String[] selectionArgs = args.toArray(new String[0]);
        // The same clause, arguments and order serve both paths; only the source of the rows
        // differs.
        if (uri != null) {
            return context.getContentResolver().query(uri, null, where.toString(), selectionArgs, order);
        }
        return TMDatabaseHelper.getInstance(context).getWritableDatabase().query(TableMergeContacts.TABLE_MERGE_CONTACTS,
                null, where.toString(), selectionArgs, null, null, order);
    }

    /**
     * The merged entries of one person (group_id id): one per number or e-mail, the device
     * contact's first, sorted by name when asked.
     */
    public List<MergeContactObject> searchById(Context context, long id, boolean sortByName) {
        List<MergeContactObject> entries = new ArrayList<>();
        // The group id is written into the selection as a number, and no other filter is applied.
        // The rows are always read from the table, never through a Uri.
        Cursor c = mergeQuery(context, null, TableMergeContacts.COLUMN_GROUP_ID + " = " + id, false, sortByName, null, null, false);
        if (c == null) {
            return entries;
        }
        try {
            while (c.moveToNext()) {
                String number = c.getString(c.getColumnIndex(TableMergeContacts.COLUMN_NUMBER));
                String email = c.getString(c.getColumnIndex(TableMergeContacts.COLUMN_EMAIL));
                List<Object> data = new ArrayList<>();
                // An entry's data is its number, or its e-mail when the number is null or empty,
                // as for a directory-only row that has just an address.
                data.add(TextUtils.isEmpty(number) ? email : number);
                long contactId = c.getLong(c.getColumnIndex(TableMergeContacts.COLUMN_CONTACT_ID));
                // An entry counts as a duplicate only when both its device contact id and its
                // server id are positive, that is, a device row that fillContact joined a
                // directory entry to.
                long serverId = c.getLong(c.getColumnIndex(TableMergeContacts.COLUMN_SERVER_CONTACT_ID));
                entries.add(new MergeContactObject(contactId, c.getString(c.getColumnIndex(TableMergeContacts.COLUMN_DISPLAY_NAME)),
                        data, contactId > 0 && serverId > 0, serverId, c.getInt(c.getColumnIndex(TableMergeContacts.COLUMN_HAS_IP)) == 1));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a column throws.
            c.close();
        }
        return entries;
    }

    /**
     * Merges the device's contacts (phone_cache_id) and the company directory (tm_contacts) into
     * merge_contacts: each device contact is a person (group_id its contact id), a directory entry
     * with a device contact's number joins that person, and any other directory contact is a person
     * of its own (group_id minus its server id). The list is built in merge_contacts_temp and then
     * swapped in at once.
     */
    public synchronized void fillContact(Context context) {
        // All rows are gathered in memory first, device rows and then directory-only rows, so the
        // matching below can look at and change rows already collected.
        List<ContentValues> rows = new ArrayList<>();
        Cursor device = context.getContentResolver().query(TMAppContentProvider.TM_PHONE_ID_CONTENT_URI,
                new String[]{"number", "contact_id", "display_name"}, null, null, null);
        if (device != null) {
            while (device.moveToNext()) {
                ContentValues row = new ContentValues();
                // A device contact's own id becomes its group_id, so all numbers of one contact
                // form one person. Columns are read by position in the projection: 0 number, 1
                // contact_id, 2 display_name.
                row.put(TableMergeContacts.COLUMN_GROUP_ID, device.getLong(1));
                row.put(TableMergeContacts.COLUMN_DISPLAY_NAME, device.getString(2));
                row.put(TableMergeContacts.COLUMN_NUMBER, device.getString(0));
                row.put(TableMergeContacts.COLUMN_CONTACT_ID, device.getLong(1));
                rows.add(row);
            }
            device.close();
        }
        // Only directory rows whose contact_type is 1 are merged.
        Cursor server = context.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                new String[]{"display_name", "mobile", "email", "local_raw_id", "contact_has_application"},
                "contact_type = 1", null, null);
        if (server != null) {
            while (server.moveToNext()) {
                String mobile = server.getString(1);
                // The server id is the absolute value of local_raw_id, so -serverId below is never
                // positive.
                long serverId = Math.abs(server.getLong(3));
                ContentValues match = null;
                // This linear scan covers every row collected so far, including directory-only
                // rows added earlier in this loop, and the first row that PhoneNumberUtils.compare
                // finds equal wins. So two directory entries with the same mobile collapse into
                // one row, and the later entry overwrites its server id and has-IP flag.
                for (ContentValues row : rows) {
                    String number = row.getAsString(TableMergeContacts.COLUMN_NUMBER);
                    // An empty mobile never matches, and neither does a row that has no number.
                    if (!TextUtils.isEmpty(mobile) && number != null && PhoneNumberUtils.compare(number, mobile)) {
                        match = row;
                        break;
                    }
                }
                // A match keeps the device name and number and only gains the server id and has-IP
                // flag; no separate row is made.
                if (match != null) {
                    match.put(TableMergeContacts.COLUMN_SERVER_CONTACT_ID, serverId);
                    match.put(TableMergeContacts.COLUMN_HAS_IP, server.getInt(4));
                    continue;
                }
                ContentValues row = new ContentValues();
                // The group id is the negated server id: local_raw_id 42 or -42 gives serverId 42
                // and group_id -42, which searchById(context, -42, ...) later reads back.
                row.put(TableMergeContacts.COLUMN_GROUP_ID, -serverId);
                row.put(TableMergeContacts.COLUMN_DISPLAY_NAME, server.getString(0));
                row.put(TableMergeContacts.COLUMN_NUMBER, mobile);
                row.put(TableMergeContacts.COLUMN_EMAIL, server.getString(2));
                row.put(TableMergeContacts.COLUMN_SERVER_CONTACT_ID, serverId);
                row.put(TableMergeContacts.COLUMN_HAS_IP, server.getInt(4));
                rows.add(row);
            }
            server.close();
        }
        SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
        // Everything from the first delete to the copy runs in one transaction, so a reader never
        // sees merge_contacts half filled. If any step throws, endTransaction without
        // setTransactionSuccessful rolls all of it back, and the old list remains.
        db.beginTransaction();
        try {
            db.delete(TableMergeContacts.TABLE_MERGE_CONTACTS_TEMP, null, null);
            for (ContentValues row : rows) {
                db.insert(TableMergeContacts.TABLE_MERGE_CONTACTS_TEMP, null, row);
            }
            db.delete(TableMergeContacts.TABLE_MERGE_CONTACTS, null, null);
            // SELECT * copies columns by position, so merge_contacts and merge_contacts_temp must
            // keep the same column order.
            db.execSQL("INSERT INTO " + TableMergeContacts.TABLE_MERGE_CONTACTS + " SELECT * FROM "
                    + TableMergeContacts.TABLE_MERGE_CONTACTS_TEMP);
            // The temp table is emptied again, so it holds nothing between rebuilds.
            db.delete(TableMergeContacts.TABLE_MERGE_CONTACTS_TEMP, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after the transaction has ended, so a reload sees the new list.
        context.getContentResolver().notifyChange(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, null);
    }
}
