package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.tm.mms.TeleMessageClientApp.contacts.SyncContactsServer;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.ContactUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

import standin.DeviceContactsProvider;
import standin.StandInServer;

public class AppStartTest extends AppTest {
    /**
     * Set only by signIn; null in tests that never sign in.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        // Stopping the server after each test means the next signIn starts a fresh one.
        if (server != null) {
            server.stop();
        }
    }

    private void signIn(String user, String password) {
        server = StandInServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.base_url), server.baseUrl())
                .putBoolean(app.getString(R.string.signin_is_activated_key), true)
                .putString(app.getString(R.string.pref_user_name), user)
                .putString(app.getString(R.string.pref_password), password)
                .putString(app.getString(R.string.phone_number_from_user), "+15559999")
                .commit();
    }

    @Test
    public void freshStartThenSecondStart() throws Exception {
        // The two notification channels must exist after start-up, before any user action.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("com.tm.mms.TeleMessageClientApp.semsecure.notification_id"));
        assertNotNull(notifications.getNotificationChannel("com.tm.mms.TeleMessageClientApp.semsecure.notification_id_forground"));
        // First-start defaults written by start-up: shown-once set, popup off, storage move to the
        // database marked done, SMS reassembly off, contact picture setting "1", and message
        // limits marked as checked.
        assertTrue(PrefManager.getBooleanPref(app, R.string.show_once, false));
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_enable_popup_key, true));
        assertEquals("true", PrefManager.getStringPref(app, R.string.pref_key_is_storage_transition_to_db_completed, "false"));
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_key_reassembly_sms, true));
        assertEquals("1", PrefManager.getStringPref(app, R.string.pref_key_message_display_contact_picture_setting, ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checked_message_limits", false));
        // the screens' defaults
        assertEquals("3", PrefManager.getStringPref(app, R.string.pref_key_display_font_sizes, ""));
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_key_notification_preview, false));
        // one expiry refresh queued, and the contacts sync
        assertEquals(1904, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        // Exactly one entry under the unique work name, so start-up enqueues the contacts sync
        // once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(ContactUtils.SYNC_CONTACTS_WORK).get().size());

        // the user's own choice, and a storage file of an older version found after the move
        PrefManager.setBooleanPref(app, R.string.pref_enable_popup_key, true);
        // Created after the first start marked the move to the database complete. The second start
        // must leave it in place, not migrate or delete it.
        File late = new File(app.getFilesDir(), TMFileManager.THREADS_FILE_NAME);
        assertTrue(late.createNewFile());
        TestSupport.restart(app);

        // Uses false as the default, so the assertion also fails if the restart removed the user's
        // choice instead of keeping it.
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_enable_popup_key, false));
        assertTrue(late.exists());
    }

    @Test
    public void signedInStartFetchesUserDetailsAndCompanyDirectory() throws Exception {
        signIn("alice", "alice-pw");
        // a message that could not be sent before, and the device's contacts
        ContentValues queued = new ContentValues();
        queued.put("address", "+15550102");
        queued.put("body", "sent at last");
        // Inserted straight into the app's provider under sms/queued, so the restart finds a
        // message still waiting to be sent.
        Uri message = app.getContentResolver().insert(Uri.parse("content://" + TMContentProvider.AUTHORITY + "/sms/queued"), queued);
        // The permission and the fake contacts provider are set up before the restart, so the
        // device contacts sync can read Zed Zane.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        DeviceContactsProvider.addContact("Zed Zane", "+15550199");
        TestSupport.restart(app);

        // The e-mail arrives asynchronously with the user details. Once it is there, the other
        // fields are checked directly.
        assertTrue(TestSupport.idleUntil(() -> "alice@company.example".equals(PrefManager.getStringPref(app, R.string.email))));
        assertEquals("+15550101", PrefManager.getStringPref(app, R.string.my_phone_number));
        assertEquals("Alice", PrefManager.getStringPref(app, R.string.first_name));
        assertEquals("Adams", PrefManager.getStringPref(app, R.string.last_name));

        // the directory sync: a number row and an e-mail row for each of the 4 contacts, one of them
        // not using the app, and the distribution list with its 2 members
        assertTrue(TestSupport.idleUntil(() -> PrefManager.getStringPref(app, R.string.get_sync_op_marker).isEmpty()
                && PrefManager.getIntPref(app, R.string.server_contact_num, 0) == 8));
        // The sync counts 8 rows: 4 contacts, each with a number row and an e-mail row. Filtering
        // on a non-empty mobile keeps only number rows, so the one contact without the app appears
        // once, not twice.
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                new String[]{"display_name"}, "contact_type = 1 AND contact_has_application = 0 AND mobile != ''", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Dan Davis", c.getString(0));
        }
        // The join gives one row per list member, so 2 rows for the list's 2 members.
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI,
                new String[]{"distribution_name"}, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        // The queued message must reach the server exactly once, with its original text.
        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 1));
        assertEquals("sent at last", server.sentMessages().get(0).getString("text"));
        assertTrue(TestSupport.idleUntil(() -> {
            // The Uri from the insert already names the app's provider, so SqliteWrapper's routing
            // leaves it unchanged. The row's type must become 2 once the message is sent.
            try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), message, new String[]{"type"}, null, null, null)) {
                return c.moveToFirst() && c.getInt(0) == 2;
            }
        }));
        assertTrue(TestSupport.idleUntil(() -> {
            // The device contact must reach the phone-id table under its display name, which shows
            // the device contacts sync ran.
            try (Cursor c = app.getContentResolver().query(TMAppContentProvider.TM_PHONE_ID_CONTENT_URI,
                    new String[]{"display_name"}, "number = ?", new String[]{"+15550199"}, null)) {
                return c.moveToFirst() && "Zed Zane".equals(c.getString(0));
            }
        }));
        // Cleared so the fake provider's contacts do not carry into later tests.
        DeviceContactsProvider.clear();
        // the device contacts are synced twice a day for the app's account
        Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));
        // Start-up must register a periodic sync for the app's account and authority whose period
        // equals SYNC_INTERVAL.
        assertEquals(TeleMessageAppBase.SYNC_INTERVAL,
                ShadowContentResolver.getStatus(account, TeleMessageAppBase.AUTHORITY).syncs.get(0).period);
    }

    @Test
    public void refusedUserDetailsKeepTheNumberTheUserGave() throws Exception {
        signIn("alice", "wrong");
        TestSupport.restart(app);

        // my_phone_number then falls back to the number the user gave at sign-in instead of one
        // from the server.
        assertTrue(TestSupport.idleUntil(() -> "+15559999".equals(PrefManager.getStringPref(app, R.string.my_phone_number))));
    }

    @Test
    public void contactsSyncWorkerStartsTheSyncService() throws Exception {
        // The unique work enqueued at start-up; the test relies on it being the only entry.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ContactUtils.SYNC_CONTACTS_WORK).get();
        // Waits for the worker to succeed, then checks that running it started SyncContactsServer
        // as a service.
        assertTrue(TestSupport.idleUntil(() -> WorkManager.getInstance(app).getWorkInfoById(work.get(0).getId()).get().getState()
                == WorkInfo.State.SUCCEEDED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncContactsServer.class.getName(), started.getComponent().getClassName());
    }
}
