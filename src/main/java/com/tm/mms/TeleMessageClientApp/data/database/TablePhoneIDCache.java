/*
 * Declares phone_cache_id: its name, column names, a projection of all columns and the create
 * statement. onCreate builds the table and onUpgrade drops and rebuilds it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Device contacts cached by number: the device contact id and name of each number.
 */
public class TablePhoneIDCache {

	// Table
	public static final String TABLE_PHONE_ID_CACHE = "phone_cache_id";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Not unique, so a lookup by number may return more than one row.
	 */
	public static final String COLUMN_NUMBER = "number";
	/**
	 * No default, so an omitted contact_id is stored as NULL.
	 */
	public static final String COLUMN_CONTACT_ID = "contact_id";
	public static final String COLUMN_DISPLAY_NAME = "display_name";

	// Getting All
	public static final String[] TABLE_PHONE_CAHCE_COLUMNS = {
		COLUMN_ID,
		COLUMN_NUMBER,
		COLUMN_CONTACT_ID,
		COLUMN_DISPLAY_NAME
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_PHONE_ID_CACHE + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_NUMBER + " text, "
			+ COLUMN_CONTACT_ID + " integer, "
			+ COLUMN_DISPLAY_NAME + " text);";

	public static void onCreate(SQLiteDatabase database)
	{
		// Fails if phone_cache_id already exists.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TablePhoneIDCache.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Clears the whole cache; onCreate then recreates the empty table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_ID_CACHE);
		onCreate(database);
	}
}
