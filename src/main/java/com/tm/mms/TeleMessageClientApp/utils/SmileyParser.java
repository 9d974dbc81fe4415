/*
 * Replaces text smileys in a message with emoji characters. The lazily created singleton must be
 * made by init before getInstance returns anything but null.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Shows the text smileys of a message as emoji.
 */
public class SmileyParser {
    /**
     * Each pair is a smiley and the emoji it becomes. The pairs are applied in this order, one
     * smiley at a time.
     */
    private static final String[][] SMILEYS = {
            {":-)", "\uD83D\uDE42"}, {":)", "\uD83D\uDE42"}, {":-(", "\uD83D\uDE41"}, {":(", "\uD83D\uDE41"},
            {";-)", "\uD83D\uDE09"}, {";)", "\uD83D\uDE09"}, {":-D", "\uD83D\uDE00"}, {":D", "\uD83D\uDE00"},
            {":-P", "\uD83D\uDE1B"}, {":P", "\uD83D\uDE1B"}, {"<3", "\u2764\uFE0F"}};
    private static SmileyParser _instance;

    public static synchronized void init(Context context) {
        if (_instance == null) {
            _instance = new SmileyParser();
        }
    }

    public static SmileyParser getInstance() {
        return _instance;
    }

    public CharSequence addSmileySpans(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (String[] smiley : SMILEYS) {
            int at;
            // The search starts again from the beginning after each replacement. It ends because
            // no emoji contains a smiley's characters, so ":):)" takes two passes and gives two
            // emoji.
            while ((at = builder.toString().indexOf(smiley[0])) >= 0) {
                builder.replace(at, at + smiley[0].length(), smiley[1]);
            }
        }
        return builder;
    }
}
