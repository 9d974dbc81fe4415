/*
 * Turns a message id into an alert row label: it looks up the category in CMASDataStorage, uses it
 * to index CATEGORY_NAMES, and appends the date.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;

/**
 * Emergency (CMAS) alerts.
 */
public class CMASManager {
    /**
     * Indexed by category number, so category 0 picks cmas_presidential and 4 picks cmas_test. Any
     * other value, including -1 for no alert, falls outside the array and yields null.
     */
    private static final int[] CATEGORY_NAMES = {R.string.cmas_presidential, R.string.cmas_extreme, R.string.cmas_severe,
            R.string.cmas_amber, R.string.cmas_test};

    /** The row text of an alert ("category, date"), or null when the message is no alert. */
    public static String getConvDisplayStr(long messageId, String date) {
        int category = CMASDataStorage.getInstance().getCategory(TeleMessageAppBase.getTeleMessageAppContext(), messageId);
        if (category < 0 || category >= CATEGORY_NAMES.length) {
            return null;
        }
        return TeleMessageAppBase.getTeleMessageAppContext().getString(CATEGORY_NAMES[category]) + ", " + date;
    }
}
