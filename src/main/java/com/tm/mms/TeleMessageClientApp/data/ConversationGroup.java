/*
 * Adds to Conversation the group's row from the app's groups table, which the constructor reads
 * once by group id. The thread it creates carries group_id. getName and getImage come from that
 * row, not from the recipients. Nothing refreshes these fields after construction, so each get
 * builds a new instance that queries again.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * A server group's conversation: its thread (threads.group_id) and what the groups table keeps of
 * it (name, picture, when it last changed).
 */
public class ConversationGroup extends Conversation {
    /**
     * Stays "" when the group has no row or its name is null.
     */
    private String mName = "";
    private byte[] mPicture;
    private long mPictureId;
    private long mLastUpdateTime;

    protected ConversationGroup(Context context, long threadId, long groupId) {
        // A positive thread id loads the thread row first. mGroupId is then set from the argument,
        // replacing the loaded group_id, before loadGroup uses it.
        super(context, threadId, threadId > 0);
        mGroupId = groupId;
        loadGroup();
    }

    private void loadGroup() {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                new String[]{"group_name", "group_picture", "group_picture_id", "last_update_time"},
                "group_id = ?", new String[]{Long.toString(mGroupId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // Column indexes follow the order of the projection above.
                mName = c.getString(0) == null ? "" : c.getString(0);
                mPicture = c.getBlob(1);
                mPictureId = c.getLong(2);
                mLastUpdateTime = c.getLong(3);
            }
            c.close();
        }
    }

    public static ConversationGroup get(Context context, long threadId, long groupId) {
        // Not cached: each call queries both tables again.
        return new ConversationGroup(context, threadId, groupId);
    }

    /** The group's conversation with these members; its thread is made now. */
    public static ConversationGroup get(Context context, ContactList recipients, long groupId) {
        ConversationGroup conv = new ConversationGroup(context, 0, groupId);
        conv.mRecipients = recipients;
        // Runs after mRecipients is set, because insertThread builds recipient_ids from them.
        conv.ensureLocalThreadId();
        return conv;
    }

    @Override
    protected long createThread() {
        ContentValues values = new ContentValues(1);
        values.put("group_id", mGroupId);
        return insertThread(values);
    }

    /** Whether an event of this time is newer than the group's last change. */
    public boolean isNeedUpdate(long time) {
        // An event with the same time as the last change also counts as needing an update.
        return time >= mLastUpdateTime;
    }

    /** Whether the group's picture already is the one with this id. */
    public boolean isAnUpdatedAvatar(long imageId) {
        // A picture must be present too; when there is no blob, any id gives false.
        return mPicture != null && mPictureId == imageId;
    }

    public boolean haveCustomPicture() {
        // A blob of one byte or less is not treated as a custom picture.
        return mPicture != null && mPicture.length > 1;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Bitmap getImage() {
        // The picture is decoded on every call, and a blob that is not an image decodes to null.
        return haveCustomPicture() ? BitmapFactory.decodeByteArray(mPicture, 0, mPicture.length) : null;
    }
}
