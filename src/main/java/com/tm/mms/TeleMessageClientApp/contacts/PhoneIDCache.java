/*
 * Rebuilds phone_cache_id from the device's phone numbers. initDeviceContacts reads every phone
 * row of ContactsContract, then empties the table through the app provider and bulk inserts the
 * new rows. The method of the shared instance is synchronized, so two rebuilds never overlap.
 * MergeContactManager.fillContact reads this table as its device side.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import java.util.ArrayList;

/**
 * The device's contacts by number (table phone_cache_id): each phone number with its contact id
 * and name, read again from the device's contacts on each call.
 */
public class PhoneIDCache {
    private static final String TAG = "PhoneIDCache";
    private static final PhoneIDCache _instance = new PhoneIDCache();

    public static PhoneIDCache getInstance() {
        return _instance;
    }

    public synchronized void initDeviceContacts(Context context) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null)) {
            // A null cursor leaves the old table as it is.
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                ContentValues row = new ContentValues(3);
                row.put("number", c.getString(0));
                row.put("contact_id", c.getLong(1));
                row.put("display_name", c.getString(2));
                rows.add(row);
            }
        } catch (RuntimeException e) {
            // A query failure, such as a SecurityException when contacts may not be read, is
            // logged, and the old rows are kept because the delete below is never reached.
            Log.e(TAG, "no device contacts: " + e);
            return;
        }
        // The delete runs before the insert, so the table is replaced, not added to; a number
        // removed from the device disappears here too.
        context.getContentResolver().delete(TMAppContentProvider.TM_PHONE_ID_CONTENT_URI, null, null);
        context.getContentResolver().bulkInsert(TMAppContentProvider.TM_PHONE_ID_CONTENT_URI, rows.toArray(new ContentValues[0]));
        Log.d(TAG, "cached " + rows.size() + " device numbers");
    }
}
