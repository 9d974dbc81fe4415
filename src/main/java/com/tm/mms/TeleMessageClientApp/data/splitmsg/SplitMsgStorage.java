package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import java.util.HashMap;

/**
 * The parts of long messages that arrived split, kept in memory until the whole message is in.
 */
public class SplitMsgStorage {
    private static final SplitMsgStorage _instance = new SplitMsgStorage();
    private final HashMap<Long, String> mParts = new HashMap<>();

    public static SplitMsgStorage getInstance() {
        return _instance;
    }

    public synchronized void clear() {
        mParts.clear();
    }
}
