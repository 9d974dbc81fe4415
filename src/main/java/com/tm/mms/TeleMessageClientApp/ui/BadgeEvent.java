package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Posted on EventBus when the number of conversations with unread messages changed.
 */
public class BadgeEvent {
    private final int mUnreadThreads;

    public BadgeEvent(int unreadThreads) {
        mUnreadThreads = unreadThreads;
    }

    public int getUnreadThreads() {
        return mUnreadThreads;
    }
}
