/*
 * Tests `TMAppContentProvider` through the ContentResolver. It covers insert, query, update,
 * delete and `bulkInsert` on its tables, and its refusal of unknown URIs, unknown columns and
 * inserts on a query-only path. It also covers a join of distribution lists with their members,
 * and the merged-contacts paths, whose `selectionArgs` carry filter values with no selection. The
 * `contact` and `merged` helpers build the rows that the tests insert.
 */
package com.tm.mms.TeleMessageClientApp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import org.junit.Before;
import org.junit.Test;

public class AppContentProviderTest extends AppTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = app.getContentResolver();
    }

    /**
     * Builds one contact row with `contact_type` 1. `contact_has_application` is stored exactly as
     * passed, 1 or 0.
     */
    private static ContentValues contact(String name, String mobile, int hasApp) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("mobile", mobile);
        values.put("contact_type", 1);
        values.put("contact_has_application", hasApp);
        return values;
    }

    /**
     * Builds one merged-contact row. Rows that share a `group_id` belong to one person, each with
     * its own number. `has_ip` is the flag that the ONLY_IP filter below reads.
     */
    private static ContentValues merged(long group, String name, String number, int hasIp) {
        ContentValues values = new ContentValues();
        values.put("group_id", group);
        values.put("display_name", name);
        values.put("number", number);
        values.put("has_ip", hasIp);
        return values;
    }

    @Test
    public void rowInIsTheSameRowOutUpdatedAndDeleted() {
        Uri inserted = resolver.insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, contact("Ann Lee", "+15550001", 1));
        assertNotNull(inserted);
        try (Cursor c = resolver.query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                new String[]{"_id", "display_name", "mobile"}, "mobile = ?", new String[]{"+15550001"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ann Lee", c.getString(1));
            // The Uri returned by insert ends with the new row's `_id`, which the query reads
            // back.
            assertEquals(inserted.getLastPathSegment(), c.getString(0));
        }
        ContentValues rename = new ContentValues();
        rename.put("display_name", "Ann B. Lee");
        // Update and delete take a selection with ? arguments, and each answers the number of rows
        // it touched. Because the delete matches the new name, it also shows that the rename took
        // effect.
        assertEquals(1, resolver.update(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, rename, "mobile = ?", new String[]{"+15550001"}));
        assertEquals(1, resolver.delete(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "display_name = ?", new String[]{"Ann B. Lee"}));
    }

    @Test
    public void bulkInsertGoesInRowByRow() {
        // Builds three rows: `thread_id` 10, 11 and 12 with `thread_mute` 0, 1 and 0 from i % 2,
        // so exactly one row is muted.
        ContentValues[] rows = new ContentValues[3];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("thread_id", 10 + i);
            rows[i].put("thread_mute", i % 2);
        }
        // `bulkInsert` answers the number of rows inserted, one per ContentValues.
        assertEquals(3, resolver.bulkInsert(TMAppContentProvider.THREAD_INFO_CONTENT_URI, rows));
        try (Cursor c = resolver.query(TMAppContentProvider.THREAD_INFO_CONTENT_URI, null, "thread_mute = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void badUriAndUnknownColumnsAreRefused() {
        Uri unknown = Uri.parse("content://com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider.app/no_such_table");
        try {
            // A URI the provider does not match throws IllegalArgumentException, with a message
            // starting "Unknown URI".
            resolver.query(unknown, null, null, null, null);
            fail("unknown uri answered");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }
        try {
            // Projection columns are checked against the known columns, and an unknown one throws
            // before any rows come back.
            resolver.query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, new String[]{"no_such_column"}, null, null, null);
            fail("unknown column answered");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown columns in projection", expected.getMessage());
        }
        // the one-row-per-person path is read-only
        try {
            // `MERGE_CONTACTS_UNIK_URI` answers only queries, so an insert through it is refused
            // as an unknown URI, while `MERGE_CONTACTS_CONTENT_URI` takes inserts.
            resolver.insert(TMAppContentProvider.MERGE_CONTACTS_UNIK_URI, merged(1, "x", "1", 0));
            fail("insert into a query-only uri");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }
    }

    @Test
    public void distributionListsJoinTheirMembers() {
        ContentValues list = new ContentValues();
        // An explicit `_id` lets the member rows refer to the list as `distribution_id` 7.
        list.put("_id", 7);
        list.put("distribution_name", "Sales");
        resolver.insert(TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, list);
        for (long member : new long[]{101, 102}) {
            ContentValues row = new ContentValues();
            row.put("distribution_id", 7);
            row.put("server_contact_id", member);
            resolver.insert(TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI, row);
        }
        // Sorted by `server_contact_id`, so the last row is member 102. The join repeats the
        // list's name on each member row.
        try (Cursor c = resolver.query(TMAppContentProvider.TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI,
                new String[]{"distribution_name", "server_contact_id"}, null, null, "server_contact_id")) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("Sales", c.getString(0));
            assertEquals(102, c.getLong(1));
        }
    }

    @Test
    public void mergedContactsComeOnePerPersonAndFollowTheSearch() {
        // Inserts two numbers for group 1 and one for group 2: three rows for two people.
        resolver.insert(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, merged(1, "Bob Roe", "+15550002", 1));
        resolver.insert(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, merged(1, "Bob Roe", "+15550003", 1));
        resolver.insert(TMAppContentProvider.MERGE_CONTACTS_CONTENT_URI, merged(2, "Cy Doe", "+15550004", 0));

        // The wanted contact type travels in `selectionArgs[0]`, with no selection. Type 0 lists
        // both people, one row each.
        try (Cursor c = resolver.query(TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI, null, null, new String[]{"0"}, null)) {
            assertEquals(2, c.getCount());
        }
        // wanted type ONLY_IP leaves the person who does not use the app out
        try (Cursor c = resolver.query(TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI, null, null,
                new String[]{String.valueOf(SearchContactsUtils.ONLY_IP)}, null)) {
            // Only group 1, with `has_ip` 1, remains.
            assertEquals(1, c.getCount());
        }
        // the details path lists every number, filtered by the name asked for
        try (Cursor c = resolver.query(TMAppContentProvider.TM_MERGE_DETAILS_CONTACTS_CONTENT_URI, null, null,
                new String[]{"0", "Bob", null}, null)) {
            // The details arguments are type 0, the name "Bob" and a null third value. Both of
            // group 1's numbers match, one row per number.
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(TMAppContentProvider.TM_EMPTY_CONTACTS_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
            // The empty path answers no rows but still has the `display_name` column.
            assertTrue(c.getColumnIndex("display_name") >= 0);
        }
    }
}
