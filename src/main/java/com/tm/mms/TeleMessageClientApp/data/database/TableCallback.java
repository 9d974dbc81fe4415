/*
 * Declares the callback table: its name, column names, an all-columns projection and the create
 * statement. onCreate builds the table and onUpgrade drops and recreates it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The callback number a received message asked to be answered at, per message.
 */
public class TableCallback {

	// Table
	public static final String TABLE_CALLBACK = "callback";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Also filled from the old callback storage file by
	 * TMDatabaseHelper.moveFileInformationIntoDB, whose JSON keys must equal these column names.
	 */
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	/**
	 * A text column, so a number keeps leading zeros and characters such as + exactly as given.
	 */
	public static final String COLUMN_CALLBACK_NUMBER = "callback_number";
	public static final String COLUMN_THREAD_ID = "thread_id";

	// Getting All
	public static final String[] TABLE_CALLBACK_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_MSG_ID,
		COLUMN_TIMESTAMP,
		COLUMN_CALLBACK_NUMBER,
		COLUMN_THREAD_ID
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_CALLBACK + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MSG_ID + " integer, "
			+ COLUMN_TIMESTAMP + " integer, "
			+ COLUMN_CALLBACK_NUMBER + " text, "
			+ COLUMN_THREAD_ID + " integer);";

	/**
	 * Fails if the callback table already exists.
	 */
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableCallback.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// All callback rows are lost before onCreate remakes the table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLBACK);
		onCreate(database);
	}
}
