/*
 * An immutable holder for one row that searchById builds from merge_contacts; the getters return
 * the values given to the constructor.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import java.util.List;

/**
 * One entry of a merged person (merge_contacts): the device contact's id and name, its number or
 * e-mail, whether it is both a device and a company contact, its server id and whether it uses the app.
 */
public class MergeContactObject {
    private final long mLocalId;
    private final String mFirst;
    /**
     * Holds one element, the number or e-mail. The list is kept as passed and is not copied.
     */
    private final List<Object> mData;
    private final boolean mDuplicate;
    /**
     * The directory id as fillContact stored it, the absolute value of local_raw_id.
     */
    private final long mServerId;
    private final boolean mIP;

    public MergeContactObject(long localId, String first, List<Object> data, boolean duplicate, long serverId, boolean ip) {
        mLocalId = localId;
        mFirst = first;
        mData = data;
        mDuplicate = duplicate;
        mServerId = serverId;
        mIP = ip;
    }

    public long getLocalId() {
        return mLocalId;
    }

    public String getFirst() {
        return mFirst;
    }

    /** Element 0: the number or e-mail. */
    public List<Object> getData() {
        return mData;
    }

    /** Whether the entry is a device contact that the company directory holds too. */
    public boolean isDuplicate() {
        return mDuplicate;
    }

    public long getServerId() {
        return mServerId;
    }

    /**
     * True when the row's has-IP column was 1.
     */
    public boolean getIP() {
        return mIP;
    }
}
