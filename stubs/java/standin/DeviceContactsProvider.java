/*
 * Stand-in for the device's contacts provider (authority com.android.contacts) (stubs/, see
 * README). Under Robolectric no device provider exists; the start command and tests register this
 * one, and fill it with addContact. It answers what the app reads: the phone numbers
 * (CommonDataKinds.Phone.CONTENT_URI, or one of them by its id) and the lookup of a number (PhoneLookup.CONTENT_FILTER_URI),
 * each with the contact's id and name.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceContactsProvider extends ContentProvider {
    private static final List<String[]> PHONES = new ArrayList<>();

    /** A device contact with one number; its id is its place in the list. */
    public static synchronized long addContact(String name, String number) {
        PHONES.add(new String[]{String.valueOf(PHONES.size() + 1), name, number});
        return PHONES.size();
    }

    public static synchronized void clear() {
        PHONES.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        String wanted = lookup ? uri.getLastPathSegment() : null;
        // one phone row (a contact picked) is asked for by its id
        String wantedId = !lookup && uri.getPathSegments().size() > ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPathSegments().size()
                ? uri.getLastPathSegment() : null;
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "number"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] phone : PHONES) {
            if ((wanted != null && !PhoneNumberUtils.compare(wanted, phone[2])) || (wantedId != null && !wantedId.equals(phone[0]))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_id":
                    case "contact_id":
                        row[i] = Long.parseLong(phone[0]);
                        break;
                    case "display_name":
                        row[i] = phone[1];
                        break;
                    case "data1":
                    case "number":
                        row[i] = phone[2];
                        break;
                    default:
                        row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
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
