/*
 * Looks up a phone number's device contact through the contacts provider's phone lookup and keeps
 * the result in memory per number, so each number is queried at most once until invalidate clears
 * the map. init must run before getInstance returns anything but null, and the instance holds only
 * the application context. Lookups and clearing are synchronized on the instance.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;

/**
 * The device contact of a number (name and contact id), looked up once and kept.
 */
public class ContactInfoCache {
    private static ContactInfoCache _instance;
    private final Context mContext;
    /**
     * Keyed by the exact number string, so differently formatted forms of one number are looked up
     * and stored separately.
     */
    private final HashMap<String, CacheEntry> mCache = new HashMap<>();

    /** A number's device contact; contactId is 0 when the number has none. */
    public static class CacheEntry {
        public long contactId;
        public String name;
        /** the device's label of the number ("Mobile", "Work"...) */
        public String type = "";
    }

    private ContactInfoCache(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        _instance = new ContactInfoCache(context);
    }

    public static ContactInfoCache getInstance() {
        return _instance;
    }

    /**
     * A miss is stored too: when the permission is absent, nothing matches or the provider throws,
     * the entry keeps contactId 0, a null name and an empty type, and that same entry is returned
     * until invalidate.
     */
    public synchronized CacheEntry getContactInfo(String number) {
        CacheEntry entry = mCache.get(number);
        if (entry == null) {
            entry = new CacheEntry();
            if (CommonUtils.checkPermission(mContext, android.Manifest.permission.READ_CONTACTS)) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                try (Cursor c = mContext.getContentResolver().query(uri,
                        new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                                ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL}, null, null, null)) {
                    // Only the first matching row is used.
                    if (c != null && c.moveToFirst()) {
                        entry.contactId = c.getLong(0);
                        entry.name = c.getString(1);
                        entry.type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), c.getInt(2),
                                c.getString(3)).toString();
                    }
                } catch (RuntimeException e) {
                    // no contacts provider on this device
                }
            }
            mCache.put(number, entry);
        }
        return entry;
    }

    public synchronized void invalidate() {
        mCache.clear();
    }
}
