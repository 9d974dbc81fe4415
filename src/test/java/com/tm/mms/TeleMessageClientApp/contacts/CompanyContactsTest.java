/*
 * Tests the company directory sync end to end against a `StandInServer`. `signIn` points the app
 * at the server and stores alice's credentials. `executeGetSiblingRequestIfNeeded` runs the sync,
 * first with true and later with false. The test waits on the completion broadcast and then on the
 * unique merge work before it reads the contacts provider. Between the two syncs the server's
 * directory is changed, and the second sync has to reproduce those changes locally.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

public class CompanyContactsTest extends AppTest {
    private StandInServer server;

    @Before
    public void signIn() {
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
        PrefManager.setStringPref(app, R.string.pref_user_name, "alice");
        PrefManager.setStringPref(app, R.string.pref_password, "alice-pw");
        // Group lists are forced into the sync for this test. `stop` restores the flavor default
        // because the field is static and outlives the test.
        SiblingRequestManager.includeGroups = true;
    }

    @After
    public void stop() {
        server.stop();
        SiblingRequestManager.includeGroups = FlavorConfig.instance().getSiblingDefault();
    }

    private int count(Uri uri, String where) {
        try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), uri, null, where, null, null)) {
            // A null cursor yields -1, so a failed query shows up as a count mismatch rather than
            // a NullPointerException.
            return c == null ? -1 : c.getCount();
        }
    }

    private boolean syncCompleted() {
        // Scans every broadcast sent since the test began or since the last
        // `clearBroadcastIntents`. An earlier sync's completion would count too, which is why the
        // intents are cleared before the second sync.
        for (android.content.Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (SiblingRequestManager.SYNC_SIBLING_COMPLETE.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private int contacts(String where) {
        // `contact_type = 1` is put ahead of the caller's condition, so only contacts of that type
        // are counted.
        return count(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "contact_type = 1 AND " + where);
    }

    private boolean mergeFinished() throws Exception {
        java.util.List<androidx.work.WorkInfo> merges = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SiblingRequestManager.MERGE_WORK).get();
        // False while no merge has been enqueued, so the wait cannot end before the merge has
        // started. True only once every run of the unique work is finished, whether it succeeded,
        // failed or was cancelled.
        return !merges.isEmpty() && merges.stream().allMatch(merge -> merge.getState().isFinished());
    }

    @Test
    public void theDirectoryArrivesWholeThenItsChangesOnly() throws Exception {
        SiblingRequestManager.getInstance(app).executeGetSiblingRequestIfNeeded(true);
        // each contact comes as its number and its e-mail
        assertTrue(TestSupport.idleUntil(this::syncCompleted));
        // Four contacts with a mobile number exist after the first sync.
        assertEquals(4, contacts("mobile != ''"));
        // and merges them with the device's contacts
        assertTrue(TestSupport.idleUntil(this::mergeFinished));
        try (Cursor merged = MergeContactManager.getInstance().mergeQuery(app, null, null, true, true, null, null, false)) {
            assertEquals(4, merged.getCount());
        }
        // One distribution list arrives with the directory. `removeList` later takes it away on
        // the server, and the second sync leaves none.
        assertEquals(1, count(TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, null));

        // The server's directory is changed between the syncs: one contact added, one renamed, one
        // removed, one added and removed again, and one list removed.
        server.addToDirectory("Eve", "Evans", "+15550105");
        server.renameInDirectory("+15550104", "Dale-Smith");
        server.removeFromDirectory("+15550103");
        // one added and removed again in the same page
        server.addToDirectory("Fay", "Ford", "+15550106");
        server.removeFromDirectory("+15550106");
        server.removeList("Sales");
        // Clears the first sync's completion broadcast, so `syncCompleted` waits for the second
        // sync.
        shadowOf(app).clearBroadcastIntents();
        SiblingRequestManager.getInstance(app).executeGetSiblingRequestIfNeeded(false);
        assertTrue(TestSupport.idleUntil(this::syncCompleted));
        // After the second sync, +15550105 is present, +15550103 and +15550106 are absent, and
        // +15550104 is kept with its new last name.
        assertEquals(1, contacts("mobile = '+15550105'"));
        assertEquals(0, contacts("mobile = '+15550103' OR mobile = '+15550106'"));
        assertEquals(1, contacts("mobile = '+15550104' AND last_name = 'Dale-Smith'"));
        assertEquals(0, count(TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, null));
        // the merge it starts ends before the next test
        assertTrue(TestSupport.idleUntil(this::mergeFinished));
    }
}
