/*
 * Answers whether an address belongs to an app user, caching the answer per address through the
 * app provider. A fresh cached row answers directly; otherwise the answer comes from
 * ServerContactsCache and is written back with the current time.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Whether a number or address belongs to someone who uses this app, as the company directory says.
 * The answer is kept in table_has_ip_capability and taken again from the directory once a day.
 */
public class ContactCapability {
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long MAX_AGE = 24 * 60 * 60 * 1000L;
    private final boolean mHasIpCapability;

    private ContactCapability(boolean hasIpCapability) {
        mHasIpCapability = hasIpCapability;
    }

    public boolean hasIpCapability() {
        return mHasIpCapability;
    }

    public static ContactCapability getContactCapabilityAndUpdateIfNeeded(Context context, String address) {
        // A null address gets no answer at all (null), not false.
        if (address == null) {
            return null;
        }
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                new String[]{"has_ip", "date"}, "number = ?", new String[]{address}, null);
        if (c != null) {
            try {
                // A row younger than MAX_AGE answers directly. A row written 25 hours ago is
                // 90,000,000 ms old, so it is refreshed below, and a missing row falls through the
                // same way.
                if (c.moveToFirst() && System.currentTimeMillis() - c.getLong(1) < MAX_AGE) {
                    return new ContactCapability(c.getInt(0) == 1);
                }
            } finally {
                c.close();
            }
        }
        ServerContactsCache.ServerContactDetails entry = ServerContactsCache.getServerContactFromCache(address, context);
        // An address absent from the directory counts as having no app.
        boolean hasIp = entry != null && entry.isHasTmApp();
        ContentValues values = new ContentValues(3);
        values.put("number", address);
        values.put("has_ip", hasIp ? 1 : 0);
        values.put("date", System.currentTimeMillis());
        // The row is updated first and inserted only when no row changed, so each address keeps a
        // single row.
        if (SqliteWrapper.update(context, context.getContentResolver(), TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI,
                values, "number = ?", new String[]{address}) == 0) {
            SqliteWrapper.insert(context, context.getContentResolver(), TMAppContentProvider.TM_HAS_IP_CAPABILITY_CONTENT_URI, values);
        }
        return new ContactCapability(hasIp);
    }
}
