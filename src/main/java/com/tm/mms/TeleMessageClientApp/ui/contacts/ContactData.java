/*
 * An immutable value holding a name, a number, two ids and one of the type constants below. It is
 * set once by a constructor and read through getters, and being Serializable lets an ArrayList of
 * them travel as one Intent extra.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import java.io.Serializable;

/**
 * A contact or distribution list as the contact screens hand it on to each other in extras.
 */
public class ContactData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable by this class after compatible
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /** A device contact that the server knows too. */
    public static final int DEVICE_SYNCED_CONTACT = 1;
    /** A device contact only. */
    public static final int DEVICE_ONLY = 2;
    /** A company contact who uses the app. */
    public static final int SERVER_TM_CONTACT = 3;
    /** A company contact who does not use the app. */
    public static final int SERVER_CONTACT = 4;
    /** A distribution list of the company. */
    public static final int GLOBAL_GROUP_CONTACT = 5;

    private final String mName;
    private final String mNumber;
    private final long mRecipientId;
    private final long mGroupId;
    private final int mContactType;

    /**
     * The short form sets the group id to 0. Distribution lists use the long form, passing their
     * id as both ids.
     */
    public ContactData(String name, String number, long recipientId, int contactType) {
        this(name, number, recipientId, 0, contactType);
    }

    public ContactData(String name, String number, long recipientId, long groupId, int contactType) {
        mName = name;
        mNumber = number;
        mRecipientId = recipientId;
        mGroupId = groupId;
        mContactType = contactType;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public long getRecipientId() {
        return mRecipientId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public int getContactType() {
        return mContactType;
    }
}
