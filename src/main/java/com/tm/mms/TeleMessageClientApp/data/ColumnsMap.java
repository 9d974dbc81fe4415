/*
 * Looks up the index of each message column once for a cursor, so that binding each row reads by
 * index instead of searching by name. The indexes stay right only while rows come from a cursor
 * with the same projection. Every field must be checked against -1 before it is passed to a
 * getter.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.database.Cursor;

/**
 * The column indexes of a conversation's message list (TMContentProvider's message columns),
 * read once per cursor; a column the cursor lacks is -1.
 */
public class ColumnsMap {
    public final int mColumnMsgType;
    public final int mColumnMsgId;
    public final int mColumnThreadId;
    public final int mColumnAddress;
    public final int mColumnBody;
    public final int mColumnDate;
    public final int mColumnRead;
    /**
     * The message box is read from the column named "type".
     */
    public final int mColumnBox;
    public final int mColumnStatus;
    public final int mColumnLocked;
    public final int mColumnServerMsgId;
    public final int mColumnTmMsgType;
    public final int mColumnTmIpMsgStatus;
    public final int mColumnReplyTo;
    public final int mColumnSubject;
    public final int mColumnMmsStatus;
    public final int mColumnMmsSize;

    public ColumnsMap(Cursor cursor) {
        mColumnMsgType = cursor.getColumnIndex("transport_type");
        mColumnMsgId = cursor.getColumnIndex("_id");
        mColumnThreadId = cursor.getColumnIndex("thread_id");
        mColumnAddress = cursor.getColumnIndex("address");
        mColumnBody = cursor.getColumnIndex("body");
        mColumnDate = cursor.getColumnIndex("date");
        mColumnRead = cursor.getColumnIndex("read");
        mColumnBox = cursor.getColumnIndex("type");
        mColumnStatus = cursor.getColumnIndex("status");
        mColumnLocked = cursor.getColumnIndex("locked");
        mColumnServerMsgId = cursor.getColumnIndex("server_msg_id");
        mColumnTmMsgType = cursor.getColumnIndex("tm_msg_type");
        mColumnTmIpMsgStatus = cursor.getColumnIndex("tm_ip_msg_status");
        mColumnReplyTo = cursor.getColumnIndex("reply_to_server_msg_id");
        // sub, st and m_size are the MMS store's subject, status and size columns.
        mColumnSubject = cursor.getColumnIndex("sub");
        mColumnMmsStatus = cursor.getColumnIndex("st");
        mColumnMmsSize = cursor.getColumnIndex("m_size");
    }
}
