/*
 * Builds one message's display model from a row of the combined message cursor, using ColumnsMap
 * for the column indexes. SMS rows carry their body and error status directly. MMS rows take their
 * body and attachment type from an IPMsgItem that is loaded once per message id and kept in the
 * CommonUtils cache, so later items for the same id reuse it. The sender's display name is looked
 * up through Contact only for received messages. The group and broadcast checks query Conversation
 * on every call rather than storing a result.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.regex.Pattern;

/**
 * One message of a conversation, read from a row of the store's message list. An MMS brings its
 * parts (IPMsgItem, cached by message id) for its text and attachment.
 */
public class MessageItem {
    /** tm_msg_type of app-to-app messages, of label messages (groups, expiry) and of call records */
    public static final int TM_TYPE_IP = 2;
    public static final int TM_TYPE_LABEL = 73;
    public static final int TM_TYPE_WEBRTC_LABEL = 80;
    /** st of an MMS: its attachment is to be downloaded, is downloading, is downloaded, was cancelled */
    public static final int STATUS_DOWNLOADABLE = 10;
    public static final int STATUS_DOWNLOADING = 11;
    public static final int STATUS_DOWNLOADED = 12;
    public static final int STATUS_CANCELLED = 14;
    /**
     * Box 1 is the inbox; any other box counts as sent from this device.
     */
    private static final int BOX_INBOX = 1;

    private final Context mContext;
    public long mMsgId;
    public String mType;
    public String mBody;
    public int mBoxId;
    public int mErrorType;
    public boolean mLocked;
    public int mMessageStatus;
    public int mAttachmentType;
    public long mServerMsgId;
    /**
     * Starts as an empty slideshow rather than null.
     */
    public SlideshowModel mSlideshow = new SlideshowModel();

    /**
     * The body as read, possibly null; mBody holds the same text with null turned into an empty
     * string.
     */
    private String mMsgBody;
    private String mSubject;
    private String mAddress;
    private String mContact;
    private long mThreadId;
    private long mDate;
    private int mTmMsgType;
    private int mTmReadStatus;
    private long mReplyMsgId;
    private boolean mIsTTLed;
    private boolean mReplyClicked;
    private Uri mMessageUri;

    /**
     * Reads the columns both kinds share first, then the ones specific to SMS or MMS. Any type
     * other than sms or mms throws MmsException before the cursor is touched.
     */
    public MessageItem(Context context, String type, Cursor cursor, ColumnsMap columns, Pattern highlight) throws MmsException {
        mContext = context;
        mType = type;
        if (!"sms".equals(type) && !"mms".equals(type)) {
            throw new MmsException("Unknown message type: " + type);
        }
        mMsgId = cursor.getLong(columns.mColumnMsgId);
        mThreadId = cursor.getLong(columns.mColumnThreadId);
        mAddress = cursor.getString(columns.mColumnAddress);
        mDate = cursor.getLong(columns.mColumnDate);
        mBoxId = cursor.getInt(columns.mColumnBox);
        mLocked = cursor.getInt(columns.mColumnLocked) != 0;
        mServerMsgId = cursor.getLong(columns.mColumnServerMsgId);
        mTmMsgType = cursor.getInt(columns.mColumnTmMsgType);
        mTmReadStatus = cursor.getInt(columns.mColumnTmIpMsgStatus);
        mReplyMsgId = cursor.getLong(columns.mColumnReplyTo);
        mMessageUri = Uri.parse("content://" + type + "/" + mMsgId);
        if (isSms()) {
            mMsgBody = cursor.getString(columns.mColumnBody);
            // A null status column is taken as 0.
            mErrorType = cursor.isNull(columns.mColumnStatus) ? 0 : cursor.getInt(columns.mColumnStatus);
        } else {
            mSubject = cursor.getString(columns.mColumnSubject);
            mMessageStatus = cursor.isNull(columns.mColumnMmsStatus) ? 0 : cursor.getInt(columns.mColumnMmsStatus);
            // Checking the shared cache first means that rebuilding a row for the same MMS doesn't
            // reload its parts. On a miss, the freshly loaded item is stored under this message
            // id.
            IPMsgItem item = CommonUtils.getInstance(context).getIPMsgItem(mMsgId);
            if (item == null) {
                item = new IPMsgItem();
                item.load(context, mMessageUri);
                CommonUtils.getInstance(context).putIPMsgItem(mMsgId, item);
            }
            mMsgBody = item.body;
            mAttachmentType = item.attachmentType;
        }
        // Callers that need non-null text use mBody; getMsgBody still returns the raw value.
        mBody = mMsgBody == null ? "" : mMsgBody;
        // Sent messages and empty addresses keep the raw address; a received message shows the
        // contact's name instead.
        mContact = isSentFromMe() || TextUtils.isEmpty(mAddress) ? mAddress : Contact.get(mAddress, true).getName();
    }

