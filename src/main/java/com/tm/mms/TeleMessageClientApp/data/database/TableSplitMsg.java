/*
 * Schema for split_msg, a table of three integer columns, with static hooks that create it and
 * drop and recreate it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

// 3 columns:
// ID, MSG ID, MSG TIMESTAMP

public class TableSplitMsg {
	
	// Table 
	public static final String TABLE_SPLIT_MSG = "split_msg";
	
	// Columns Names
	public static final String COLUMN_MESSAGE_INDICATOR = "_id";
	/**
	 * _id here is a plain integer column, not a key, so several rows may carry the same indicator
	 * value.
	 */
	public static final String COLUMN_MESSAGE_ID = "msg_id";
	public static final String COLUMN_MESSAGE_TS = "msg_timestamp";
	
	// Getting All
	public static final String[] TABLE_CALLBACK_ALL_COLUMNS = { 
		COLUMN_MESSAGE_INDICATOR,
		COLUMN_MESSAGE_ID,
		COLUMN_MESSAGE_TS
	};
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table " + TABLE_SPLIT_MSG + "(" + COLUMN_MESSAGE_INDICATOR + " integer, " + COLUMN_MESSAGE_ID + " integer, " + COLUMN_MESSAGE_TS + " integer);";
	
	/**
	 * There is no "if not exists" clause, so calling this when split_msg already exists makes
	 * execSQL fail.
	 */
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSG);
		onCreate(database);
	}	
}
