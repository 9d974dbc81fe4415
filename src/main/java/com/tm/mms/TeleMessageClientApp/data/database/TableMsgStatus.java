/*
 * Declares table_msg_status: its name, column names, an all-columns projection and the create
 * statement. onCreate creates the table; onUpgrade discards it and creates it again.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Per-recipient status of a sent message (sent, delivered, read) and when it was reached.
 */
public class TableMsgStatus {

	// Table
	public static final String TABLE_MSG_STATUS = "table_msg_status";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MSG_ID = "msg_id";
	/**
	 * No unique constraint spans msg_id and address, so each row is a separate status entry.
	 */
	public static final String COLUMN_ADDRESS = "address";
	/**
	 * status and date default to 0 when an insert omits them; the status values are set by
	 * writers.
	 */
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_DATE = "date";

	// Getting All
	public static final String[] TABLE_MSG_STATUS_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_MSG_ID,
		COLUMN_ADDRESS,
		COLUMN_STATUS,
		COLUMN_DATE
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_MSG_STATUS + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MSG_ID + " integer, "
			+ COLUMN_ADDRESS + " text, "
			+ COLUMN_STATUS + " integer default 0, "
			+ COLUMN_DATE + " integer default 0);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Fails if table_msg_status already exists.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableMsgStatus.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// All status rows are lost before onCreate recreates the table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG_STATUS);
		onCreate(database);
	}
}
