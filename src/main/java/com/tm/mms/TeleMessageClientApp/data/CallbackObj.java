/*
 * An immutable record of one received message's callback number, with the message id, thread id
 * and timestamp that CallbackStorage writes to the callback table.
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * The number a received message asks to be answered at.
 */
public class CallbackObj {
    private final long mMsgId;
    private final String mCallbackNumber;
    private final long mThreadId;
    /**
     * Stored as the MSG_TS column.
     */
    private final long mTimeStamp;

    public CallbackObj(long msgId, String callbackNumber, long threadId, long timeStamp) {
        mMsgId = msgId;
        mCallbackNumber = callbackNumber;
        mThreadId = threadId;
        mTimeStamp = timeStamp;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public String getCallbackNumber() {
        return mCallbackNumber;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }
}
