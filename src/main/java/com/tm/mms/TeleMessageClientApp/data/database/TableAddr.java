/*
 * Holds the addr table's name, column names and create statement. TMMsgDatabaseHelper calls
 * onCreate, and onUpgrade rebuilds the table empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The addresses of each MMS message (from, to, cc), as in the platform's addr table.
 */
public class TableAddr {

	// Table
	public static final String TABLE_ADDR = "addr";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Matched against pdu._id by the pdu_cleanup trigger, which deletes a message's rows here when
	 * its pdu row goes.
	 */
	public static final String COLUMN_MSG_ID = "msg_id";
	public static final String COLUMN_CONTACT_ID = "contact_id";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_CHARSET = "charset";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_ADDR + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_MSG_ID + " integer, "
			+ COLUMN_CONTACT_ID + " integer, "
			+ COLUMN_ADDRESS + " text, "
			+ COLUMN_TYPE + " integer, "
			+ COLUMN_CHARSET + " integer);";

	/**
	 * Plain create table: fails if addr already exists, so call it only on a database without it.
	 */
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// IF EXISTS lets the rebuild run even when the table was never made. Every stored row is
		// lost either way.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDR);
		onCreate(database);
	}
}
