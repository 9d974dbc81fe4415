/*
 * Declares distribution_data, its two columns and its create statement. _id is an integer primary
 * key, so inserting a list id that is already stored fails on the key.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Server distribution lists ("global groups"): _id is the server's list id.
 */
public class TableDistributionData {

	// Table
	public static final String TABLE_DISTRIBUTION_DATA = "distribution_data";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Text with no constraint: names may repeat or be NULL.
	 */
	public static final String COLUMN_DISTRIBUTION_NAME = "distribution_name";

	// Getting All
	public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_DISTRIBUTION_NAME
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_DISTRIBUTION_DATA + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_DISTRIBUTION_NAME + " text);";

	/**
	 * Fails if distribution_data already exists.
	 */
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableDistributionData.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Drops all lists, then recreates the empty table through onCreate.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRIBUTION_DATA);
		onCreate(database);
	}
}
