/*
 * Declares table_has_ip_capability: its name, column names, an all-columns projection and the
 * create statement, with onCreate to build the table and onUpgrade to drop and rebuild it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Whether a number is known to use this app, and when that was last checked.
 */
public class TableHasIpCapability {

	// Table
	public static final String TABLE_HAS_IP_CAPABILITY = "table_has_ip_capability";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Unique: inserting a number that is already stored fails, so a later check has to update the
	 * existing row.
	 */
	public static final String COLUMN_NUMBER = "number";
	/**
	 * has_ip and date both default to 0 when an insert leaves them out.
	 */
	public static final String COLUMN_HAS_IP = "has_ip";
	public static final String COLUMN_DATE = "date";

	// Getting All
	public static final String[] TABLE_HAS_IP_CAPABILITY_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_NUMBER,
		COLUMN_HAS_IP,
		COLUMN_DATE
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_HAS_IP_CAPABILITY + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_NUMBER + " text unique, "
			+ COLUMN_HAS_IP + " integer default 0, "
			+ COLUMN_DATE + " integer default 0);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Fails if the table already exists.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableHasIpCapability.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Every cached answer is lost; onCreate then remakes the table empty.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_HAS_IP_CAPABILITY);
		onCreate(database);
	}
}
