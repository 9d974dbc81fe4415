/*
 * Caches the mobile numbers of contacts rows flagged as having the application, read in one query
 * by the constructor on the first getInstance. reset drops the cache, so the next getInstance
 * reads the table again. contains answers from the cache with no further query.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

/**
 * The numbers of the company directory's contacts who use this app, read once after each reset.
 */
public class TmContacts {
    private static TmContacts _instance;
    private final ArrayList<String> mNumbers = new ArrayList<>();

    private TmContacts(Context context) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                new String[]{"mobile"}, "contact_has_application = 1 AND mobile != ''", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                mNumbers.add(c.getString(0));
            }
            c.close();
        }
    }

    public static synchronized TmContacts getInstance(Context context) {
        if (_instance == null) {
            _instance = new TmContacts(context.getApplicationContext());
        }
        return _instance;
    }

    public static synchronized void reset() {
        _instance = null;
    }

    public boolean contains(String phone) {
        if (phone == null) {
            return false;
        }
        for (String number : mNumbers) {
            // PhoneNumberUtils.compare matches loosely, so differently written forms of one number
            // can match; each call scans the whole list.
            if (PhoneNumberUtils.compare(phone, number)) {
                return true;
            }
        }
        return false;
    }
}
