/*
 * Declares the cmas table: its name, column names, a projection of all columns and the create
 * statement. onCreate builds the table and onUpgrade drops and rebuilds it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Emergency (CMAS) alerts: the alert category of a message, per message.
 */
public class TableCMAS {

	// Table
	public static final String TABLE_CMAS = "cmas";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Rows can also arrive from the old CMAS storage file through
	 * TMDatabaseHelper.moveFileInformationIntoDB, whose JSON keys become column names and so must
	 * match these.
	 */
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	/**
	 * category and date default to 0 when an insert omits them.
	 */
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_DATE = "date";

	// Getting All
	public static final String[] TABLE_CMAS_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_MSG_ID,
		COLUMN_THREAD_ID,
		COLUMN_CATEGORY,
		COLUMN_DATE
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_CMAS + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MSG_ID + " integer, "
			+ COLUMN_THREAD_ID + " integer, "
			+ COLUMN_CATEGORY + " integer default 0, "
			+ COLUMN_DATE + " integer default 0);";

	/**
	 * No if-not-exists guard, so this fails when cmas is already present.
	 */
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableCMAS.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Drops every stored row before the table is recreated.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CMAS);
		onCreate(database);
	}
}
