/*
 * Schema for split_msg_body, which holds one text body and thread id per integer indicator, with
 * static hooks that create the table and rebuild it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsgBody {
	
	// Table 
	public static final String TABLE_SPLIT_MSG_BODY = "split_msg_body";
	
	// Columns Names
	public static final String COLUMN_MESSAGE_INDICATOR = "msg_indicator";
	/**
	 * msg_indicator is declared integer primary key, so it is the rowid. Each indicator has at
	 * most one body row, and a row inserted without one gets a rowid chosen by SQLite.
	 */
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	
	// Getting All
	public static final String[] TABLE_CALLBACK_ALL_COLUMNS = { 
		COLUMN_MESSAGE_INDICATOR,
		COLUMN_THREAD_ID,
		COLUMN_BODY
	};
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table " + TABLE_SPLIT_MSG_BODY + "(" + COLUMN_MESSAGE_INDICATOR + " integer primary key, " + COLUMN_THREAD_ID + " integer, " + COLUMN_BODY + " text);";
	
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Drops split_msg_body along with every stored body, then recreates it empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSG_BODY);
		onCreate(database);
	}	
}
