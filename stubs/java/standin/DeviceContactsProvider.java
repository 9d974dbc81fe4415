/*
 * Stand-in for the device's contacts provider (authority com.android.contacts) (stubs/, see
 * README). Under Robolectric no device provider exists; the start command and tests register this
 * one, and fill it with addContact. It keeps each contact's numbers and e-mail addresses as data
 * rows (_id, contact_id, display_name, mimetype, data1, data2 the type, data3 the label) in a small
 * in-memory SQLite table, and answers what the app reads with the selection, arguments and order
 * the app gives: the data rows (Data.CONTENT_URI), the phone numbers (CommonDataKinds.Phone.CONTENT_URI,
 * or one of them by its id, with number and type) and the lookup of a number
 * (PhoneLookup.CONTENT_FILTER_URI, whose _id is the contact's). Anything else (a contact's photo)
 * has no rows.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceContactsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "mimetype", "data1", "data2", "data3"};
    private static SQLiteDatabase sData;
    private static long sNextContactId = 1;

    private static SQLiteDatabase data() {
        if (sData == null) {
            sData = SQLiteDatabase.create(null);
            sData.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                    + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        }
        return sData;
    }

    /**
     * A device contact with these numbers, and e-mail addresses (the values with an '@'): the
     * first number is its mobile, the others work numbers. The id of its first row, which a
     * phone picker hands back.
     */
    public static synchronized long addContact(String name, String... values) {
        long contactId = sNextContactId++;
        long first = -1;
        boolean mobile = true;
        for (String value : values) {
            boolean email = value.contains("@");
            ContentValues row = new ContentValues();
            row.put("contact_id", contactId);
            row.put("display_name", name);
            row.put("mimetype", email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            row.put("data1", value);
            row.put("data2", email ? Email.TYPE_WORK : mobile ? Phone.TYPE_MOBILE : Phone.TYPE_WORK);
            if (!email) {
                mobile = false;
            }
            long id = data().insert("data", null, row);
            first = first < 0 ? id : first;
        }
        return first;
    }

    public static synchronized void clear() {
        data().delete("data", null, null);
        sNextContactId = 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Map<String, String> columns = new HashMap<>();
        for (String column : COLUMNS) {
            columns.put(column, column);
        }
        columns.put("number", "data1 AS number");
        columns.put("type", "data2 AS type");
        columns.put("label", "data3 AS label");
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String asked = uri.toString();
        if (asked.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            // the phone rows of the number, however it is written; _id is the contact's
            columns.put("_id", "contact_id AS _id");
            where.add("mimetype = ?");
            args.add(Phone.CONTENT_ITEM_TYPE);
            List<String> numbers = new ArrayList<>();
            try (Cursor phones = data().query(true, "data", new String[]{"data1"}, "mimetype = ?",
                    new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null, null)) {
                while (phones.moveToNext()) {
                    if (PhoneNumberUtils.compare(uri.getLastPathSegment(), phones.getString(0))) {
                        numbers.add(phones.getString(0));
                    }
                }
            }
            where.add(numbers.isEmpty() ? "0" : "data1 IN (" + TextUtils.join(",", Collections.nCopies(numbers.size(), "?")) + ")");
            args.addAll(numbers);
        } else if (asked.startsWith(Phone.CONTENT_URI.toString())) {
            where.add("mimetype = ?");
            args.add(Phone.CONTENT_ITEM_TYPE);
            if (uri.getPathSegments().size() > Phone.CONTENT_URI.getPathSegments().size()) {
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
            }
        } else if (!asked.equals(ContactsContract.Data.CONTENT_URI.toString())) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        if (selection != null) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("data");
        query.setProjectionMap(columns);
        return query.query(data(), projection, TextUtils.join(" AND ", where), args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
