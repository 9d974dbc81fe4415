/*
 * Resolves a number or e-mail address into a display name, avatar and ids, and hands out one
 * shared instance per address string. get looks in the static cache and builds any missing
 * Contact, whose constructor runs load. load takes the device contact from ContactInfoCache and
 * the directory entry from ServerContactsCache, and makes the device photo the avatar. init must
 * run before any lookup, because without the application context load leaves the name as the
 * number. Listeners registered on an instance are told when its data changes, as
 * updateContactAvatar does.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.utils.ContactInfoCache;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A person messages go to or come from, by number or address: named after the device contact, else
 * after the company directory entry, else the number itself. Contacts are cached by address.
 */
public class Contact implements IParticipant {
    public static final String TYPE = "Contact";
    /**
     * The message store's table of canonical addresses, whose ids getRecipientId returns.
     */
    private static final Uri CANONICAL = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Keyed by the exact string given to get, so "+15550101234" and "555-010-1234" are cached
     * separately even when equals finds them the same.
     */
    private static final HashMap<String, Contact> sCache = new HashMap<>();

    /** Where the contact is known from. */
    public enum ContactType {
        /** saved on the device */
        DEVICE_CONTACT,
        /** in the company directory */
        SERVER_MOBILE_CONTACT,
        /** known only as a member of a group */
        GROUP_CONTACT,
        /** known by nothing but the number */
        ANONYMOUS_CONTACT
    }

    /** Told when a contact's data changed; it may be told on any thread. */
    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    private final Set<UpdateListener> mListeners = new HashSet<>();
    /**
     * Holds the application context, so the static field keeps no activity alive.
     */
    private static Context sContext;

    private final String mNumber;
    private String mName;
    private long mPersonId;
    private long mServerId;
    private Drawable mAvatar;
    private String mDeviceType = "";
    private ContactType mContactType = ContactType.ANONYMOUS_CONTACT;

    /**
     * The constructor does every lookup, including reading the photo, on the calling thread.
     */
    private Contact(String number) {
        mNumber = number;
        load();
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The first get of an address loads it inside the cache lock, so concurrent lookups wait for
     * it; every later get returns the same instance.
     */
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
        // Contacts already handed out keep their old data; only later get calls build fresh ones.
        synchronized (sCache) {
            sCache.clear();
        }
        ContactInfoCache cache = ContactInfoCache.getInstance();
        // When ContactInfoCache has no instance, only the contact map is cleared.
        if (cache != null) {
            cache.invalidate();
        }
    }

    /** Reads the contact's device photo again; its listeners are told. */
    public static void updateContactAvatar(Contact contact) {
        // Listeners run on the caller's thread, after the photo has been read.
        contact.mAvatar = contact.loadAvatar();
        contact.notifyListeners();
    }

