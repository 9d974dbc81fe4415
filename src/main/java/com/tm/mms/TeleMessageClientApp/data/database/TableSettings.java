/*
 * Defines a settings table of text name/value pairs, with static hooks that create it and rebuild
 * it empty on a schema upgrade.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSettings {
	
	// Settings table	
	public static final String TABLE_SETTINGS = "settings";
	
	// Columns Names
	public static final String COLUMN_NAME = "name";
	/**
	 * Values are text. Since name is the primary key, each setting name has at most one row, and
	 * inserting an existing name violates that key.
	 */
	public static final String COLUMN_VALUE = "value";
	
	// Getting All
	public static final String[] TABLE_SETTINGS_ALL_COLUMNS = { 
		COLUMN_NAME,
		COLUMN_VALUE
	};
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_SETTINGS + "(" + COLUMN_NAME + " text primary key, " + COLUMN_VALUE + " text);";
	
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The version numbers only feed the log text; the table is always dropped and recreated empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableSettings.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		onCreate(database);
	}
}
