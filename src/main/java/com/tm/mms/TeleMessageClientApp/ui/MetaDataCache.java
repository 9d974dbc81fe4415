package com.tm.mms.TeleMessageClientApp.ui;

import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.MetaData;

import java.util.HashMap;

/**
 * Link previews already read, by link without its http:// or https://.
 */
public class MetaDataCache {
    private static final MetaDataCache _instance = new MetaDataCache();
    private final HashMap<String, MetaData> mCache = new HashMap<>();

    public static MetaDataCache getInstance() {
        return _instance;
    }

    public synchronized MetaData get(String key) {
        return mCache.get(key);
    }

    public synchronized void put(MetaData metaData) {
        // A later preview for the same stripped link replaces the earlier one.
        mCache.put(metaData.getUrl().replace("http://", "").replace("https://", ""), metaData);
    }
}
