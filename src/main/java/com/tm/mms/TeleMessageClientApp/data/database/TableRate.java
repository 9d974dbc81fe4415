/*
 * Declares the schema of a one-column "rate" table that holds integer sent_time values, with
 * static hooks that create the table and rebuild it empty on upgrade.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableRate {

	//Rate Table
	public static final String TABLE_RATE = "rate";

	// Columns Names
	public static final String COLUMN_SENT_TIME = "sent_time";

	
	// Getting All
	public static final String[] TABLE_RATE_ALL_COLUMNS = {
		COLUMN_SENT_TIME
	}; 
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_RATE + "(" + COLUMN_SENT_TIME + " integer);";
	
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Drops and recreates the table whatever the version numbers are, so every stored sent_time
	 * row is lost.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableRate.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_RATE);
		onCreate(database);
	}
}
