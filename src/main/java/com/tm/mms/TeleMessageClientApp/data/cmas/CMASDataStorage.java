package com.tm.mms.TeleMessageClientApp.data.cmas;

import java.util.HashMap;

/**
 * Emergency (CMAS) alert categories of messages, kept in memory.
 */
public class CMASDataStorage {
    private static final CMASDataStorage _instance = new CMASDataStorage();
    private final HashMap<Long, Integer> mCategories = new HashMap<>();

    public static CMASDataStorage getInstance() {
        return _instance;
    }

    public synchronized void clear() {
        mCategories.clear();
    }
}
