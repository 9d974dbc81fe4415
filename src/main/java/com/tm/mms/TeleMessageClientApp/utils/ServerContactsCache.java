/*
 * Keeps in memory the tm_contacts rows of contact_type 1 or 3 and looks a contact up by address.
 * The rows are loaded on the first lookup and kept until clearServerContactsCache drops them. The
 * list is one static field shared by all callers. Loading and clearing are both synchronized on
 * the class, so a clear that arrives during a load waits for the load to finish. A lookup compares
 * the address exactly, ignoring case, and for a well-formed SMS address also as a phone number.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The company directory's contacts and the group members known from groups (tm_contacts, types 1
 * and 3) in memory, read once after each change of the table.
 */
public class ServerContactsCache {
    /**
     * Null means not loaded; the next lookup loads it again.
     */
    private static List<ServerContactDetails> sContacts;

    /** One directory entry, by its number or e-mail. */
    public static class ServerContactDetails {
        /**
         * The mobile number, or the e-mail when the row has no mobile.
         */
        private final String mAddress;
        private final String mName;
        private final long mServerId;
        private final boolean mHasTmApp;
        private final boolean mGroupContact;

        ServerContactDetails(String address, String name, long serverId, boolean hasTmApp, boolean groupContact) {
            mAddress = address;
            mName = name;
            mServerId = serverId;
            mHasTmApp = hasTmApp;
            mGroupContact = groupContact;
        }

        public String getName() {
            return mName;
        }

        public long getServerId() {
            return mServerId;
        }

        public boolean isHasTmApp() {
            return mHasTmApp;
        }

        public boolean isGroupContact() {
            return mGroupContact;
        }
    }

    /**
     * The query runs only while sContacts is null. If SqliteWrapper gives no cursor, which happens
     * on a database error, the list stays empty. It is not retried until the cache is cleared.
     */
    private static synchronized List<ServerContactDetails> contacts(Context context) {
        if (sContacts == null) {
            sContacts = new ArrayList<>();
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                    new String[]{"mobile", "email", "display_name", "local_raw_id", "contact_has_application", "contact_type"},
                    "contact_type IN (1, 3)", null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // A null or empty mobile falls back to the email column, so each row is
                    // matched by one address only.
                    String address = c.getString(0) != null && !c.getString(0).isEmpty() ? c.getString(0) : c.getString(1);
                    // local_raw_id is stored as its absolute value. A contact_has_application of 1
                    // sets the has-app flag, and contact_type 3 sets the group-member flag.
                    sContacts.add(new ServerContactDetails(address, c.getString(2), Math.abs(c.getLong(3)), c.getInt(4) == 1,
                            c.getInt(5) == 3));
                }
                c.close();
            }
        }
        return sContacts;
    }

    /** The directory entry of the number or e-mail, or null. */
    public static ServerContactDetails getServerContactFromCache(String address, Context context) {
        if (address == null) {
            return null;
        }
        for (ServerContactDetails contact : contacts(context)) {
            // An e-mail matches only by case-insensitive equality. A phone number can also match a
            // stored number that differs only in formatting, through PhoneNumberUtils.compare. The
            // first match in the cursor's order wins.
            if (address.equalsIgnoreCase(contact.mAddress)
                    || (PhoneNumberUtils.isWellFormedSmsAddress(address) && PhoneNumberUtils.compare(address, contact.mAddress))) {
                return contact;
            }
        }
        return null;
    }

    public static synchronized void clearServerContactsCache() {
        sContacts = null;
    }
}
