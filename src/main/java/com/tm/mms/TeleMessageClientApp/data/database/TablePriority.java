/*
 * Declares the priority table, its columns, an all-columns projection and the create statement.
 * onCreate builds the table and onUpgrade drops and rebuilds it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The priority a message came with, per message.
 */
public class TablePriority {

	// Table
	public static final String TABLE_PRIORITY = "priority";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Also filled from the old priority storage file by
	 * TMDatabaseHelper.moveFileInformationIntoDB, where each JSON key must be one of these column
	 * names.
	 */
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	/**
	 * Defaults to 0 when an insert omits it.
	 */
	public static final String COLUMN_PRIORITY = "priority";

	// Getting All
	public static final String[] TABLE_PRIORITY_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_MSG_ID,
		COLUMN_THREAD_ID,
		COLUMN_PRIORITY
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_PRIORITY + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MSG_ID + " integer, "
			+ COLUMN_THREAD_ID + " integer, "
			+ COLUMN_PRIORITY + " integer default 0);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Fails if priority already exists.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TablePriority.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Every stored priority is lost before the rebuild.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIORITY);
		onCreate(database);
	}
}
