/*
 * Keeps the chat text sizes as static state derived from the display font size preference.
 * setState must run before the getters reflect a changed preference, and every other size is a
 * fixed offset below the message body size.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The text sizes (dp) of the chat rows, from the display font size preference (1 smallest to 5
 * largest, 3 by default).
 */
public class FontSizeManager {
    /**
     * 16 is what level 2 gives (12 + 2 * 2), not the default level 3; it holds only until setState
     * first runs.
     */
    private static int sMessageBodySize = 16;

    /** Reads the preference; the sizes follow it until the next call. */
    public static void setState(Context context) {
        int level;
        try {
            level = Integer.parseInt(PrefManager.getStringPref(context, R.string.pref_key_display_font_sizes, "3"));
        } catch (NumberFormatException e) {
            level = 3;
        }
        // Clamps stored values outside 1 to 5, so 9 becomes 5 and 0 becomes 1.
        level = Math.max(1, Math.min(5, level));
        // Level 1 gives 14, default 3 gives 18 and 5 gives 22; at 18, labels and unread counts are
        // 16 and date separators 15.
        sMessageBodySize = 12 + 2 * level;
    }

    public static int getMessageBodySize() {
        return sMessageBodySize;
    }

    public static int getLableSize() {
        return sMessageBodySize - 2;
    }

    public static int getUnreadSize() {
        return sMessageBodySize - 2;
    }

    public static int getDateSepSize() {
        return sMessageBodySize - 3;
    }
}
