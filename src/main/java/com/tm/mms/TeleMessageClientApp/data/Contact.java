package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.utils.ContactInfoCache;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.io.InputStream;
import java.util.HashMap;

/**
 * A person messages go to or come from, by number or address: named after the device contact, else
 * after the company directory entry, else the number itself. Contacts are cached by address.
 */
public class Contact {
    private static final HashMap<String, Contact> sCache = new HashMap<>();
    private static Context sContext;

    private final String mNumber;
    private String mName;
    private long mPersonId;
    private long mServerId;
    private Drawable mAvatar;

    private Contact(String number) {
        mNumber = number;
        load();
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Contact get(String number, boolean canBlock) {
        synchronized (sCache) {
            Contact contact = sCache.get(number);
            if (contact == null) {
                contact = new Contact(number);
                sCache.put(number, contact);
            }
            return contact;
        }
    }

    /** Forgets every contact, so that the next lookups read the device and directory again. */
    public static void invalidateCache() {
        synchronized (sCache) {
            sCache.clear();
        }
        ContactInfoCache cache = ContactInfoCache.getInstance();
        if (cache != null) {
            cache.invalidate();
        }
    }

    /** Reads the contact's device photo again. */
    public static void updateContactAvatar(Contact contact) {
        contact.mAvatar = contact.loadAvatar();
    }

    private void load() {
        mName = mNumber;
        if (sContext == null || TextUtils.isEmpty(mNumber)) {
            return;
        }
        ContactInfoCache cache = ContactInfoCache.getInstance();
        ContactInfoCache.CacheEntry entry = cache == null ? null : cache.getContactInfo(mNumber);
        if (entry != null && entry.contactId > 0) {
            mPersonId = entry.contactId;
            mName = entry.name;
        }
        String[] server = ServerContactsCache.get(sContext, mNumber);
        if (server != null) {
            mServerId = Long.parseLong(server[2]);
            if (mPersonId == 0 && !TextUtils.isEmpty(server[1])) {
                mName = server[1];
            }
        }
        mAvatar = loadAvatar();
    }

    private Drawable loadAvatar() {
        if (mPersonId <= 0 || sContext == null) {
            return null;
        }
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(sContext.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId))) {
            return in == null ? null : new BitmapDrawable(sContext.getResources(), BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the contact is saved on the device. */
    public boolean existsInDatabase() {
        return mPersonId > 0;
    }

    public Drawable getAvatar(Drawable defaultValue) {
        return mAvatar != null ? mAvatar : defaultValue;
    }

    /** The device contact's id, 0 when there is none. */
    public long getParticipantPersonId() {
        return mPersonId;
    }

    /** The company directory's id of the contact, 0 when it is not there. */
    public long getServerId() {
        return mServerId;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Contact)) {
            return false;
        }
        String number = ((Contact) other).mNumber;
        return TextUtils.equals(mNumber, number) || (mNumber != null && number != null && PhoneNumberUtils.compare(mNumber, number));
    }

    @Override
    public int hashCode() {
        String digits = mNumber == null ? "" : PhoneNumberUtils.stripSeparators(mNumber);
        return digits.length() > 7 ? digits.substring(digits.length() - 7).hashCode() : digits.hashCode();
    }
}