    public void addListener(UpdateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(UpdateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private void notifyListeners() {
        ArrayList<UpdateListener> listeners;
        synchronized (mListeners) {
            // Listeners are copied under the lock and called outside it. So a listener may add or
            // remove listeners while being told without a ConcurrentModificationException, and a
            // slow listener does not block registration.
            listeners = new ArrayList<>(mListeners);
        }
        for (UpdateListener listener : listeners) {
            listener.onUpdate(this);
        }
    }

    private void load() {
        // The number serves as the name until a lookup finds a better one. It stays the name when
        // no context has been set or the number is empty.
        mName = mNumber;
        if (sContext == null || TextUtils.isEmpty(mNumber)) {
            return;
        }
        ContactInfoCache cache = ContactInfoCache.getInstance();
        ContactInfoCache.CacheEntry entry = cache == null ? null : cache.getContactInfo(mNumber);
        // Only a positive contact id counts as a device contact, and then its name, label and type
        // win.
        if (entry != null && entry.contactId > 0) {
            mPersonId = entry.contactId;
            mName = entry.name;
            mDeviceType = entry.type;
            mContactType = ContactType.DEVICE_CONTACT;
        }
        ServerContactsCache.ServerContactDetails server = ServerContactsCache.getServerContactFromCache(mNumber, sContext);
        if (server != null) {
            // The server id is taken even for a device contact. The directory name and the group
            // or company type are used only when no device contact was found, and an empty
            // directory name keeps the number as the name.
            mServerId = server.getServerId();
            if (mPersonId == 0) {
                if (!TextUtils.isEmpty(server.getName())) {
                    mName = server.getName();
                }
                mContactType = server.isGroupContact() ? ContactType.GROUP_CONTACT : ContactType.SERVER_MOBILE_CONTACT;
            }
        }
        mAvatar = loadAvatar();
    }

    private Drawable loadAvatar() {
        // Only device contacts get a photo here.
        if (mPersonId <= 0 || sContext == null) {
            return null;
        }
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(sContext.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId))) {
            // A contact with no photo gives a null stream and so no avatar. Any read failure also
            // ends in null, so callers fall back to their default.
            return in == null ? null : new BitmapDrawable(sContext.getResources(), BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the contact is saved on the device. */
    @Override
    public boolean existsInDatabase() {
        return mPersonId > 0;
    }

    @Override
    public Drawable getAvatar(Drawable defaultValue) {
        return mAvatar != null ? mAvatar : defaultValue;
    }

    /** The device contact's id, 0 when there is none. */
    @Override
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

    public ContactType getContactType() {
        return mContactType;
    }

    /** The device's label of the number ("Mobile", "Work"...), "" when it has none. */
    public String getDeviceType() {
        return mDeviceType == null ? "" : mDeviceType;
    }

    public boolean isEmailDeviceType() {
        return Telephony.Mms.isEmailAddress(mNumber);
    }

    /** The canonical-address id of the number in the message store, 0 when it has none. */
    public long getRecipientId() {
        // Every canonical address is read and compared in turn, and the query is repeated on each
        // call, including each call to getParticipantId.
        Cursor c = SqliteWrapper.query(sContext, sContext.getContentResolver(), CANONICAL, new String[]{"_id", "address"},
                null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(1);
                // Addresses match ignoring case, as for e-mails. Phone numbers also match by
                // PhoneNumberUtils.compare, which is skipped when the address is an e-mail.
                if (mNumber.equalsIgnoreCase(address) || (!isEmailDeviceType() && PhoneNumberUtils.compare(mNumber, address))) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        // With no match the address is added to the store, so calling this may insert a row; a
        // failed insert gives 0.
        ContentValues values = new ContentValues(1);
        values.put("address", mNumber);
        Uri inserted = SqliteWrapper.insert(sContext, sContext.getContentResolver(), CANONICAL, values);
        return inserted == null ? 0 : ContentUris.parseId(inserted);
    }

    @Override
    public String getParticipantName() {
        return getName();
    }

    @Override
    public String getParticipantNumber() {
        return mNumber == null ? "" : mNumber;
    }

    /** A contact's participant id is its recipient (canonical-address) id. */
    @Override
    public long getParticipantId() {
        return getRecipientId();
    }

    @Override
    public String getParticipantType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Contact)) {
            return false;
        }
        String number = ((Contact) other).mNumber;
        // Equal when the strings are equal, both null included, or when PhoneNumberUtils.compare
        // finds the two numbers the same.
        return TextUtils.equals(mNumber, number) || (mNumber != null && number != null && PhoneNumberUtils.compare(mNumber, number));
    }

    @Override
    public int hashCode() {
        // Hashes at most the last seven digits, so numbers that differ only in their prefix hash
        // alike: "+15550101234" and "5550101234" both reduce to "0101234".
        String digits = mNumber == null ? "" : PhoneNumberUtils.stripSeparators(mNumber);
        return digits.length() > 7 ? digits.substring(digits.length() - 7).hashCode() : digits.hashCode();
    }
}
