/*
 * Checks the app's database helpers in a Robolectric app context. Opening the message store and
 * the app store with a password must give one database object per helper, which later calls reuse.
 * Each helper must create its own file under the app's database path. moveFileInformationIntoDB
 * must turn line-based JSON files in the files directory into rows that the content provider can
 * read. A file it moved is deleted, and a file it cannot parse stays where it is.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

public class DatabaseHelpersTest extends AppTest {
    @Test
    public void passwordOpensEachStoreOnceAndKeepsIt() {
        // Calling getSQLinfo again with the same password must return the identical object.
        // getWritableDatabase on the app helper must return the one that getSQLinfo opened, so
        // each helper keeps a single open database instead of opening a new one on every call.
        SQLiteDatabase messages = TMMsgDatabaseHelper.getInstance(app).getSQLinfo("secret");
        SQLiteDatabase appDb = TMDatabaseHelper.getInstance(app).getSQLinfo("secret");
        assertSame(messages, TMMsgDatabaseHelper.getInstance(app).getSQLinfo("secret"));
        assertSame(appDb, TMDatabaseHelper.getInstance(app).getWritableDatabase());
        assertTrue(app.getDatabasePath("tm_mmssms.db").exists());
        assertTrue(app.getDatabasePath("tm_app.db").exists());
        // The non-secure helper is only obtained and given no password, yet getInstance by itself
        // is expected to create its database file.
        TMNonSecureDatabaseHelper.getInstance(app);
        assertTrue(app.getDatabasePath("tm_non_secure.db").exists());
    }

    @Test
    public void storageFilesMoveIntoTheirTablesOnce() throws Exception {
        // fresh install: no files, nothing happens
        TMDatabaseHelper.getInstance(app).moveFileInformationIntoDB(app);

        File threads = new File(app.getFilesDir(), TMFileManager.THREADS_FILE_NAME);
        try (FileWriter out = new FileWriter(threads)) {
            // The two rows are separated by a blank line, which must be skipped rather than read
            // as a row or an error. The JSON null for thread_sound in the second row must end up
            // as SQL NULL.
            out.write("{\"thread_id\":3,\"thread_mute\":1,\"thread_number\":\"+15550003\"}\n\n");
            out.write("{\"thread_id\":4,\"block_number\":1,\"thread_sound\":null}\n");
        }
        File broken = new File(app.getFilesDir(), TMFileManager.CALLBACK_FILE_NAME);
        try (FileWriter out = new FileWriter(broken)) {
            out.write("not a row\n");
        }
        TMDatabaseHelper.getInstance(app).moveFileInformationIntoDB(app);

        assertFalse(threads.exists());
        // The rows are sorted by thread_id, so thread 3 comes first and column 1 holds its
        // thread_mute of 1. Thread 4 follows, with block_number 1 in column 2 and a null sound in
        // column 3.
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                new String[]{"thread_id", "thread_mute", "block_number", "thread_sound"}, null, null, "thread_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(1));
            c.moveToNext();
            assertEquals(1, c.getInt(2));
            assertTrue(c.isNull(3));
        }
        // a file that can't be read stays for the next start, and nothing of it is stored
        assertTrue(broken.exists());
        // A null projection and selection read the whole callback table, which must have no rows.
        try (Cursor c = app.getContentResolver().query(TMAppContentProvider.CALLBACK_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
