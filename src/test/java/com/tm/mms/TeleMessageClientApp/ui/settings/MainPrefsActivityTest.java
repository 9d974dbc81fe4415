/*
 * Checks navigation and storage in the settings screens. A MainPrefsActivity opened with PREF_NAME
 * 1 is clicked by preference title. It must start another MainPrefsActivity with PREF_NAME 2.
 * Clicking a preference on that second screen must flip the boolean stored under the key resource.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

@SuppressWarnings("deprecation")
public class MainPrefsActivityTest extends AppTest {

    private static MainPrefsActivity open(Intent intent) {
        return Robolectric.buildActivity(MainPrefsActivity.class, intent).setup().get();
    }

    /**
     * Searches only the root screen's direct preferences by title, clicks the first match with its
     * index as the list position, and fails when no title matches.
     */
    private static void click(MainPrefsActivity screen, String title) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (title.equals(root.getPreference(i).getTitle().toString())) {
                root.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    @Test
    public void theMainScreenLeadsToAScreenWhoseChangesAreStoredUnderTheCodesKeys() {
        MainPrefsActivity main = open(new Intent(app, MainPrefsActivity.class).putExtra(MainPrefsActivity.PREF_NAME, 1));
        click(main, app.getString(R.string.pref_screen_messages));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainPrefsActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals(2, next.getIntExtra(MainPrefsActivity.PREF_NAME, 0));

        MainPrefsActivity messages = open(next);
        // Read with default true. The later read uses this value as its default, so an unset key
        // still compares against what the screen showed.
        boolean before = PrefManager.getBooleanPref(app, R.string.pref_key_reassembly_sms, true);
        click(messages, app.getString(R.string.pref_title_reassembly_sms));
        assertEquals(!before, PrefManager.getBooleanPref(app, R.string.pref_key_reassembly_sms, before));
    }
}