    /**
     * A message known by its id only (a multimedia message unless type says otherwise), with the
     * name of its sender and its time.
     */
    public MessageItem(Context context, String type, long msgId, int boxId, String contact, String body, long date) {
        mContext = context;
        // A null type defaults to mms, which also decides the URI below.
        mType = type != null ? type : "mms";
        mMsgId = msgId;
        mBoxId = boxId;
        mContact = contact;
        mMsgBody = body;
        mBody = body == null ? "" : body;
        mDate = date;
        mMessageUri = Uri.parse("content://" + mType + "/" + msgId);
    }

    public void setThreadId(long threadId) {
        mThreadId = threadId;
    }

    public Context getmContext() {
        return mContext;
    }

    public long getMessageId() {
        return mMsgId;
    }

    public Uri getmMessageUri() {
        return mMessageUri;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public boolean isSms() {
        return "sms".equals(mType);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    public boolean isIPMessage() {
        // Any nonzero tm_msg_type counts, so label and call-record rows are IP messages too.
        return mTmMsgType != 0;
    }

    public boolean isBroadcastLabel() {
        return mTmMsgType == TM_TYPE_LABEL;
    }

    public boolean isWebRtcLabel() {
        return mTmMsgType == TM_TYPE_WEBRTC_LABEL;
    }

    public void setTmMsgType(int tmMsgType) {
        mTmMsgType = tmMsgType;
    }

    /** Whether this device sent it: it is in any box but the inbox. */
    public boolean isSentFromMe() {
        return mBoxId != BOX_INBOX;
    }

    /** Whether it is on its way out: the outbox, failed and queued boxes. */
    public boolean isOutgoingMessage() {
        return mBoxId == 4 || mBoxId == 5 || mBoxId == 6;
    }

    public boolean isGroupMessage() {
        // Looks the conversation up on each call; a positive group id marks a group.
        return Conversation.get(mContext, mThreadId, true).getGroupId() > 0;
    }

    public boolean isBroadcastMessage() {
        // True only for an SMS in a conversation with a positive broadcast id;
        // isBroadcastMultimedia makes the same test for MMS.
        return isSms() && Conversation.get(mContext, mThreadId, true).getBroadcastId() > 0;
    }

    public boolean isBroadcastMultimedia() {
        return isMms() && Conversation.get(mContext, mThreadId, true).getBroadcastId() > 0;
    }

    /** A received MMS is downloaded once its attachment is in; a sent one always is. */
    public boolean isDownloaded() {
        // E.g. a received MMS with status 11 (downloading) is not downloaded, while one with 12
        // is.
        return isSentFromMe() || mMessageStatus == STATUS_DOWNLOADED;
    }

    /** Case-insensitive substring of the body; an empty body or query never matches. */
    public boolean isMsgSearch(String query) {
        // Lower-cases both strings with the default locale, so the body "Hello World" matches the
        // query "wORLD".
        return !TextUtils.isEmpty(query) && !TextUtils.isEmpty(mBody) && mBody.toLowerCase().contains(query.toLowerCase());
    }

    public boolean isReplyClicked() {
        return mReplyClicked;
    }

    public void setReplyClicked(boolean replyClicked) {
        mReplyClicked = replyClicked;
    }

    public void setIsTTLed(boolean isTTLed) {
        mIsTTLed = isTTLed;
    }

    public boolean isTTLed() {
        return mIsTTLed;
    }

    public long getServerMsgId() {
        return mServerMsgId;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public long getReplyMsgId() {
        return mReplyMsgId;
    }

    /** 1 sent, 2 delivered, 3 read; 0 before the server took it. */
    public int getTmReadStatus() {
        return mTmReadStatus;
    }

    public int getBoxId() {
        return mBoxId;
    }

    public long getTimeStamp() {
        return mDate;
    }

    public long getCorrectedTimestamp() {
        // Normalises the stored date through AndroidFlavorUtils, which is told whether this is an
        // SMS.
        return AndroidFlavorUtils.getStandardTimeStamp(mDate, isSms());
    }

    public String getmBody() {
        return mBody;
    }

    public String getMsgBody() {
        return mMsgBody;
    }

    public String getmSubject() {
        return mSubject;
    }

    public String getmContact() {
        return mContact;
    }

    public String getmAddress() {
        return mAddress;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getmAttachmentType() {
        return mAttachmentType;
    }

    public SlideshowModel getmSlideshow() {
        return mSlideshow;
    }
}
