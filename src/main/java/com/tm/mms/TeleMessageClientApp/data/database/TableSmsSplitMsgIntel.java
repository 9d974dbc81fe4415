/*
 * Schema for split_sms_msg_intel, whose rows hold a thread id, a body, two list columns stored as
 * text, an integer date and an unread count, with static hooks that create the table and rebuild
 * it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

// Columns:
// ID, THREAD, BODY, LIST OF SPLIT MSG IDS, LIST OF SPLIT MSG TIMESTAMPS, DATE, UNREAD COUNT
public class TableSmsSplitMsgIntel {

	// Table 
	public static final String TABLE_SPLIT_MSGS = "split_sms_msg_intel";
	
	// Columns Names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	/**
	 * The id and timestamp lists each sit in a single text column, so their format is whatever the
	 * writing code puts there.
	 */
	public static final String COLUMN_MESSAGES_IDS = "msgs_ids";
	public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";
	public static final String COLUMN_FIRST_MESSAGES_TS = "date";
	public static final String COLUMN_UNREAD_COUNT = "unread_count";

	// Getting All
	public static final String[] TABLE_SPLIT_MESSAGES_ALL_COLUMNS = { 
		COLUMN_ID,
		COLUMN_THREAD_ID,
		COLUMN_BODY,
		COLUMN_MESSAGES_IDS,
		COLUMN_MESSAGES_TS,
		COLUMN_UNREAD_COUNT
	};
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table " + TABLE_SPLIT_MSGS + "( " + COLUMN_ID + " integer primary key, " + COLUMN_THREAD_ID + " integer, " + COLUMN_BODY + " text, " + COLUMN_MESSAGES_IDS + " text, " + COLUMN_MESSAGES_TS + " text,"+ COLUMN_FIRST_MESSAGES_TS + " integer, " + COLUMN_UNREAD_COUNT + " integer );";
	
	/**
	 * The create statement lacks "if not exists", so running it on a database that already has
	 * this table makes execSQL fail.
	 */
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SPLIT_MSGS);
		onCreate(database);
	}	
}
