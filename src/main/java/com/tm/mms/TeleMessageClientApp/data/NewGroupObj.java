/*
 * Carries one group as the server describes it. The id, name, members and owner are fixed at
 * construction, while the picture, picture id and time can be set afterwards.
 */
package com.tm.mms.TeleMessageClientApp.data;

import java.util.ArrayList;

/**
 * A server group as the server describes it: id, name, picture, members, owner and time.
 */
public class NewGroupObj {
    private final long mGroupId;
    private final String mGroupName;
    /**
     * The array is stored as given, not copied; setImage replaces it.
     */
    private byte[] mImage;
    private final ArrayList<GroupMember> mGroupMembers;
    private final GroupMember mOwner;
    private long mTime;
    /**
     * Stays 0 until setImageId, because the constructor does not take it.
     */
    private long mImageId;

    public NewGroupObj(long groupId, String groupName, byte[] image, ArrayList<GroupMember> members, GroupMember owner, long time) {
        mGroupId = groupId;
        mGroupName = groupName;
        mImage = image;
        // The caller's list object itself is kept, so later changes to it show here.
        mGroupMembers = members;
        mOwner = owner;
        mTime = time;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public byte[] getImage() {
        return mImage;
    }

    public void setImage(byte[] image) {
        mImage = image;
    }

    public ArrayList<GroupMember> getGroupMembers() {
        return mGroupMembers;
    }

    public GroupMember getOwner() {
        return mOwner;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getImageId() {
        return mImageId;
    }

    public void setImageId(long imageId) {
        mImageId = imageId;
    }
}
