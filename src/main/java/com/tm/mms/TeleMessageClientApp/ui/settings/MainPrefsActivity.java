package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tm.mms.TeleMessageClientApp.R;

/**
 * The settings. Screen 1 (the extra PREF_NAME) is the main one, preferences_main_ip; each of its
 * entries opens this screen again with the number of another (the SETTINGS action). What the user
 * changes is stored in the default preferences, under the keys the code reads.
 */
@SuppressWarnings("deprecation")
public class MainPrefsActivity extends PreferenceActivity {
    public static final String PREF_NAME = "pref_name";

    /**
     * The order is the numbering: screen n is SCREENS[n - 1]. For example, PREF_NAME 3 opens
     * notification_pref_screen.
     */
    private static final int[] SCREENS = {R.xml.preferences_main_ip, R.xml.messages_prefs_screen,
            R.xml.notification_pref_screen, R.xml.popup_pref_screen_ip, R.xml.customstyle_pref_screen,
            R.xml.advanced_pref_screen};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, the default 1 opens the main screen. The extra must be between 1 and
        // SCREENS.length.
        addPreferencesFromResource(SCREENS[getIntent().getIntExtra(PREF_NAME, 1) - 1]);
    }
}
