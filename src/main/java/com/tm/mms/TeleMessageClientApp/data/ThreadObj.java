/*
 * Holds one conversation's settings in memory: local and native thread ids, the lock, mute, hide
 * and block values, a notification sound and a phone number, each with plain getters and setters.
 */
package com.tm.mms.TeleMessageClientApp.data;

public class ThreadObj {
    private long	_threadId;
    private long    _nativeThreadId;
    private long	mLocked;
    private String	mSound;
    private long	mMute;
    private String  mPhoneNumber;
    private long    mhide;
    private long    _id;
    private long    mBlock;

    /**
     * hide always starts at 0 whatever is passed, and the not_show argument becomes the value that
     * get_id returns.
     */
    public ThreadObj(long id,long nativeId, long locked, String sound, long mute, String phoneNumber, long not_show, long block)
    {
        _threadId = id;
        _nativeThreadId = nativeId;
        mLocked = locked;
        mSound = sound;
        mMute = mute;
        mPhoneNumber = phoneNumber;
        mhide = 0;
        _id = not_show;
        mBlock = block;
    }

    public long getThreadId() {
        return _threadId;
    }

    public long getNativeThreadId(){ return _nativeThreadId; };

    public long getLocked() {
        return mLocked;
    }

    /**
     * A null sound falls back to the system default notification sound URI, so callers never
     * receive null.
     */
    public String getSound() {
        return (mSound == null) ? "content://settings/system/notification_sound" : mSound;
    }

    public long getMute() {
        return mMute;
    }

    public void setMute(long mute) {
        this.mMute = mute;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    public void set_threadId(long threadId){
        _threadId = threadId;
    }

    public void setNativeThreadId(long natId) { _nativeThreadId = natId; }

    public void setmLocked(long mLocked) { this.mLocked = mLocked; }

    public void setmSound(String mSound) { this.mSound = mSound; }

    public long getHide() { return mhide; }

    public void setHide(long hide) { mhide = hide; }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getBlock() {
        return mBlock;
    }

    public void setBlock(long block) {
        mBlock = block;
    }
}
