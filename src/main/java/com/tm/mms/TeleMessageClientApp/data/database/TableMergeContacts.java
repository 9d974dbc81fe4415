/*
 * Builds two tables from one column set. create(table) returns the same statement for any name, so
 * merge_contacts and merge_contacts_temp always share a layout. onCreate makes both tables;
 * onUpgrade drops both and remakes them empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Device and server contacts merged into one list: every number or e-mail of a person is a row, and
 * the rows of one person share a group_id. merge_contacts_temp has the same columns; a merge fills
 * it and then swaps it in.
 */
public class TableMergeContacts {

	// Tables
	public static final String TABLE_MERGE_CONTACTS = "merge_contacts";
	public static final String TABLE_MERGE_CONTACTS_TEMP = "merge_contacts_temp";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Shared by all rows of one person and not unique; rows are grouped by reading equal values.
	 */
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_EMAIL = "email";
	/**
	 * contact_id and server_contact_id default to -1 and has_ip to 0 when omitted.
	 */
	public static final String COLUMN_CONTACT_ID = "contact_id";
	public static final String COLUMN_SERVER_CONTACT_ID = "server_contact_id";
	public static final String COLUMN_HAS_IP = "has_ip";

	// Getting All
	public static final String[] TABLE_MERGE_CONTACTS_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_GROUP_ID,
		COLUMN_DISPLAY_NAME,
		COLUMN_NUMBER,
		COLUMN_EMAIL,
		COLUMN_CONTACT_ID,
		COLUMN_SERVER_CONTACT_ID,
		COLUMN_HAS_IP
	};

	/**
	 * Changing a column here changes both tables at once, which keeps a copy from one table into
	 * the other valid column for column.
	 */
	private static String create(String table) {
		return "create table " + table + "("
				+ COLUMN_ID + " integer primary key, "
				+ COLUMN_GROUP_ID + " integer, "
				+ COLUMN_DISPLAY_NAME + " text, "
				+ COLUMN_NUMBER + " text, "
				+ COLUMN_EMAIL + " text, "
				+ COLUMN_CONTACT_ID + " integer default -1, "
				+ COLUMN_SERVER_CONTACT_ID + " integer default -1, "
				+ COLUMN_HAS_IP + " integer default 0);";
	}

	public static void onCreate(SQLiteDatabase database)
	{
		// Each statement fails if its table already exists.
		database.execSQL(create(TABLE_MERGE_CONTACTS));
		database.execSQL(create(TABLE_MERGE_CONTACTS_TEMP));
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableMergeContacts.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MERGE_CONTACTS);
		// Both tables are dropped together so the pair is rebuilt in step.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MERGE_CONTACTS_TEMP);
		onCreate(database);
	}
}
