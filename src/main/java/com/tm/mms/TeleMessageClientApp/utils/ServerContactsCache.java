package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The company directory's contacts (tm_contacts, contact_type 1) in memory, read once after each
 * change of the table.
 */
public class ServerContactsCache {
    private static List<String[]> sContacts;

    /** [0] mobile, [1] display name, [2] server id, [3] uses the app ("1"). */
    private static synchronized List<String[]> contacts(Context context) {
        if (sContacts == null) {
            sContacts = new ArrayList<>();
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                    new String[]{"mobile", "display_name", "local_raw_id", "contact_has_application"},
                    "contact_type = 1 AND mobile != ''", null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    sContacts.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
                }
                c.close();
            }
        }
        return sContacts;
    }

    /** The directory entry of the number, or null. */
    public static String[] get(Context context, String number) {
        if (number == null) {
            return null;
        }
        for (String[] contact : contacts(context)) {
            if (PhoneNumberUtils.compare(number, contact[0])) {
                return contact;
            }
        }
        return null;
    }

    public static synchronized void clearServerContactsCache() {
        sContacts = null;
    }
}
