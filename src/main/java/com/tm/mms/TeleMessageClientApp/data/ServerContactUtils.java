/*
 * Writes server and local contact rows and global-group (distribution) rows into a SQLCipher
 * database, and maps server operation codes to the CONTACT_OPERATIONS enum. Contacts are first
 * turned into ContentValues rows by convertLocalToValue or convertToContentValue, can be pruned
 * with removeContactIfExist, and are then written in one transaction by the matching bulk insert.
 * Deletions go by local_raw_id in chunks. A server contact with both a mobile and an email becomes
 * two rows, id N and -N, and the id-based delete and prune helpers match both signs. Every
 * database write and table clear here except deleteList holds the shared MUTEX, so they do not
 * interleave with one another.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class ServerContactUtils {

    /**
     * Each constant's op text equals its name, and opId equals its declaration position, so SC_MOD
     * is 0 and DL_EMP is 9.
     */
    public enum CONTACT_OPERATIONS
    {
        SC_MOD("SC_MOD", 0), SC_DEL("SC_DEL", 1), SC_ADD("SC_ADD", 2), SC_SYN("SC_SYN", 3),
        SC_EMP("SC_EMP", 4), DL_SYN("DL_SYN", 5), DL_MOD("DL_MOD", 6), DL_DEL("DL_DEL", 7),
        DL_ADD("DL_ADD", 8), DL_EMP("DL_EMP", 9);

        private final String op;
        private final int opId;

        private CONTACT_OPERATIONS(final String op, final int opId)
        {
            this.op = op;
            this.opId = opId;
        }

        public String getOp()
        {
            return op;
        }

        public int getOpId()
        {
            return opId;
        }
    }

    /**
     * True only for the five SC_ constants; any DL_ value or null gives false.
     */
    public static boolean isSCoperation(CONTACT_OPERATIONS operation)
    {
        if (operation == CONTACT_OPERATIONS.SC_ADD || operation == CONTACT_OPERATIONS.SC_DEL
                || operation == CONTACT_OPERATIONS.SC_EMP || operation == CONTACT_OPERATIONS.SC_MOD
                || operation == CONTACT_OPERATIONS.SC_SYN)
        {
            return true;
        }

        return false;
    }

    /**
     * Matches case-insensitively against each op text, so "sc_add" gives SC_ADD. Null or empty
     * input gives null, not a default.
     */
    public static CONTACT_OPERATIONS convertToCONTACTOPERATIONS(String operation)
    {
        if (TextUtils.isEmpty(operation))
        {
            return null;
        }
        if (operation.equalsIgnoreCase(CONTACT_OPERATIONS.SC_MOD.getOp()))
        {
            return CONTACT_OPERATIONS.SC_MOD;
        }
        else if (operation.equalsIgnoreCase(CONTACT_OPERATIONS.SC_DEL.getOp()))
        {
            return CONTACT_OPERATIONS.SC_DEL;
        }
        else if (operation.equalsIgnoreCase(CONTACT_OPERATIONS.SC_EMP.getOp()))
        {
            return CONTACT_OPERATIONS.SC_EMP;
        }
        else if (operation.equalsIgnoreCase(CONTACT_OPERATIONS.SC_ADD.getOp()))
        {
            return CONTACT_OPERATIONS.SC_ADD;
        }
        else if (operation.equalsIgnoreCase(CONTACT_OPERATIONS.SC_SYN.getOp()))
        {
            return CONTACT_OPERATIONS.SC_SYN;
        }
        else if (operation.equalsIgnoreCase(CONTACT_OPERATIONS.DL_DEL.getOp()))
        {
            return CONTACT_OPERATIONS.DL_DEL;
        }
        // Any other non-empty string that names no SC_ operation lands here, including "DL_MOD"
        // and unknown text.
        return CONTACT_OPERATIONS.DL_SYN;
    }

    /**
     * Shared lock for the methods here that write through the database helper or clear tables, so
     * a bulk insert, chunk delete or clear never runs while another of them is in progress.
     */
    private static final Object MUTEX = new Object();

    // Each id is listed both as-is and negated, since e-mail rows may be stored with the negated id.
    public static String ListToString(List<String> stringList)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        // For ["5","7"] this builds "(5, -5, 7, -7)"; an empty list gives "()".
        for(int i=0; i< stringList.size(); i++)
        {
            builder.append(stringList.get(i) + ", ");
            builder.append("-"+stringList.get(i));
            if(i<stringList.size()-1)
            {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Builds one row for a device contact. display_name joins first and last name with a space, so
     * a null part appears as the text null. No contact_has_application key is set, so these rows
     * fit bulkInsertForLocalContacts and not bulkInsertToServerContacts.
     */
    public static void convertLocalToValue(TMContactObject contact, ArrayList<ContentValues> list )
    {
        ContentValues value;
        value = new ContentValues(8);

        value.put("first_name",contact.get_firstName());
        value.put("last_name", contact.get_lastName());
        value.put("email", contact.get_email());
        value.put("mobile", contact.get_mobile());
        value.put("display_name", contact.get_firstName()+" "+contact.get_lastName());
        value.put("contact_type", Integer.valueOf(TableTMContacts.TM_CONTACT_TYPE_LOCAL_DB));
        value.put("local_raw_id", Long.valueOf(contact.getLocalContactDataId()));
        value.put("local_data_id", Long.valueOf(contact.getLocalContactRawId()));
        list.add(value);
    }

    /**
     * Adds up to two rows for one server contact: a mobile row and an email row, each only when
     * that field has non-blank text. A contact with neither adds nothing.
     */
    public static void convertToContentValue(TMContactObject contact, ArrayList<ContentValues> list )
    {
        boolean isAdded = false;

        ContentValues value;
        // The first isEmpty keeps trim from being called on null; the second skips values made
        // only of spaces.
        if( TextUtils.isEmpty(contact.get_mobile()) != true && TextUtils.isEmpty(contact.get_mobile().trim()) != true ) {
            value = new ContentValues(8);
            value.put("first_name",contact.get_firstName());
            value.put("last_name", contact.get_lastName());
            value.put("mobile", contact.get_mobile());
            value.put("display_name", contact.get_firstName()+" "+contact.get_lastName());
            value.put("contact_type", Integer.valueOf(TableTMContacts.TM_CONTACT_TYPE_SERVER));
            value.put("email", "");
            // The mobile row keeps the server id unchanged and is the only row that records IP
            // capability.
            value.put("local_raw_id", Long.valueOf(contact.getserverContactId()));
            isAdded = true;
            value.put("contact_has_application", Integer.valueOf(contact.hasIpCapability() ? 1 : 0));
            list.add(value);
        }
        if( TextUtils.isEmpty(contact.get_email()) !=true && TextUtils.isEmpty(contact.get_email().trim()) != true ) {
            value = new ContentValues(8);
            value.put("first_name", contact.get_firstName());
            value.put("last_name", contact.get_lastName());
            value.put("display_name", contact.get_firstName()+" "+contact.get_lastName());
            value.put("contact_type", Integer.valueOf(TableTMContacts.TM_CONTACT_TYPE_SERVER));
            value.put("mobile", "");
            value.put("email", contact.get_email().trim());
            // When a mobile row was already added, the email row takes the negated id so the two
            // stay distinct. Server id 42 with both fields gives rows 42 and -42, while email
            // alone gives 42.
            value.put("local_raw_id", Long.valueOf(isAdded?contact.getserverContactId()*-1L:contact.getserverContactId()));
            value.put("contact_has_application", Integer.valueOf(0));
            list.add(value);
        }
    }

    /**
     * Expects rows from convertLocalToValue. Any exception, such as a missing key, rolls back the
     * whole batch, is only printed, and the count returned is 0.
     */
    public static int bulkInsertForLocalContacts(Context context, ArrayList<ContentValues> contacts)
    {
        int total = 0;
        synchronized (MUTEX) {
            Log.d("ServerContactUtils", "start bulkInsertToServerContacts");

            final SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            try {
                db.beginTransaction();

                final String query =
                        "INSERT INTO tm_contacts (first_name, last_name, display_name, mobile, email, contact_type, local_raw_id, local_data_id)    VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

                // One compiled statement is rebound and executed for each row, so the SQL is
                // parsed only once per batch.
                final SQLiteStatement statement = db.compileStatement(query);
                ContentValues value;
                for (int i = 0; i < contacts.size(); i++) {
                    value = contacts.get(i);

                    bindStringOrNull(statement, 1, value.getAsString("first_name"));
                    bindStringOrNull(statement, 2, value.getAsString("last_name"));
                    bindStringOrNull(statement, 3, value.getAsString("display_name"));
                    bindStringOrNull(statement, 4, value.getAsString("mobile"));
                    bindStringOrNull(statement, 5, value.getAsString("email"));
                    // contact_type, local_raw_id and local_data_id are unboxed, so a row lacking
                    // any of them throws and the whole batch is rolled back.
                    statement.bindLong(6,value.getAsInteger("contact_type"));
                    statement.bindLong(7,value.getAsLong("local_raw_id"));
                    statement.bindLong(8,value.getAsLong("local_data_id"));
                    statement.execute();
                    total++;
                }
                statement.close();
                // endTransaction commits only after this call; without it, every row inserted
                // above is discarded.
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
                // the batch is rolled back: nothing was inserted
                total = 0;
            } finally {
                db.endTransaction();
            }
        }
        Log.d("ServerContactUtils", "end bulkInsertToServerContacts");
        return total;
    }

    /**
     * Deletes in chunks of 499 ids. Because ListToString adds each id's negation, a chunk yields
     * 998 values in the IN list. Each processed chunk except the last is removed from the caller's
     * list, so the list must be modifiable. removeAll also drops later duplicates of a chunk's
     * ids.
     */
    public static void deleteContacts(Context context, List<String> idList)
    {
        Log.d("ServerContactUtils", "start deleteContacts");
        // For 1200 ids the chunks are 499, 499 and 202, and the final 202 stay in the caller's
        // list.
        while (idList.size() > 499) {
            List<String> slist = new ArrayList<String>(idList.subList(0, 499));
            deleteSmallList(context, slist);
            idList.removeAll(slist);
        }
        if (idList.size() > 0) {
            deleteSmallList(context, idList);
        }
    }

    /**
     * Removes one distribution group through the content provider: first its data row by _id, then
     * its member rows by distribution_id. It does not take MUTEX, and distributionID is placed
     * directly into the selection text.
     */
    public static void deleteList(Context context, String distributionID) {

        int tempCount = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI,
                "_id = " + distributionID, null);
        Log.d("ServerContactUtils", "clear TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI: delete: " + tempCount);

        tempCount = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI,
                "distribution_id = " + distributionID, null);
        Log.d("ServerContactUtils", "clear TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI: delete: " + tempCount);
    }

    /**
     * Runs a single DELETE that matches each id and its negation, so both rows of a server contact
     * are removed together. On error the stack trace is printed and the transaction rolls back;
     * the caller is not told.
     */
    private static void deleteSmallList(Context context, List<String> idList)
    {
        synchronized (MUTEX) {
            final SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();
            String sql = " DELETE FROM tm_contacts WHERE local_raw_id in " + ListToString(idList);
            try {
                db.beginTransaction();
                final SQLiteStatement statement = db.compileStatement(sql);
                statement.execute();
                statement.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes the group row and one member row per contact id in a single transaction, so a failure
     * leaves neither. The participant id serves as both the distribution_data _id and each
     * member's distribution_id. The result is 1 whether or not the transaction committed.
     */
    public static int insertGlobalGroup(Context context , GlobalGroup globalGroup)
    {
        synchronized (MUTEX) {
            final SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            try {
                db.beginTransaction();

                String query =
                        "INSERT INTO distribution_data (_id, distribution_name)    VALUES (?, ?)";

                SQLiteStatement statement = db.compileStatement(query);
                statement.bindLong(1, globalGroup.getParticipantId());
                statement.bindString(2, globalGroup.getParticipantName());
                statement.execute();
                statement.close();

                query =
                        "INSERT INTO distribution_members (distribution_id, server_contact_id)    VALUES (?, ?)";
                statement = db.compileStatement(query);

                for (int i = 0; i < globalGroup.getGlobalGroupsIds().size(); i++) {
                    statement.bindLong(1, globalGroup.getParticipantId());
                    statement.bindLong(2, globalGroup.getGlobalGroupsIds().get(i));
                    statement.execute();
                }

                statement.close();

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        Log.d("ServerContactUtils", "end insertGlobalGroup "+globalGroup.getParticipantName()+" contacts:"+globalGroup.getGlobalGroupsIds().size());
        return 1;
    }

    /** Binds the text, or null where there is none (bindString refuses null). */
    private static void bindStringOrNull(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Expects rows from convertToContentValue. contact_has_application is unboxed, so rows from
     * convertLocalToValue throw here, which rolls back the whole batch and returns 0. Any
     * exception is only printed.
     */
    public static int bulkInsertToServerContacts(Context context, ArrayList<ContentValues> contacts)
    {
        Log.d("ServerContactUtils", "start bulkInsertToServerContacts");
        int total = 0;
        synchronized (MUTEX) {
            final SQLiteDatabase db = TMDatabaseHelper.getInstance(context).getWritableDatabase();

            try {
                db.beginTransaction();

                final String query =
                        "INSERT INTO tm_contacts (first_name, last_name, display_name, mobile, email, contact_type, local_raw_id, tm_noraml_mobile_number,contact_has_application)    VALUES (?, ?, ?, ?, ?, ?, ?, ? , ?)";

                final SQLiteStatement statement = db.compileStatement(query);
                ContentValues value;
                for (int i = 0; i < contacts.size(); i++) {
                    value = contacts.get(i);

                    final boolean containsMobile = !TextUtils.isEmpty(value.getAsString("mobile"));

                    bindStringOrNull(statement, 1, value.getAsString("first_name"));
                    bindStringOrNull(statement, 2, value.getAsString("last_name"));
                    bindStringOrNull(statement, 3, value.getAsString("display_name"));
                    bindStringOrNull(statement, 4, value.getAsString("mobile"));
                    bindStringOrNull(statement, 5, value.getAsString("email"));
                    statement.bindLong(6, value.getAsInteger("contact_type"));
                    statement.bindLong(7, value.getAsInteger("local_raw_id"));
                    // Column 8 holds the mobile as reformatted by CommonUtils.formatNumber, or
                    // empty text for email-only rows, whose mobile is empty.
                    statement.bindString(8, containsMobile ? CommonUtils.formatNumber(value.getAsString("mobile")) : "");
                    statement.bindLong(9, value.getAsInteger("contact_has_application"));
                    statement.execute();
                    total++;
                }
                statement.close();
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
                // the batch is rolled back: nothing was inserted
                total = 0;
            } finally {
                db.endTransaction();
            }
        }
        Log.d("ServerContactUtils", "end bulkInsertToServerContacts "+total+" contacts");
        return total;
    }
    /**
     * Empties both group tables through the content provider, data first and then members, while
     * holding MUTEX.
     */
    public static void clearGlobalGroupTables(Context context) {
        synchronized (MUTEX) {
            int tempCount = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI,
                    null, null);
            Log.d("ServerContactUtils", "clear TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI: delete: " + tempCount);

            tempCount = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI,
                    null, null);
            Log.d("ServerContactUtils", "clear TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI: delete: " + tempCount);
        }
    }

    /**
     * Deletes only rows with contact_type 1 and resets the server_contact_num preference to 0.
     */
    public static void clearContactsTable(Context context) {
        synchronized (MUTEX) {

            int tempCount = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                    "contact_type = 1", null);
            PrefManager.setIntPref(context, R.string.server_contact_num, 0);

            Log.d("ServerContactUtils", "clearContactsTable: delete: " + tempCount);
        }
    }
    /**
     * Deletes only rows with contact_type 3 and also sets the server_contact_num preference to 0.
     */
    public static void clearGroupContactsTable(Context context) {
        synchronized (MUTEX) {

            int tempCount = SqliteWrapper.deleteFixed(context, context.getContentResolver(),
                    TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                    "contact_type = 3", null);
            PrefManager.setIntPref(context, R.string.server_contact_num, 0);

            Log.d("ServerContactUtils", "clearGroupContactsTable: delete: " + tempCount);
        }
    }

    /**
     * The table is cleared and the sibling request stopped before the Contact and server-contact
     * caches are dropped. The broadcast is sent last, once the table and caches are already empty.
     */
    public static void resetContactDBandTab(Context context)
    {
        clearContactsTable(context);
        SiblingRequestManager.getInstance(context).stopSibling();
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();

        final Intent intent = new Intent("com.tm.mms.SYNC_SIBLING_COMPLETE");
        context.sendBroadcast(intent);
    }

    /**
     * Works like resetContactDBandTab but for contact_type 3 rows, and it stops no sibling request
     * and sends no broadcast.
     */
    public static void resetGroupContactDBandTab(Context context)
    {
        clearGroupContactsTable(context);
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();
    }

    /**
     * Drops every row whose local_raw_id equals the given id or its negation, so id 42 removes
     * both row 42 and row -42. Rows are removed through the iterator, which avoids
     * ConcurrentModificationException. Each row must carry local_raw_id, because the Long is
     * unboxed for the comparison.
     */
    public static void removeContactIfExist(long pLocalRawDataId,
                                            ArrayList<ContentValues> pServerContacts) {

        Long localID;
        final Iterator<ContentValues> contactsIterator = pServerContacts.iterator();

        while (contactsIterator.hasNext()){
            localID = contactsIterator.next().getAsLong("local_raw_id");
            if ((localID == pLocalRawDataId) ||
                    (localID == (-1)*pLocalRawDataId)){
                contactsIterator.remove();
            }
        }
    }
}
