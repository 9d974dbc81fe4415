/*
 * Declares table_group_members with its column names, an all-columns projection and the create
 * statement. onCreate builds the table and onUpgrade drops and rebuilds it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Group members by number; counter is how many groups share the row.
 */
public class TableContactsInGroups {

	// Table
	public static final String TABLE_TM_GROUP_CONTACTS = "table_group_members";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * mobile has no unique constraint, so the table itself does not stop two rows from holding one
	 * number.
	 */
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	/**
	 * Defaults to 1 on insert, so a new row starts as shared by one group until a writer changes
	 * it.
	 */
	public static final String COLUMN_COUNTER = "counter";

	// Getting All
	public static final String[] TABLE_TM_GROUP_CONTACTS_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_MOBILE,
		COLUMN_DISPLAY_NAME,
		COLUMN_COUNTER
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_TM_GROUP_CONTACTS + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MOBILE + " text, "
			+ COLUMN_DISPLAY_NAME + " text, "
			+ COLUMN_COUNTER + " integer default 1);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Fails if table_group_members already exists.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableContactsInGroups.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Every member row is discarded before the table is rebuilt.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TM_GROUP_CONTACTS);
		onCreate(database);
	}
}
