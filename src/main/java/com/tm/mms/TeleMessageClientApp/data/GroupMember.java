/*
 * Holds one member of a server group: a descriptor fixed at construction, and first and last names
 * that are never null because null becomes "".
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * A member of a server group: the number that identifies them, and their name when known.
 */
public class GroupMember {
    private final String mMemberDescriptor;
    private String mFirstName = "";
    private String mLastName = "";

    /**
     * With only a descriptor, both names stay "".
     */
    public GroupMember(String memberDescriptor) {
        mMemberDescriptor = memberDescriptor;
    }

    public GroupMember(String memberDescriptor, String firstName, String lastName) {
        this(memberDescriptor);
        mFirstName = firstName == null ? "" : firstName;
        mLastName = lastName == null ? "" : lastName;
    }

    public String getMemberDescriptor() {
        return mMemberDescriptor;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
