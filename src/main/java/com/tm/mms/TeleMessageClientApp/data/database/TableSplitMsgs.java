/*
 * Schema for split_msgs, holding a thread id, a body and two list columns kept as text, with
 * static create and drop-and-recreate hooks. UriDeclarationsApp builds a content URI path from its
 * table name.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSplitMsgs {
	
	// Table 
	public static final String TABLE_SPLIT_MSGS = "split_msgs";
	
	// Columns Names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_BODY = "body";
	/**
	 * Message ids and timestamps are each packed into one text value; this class does not fix
	 * their separator or format.
	 */
	public static final String COLUMN_MESSAGES_IDS = "msgs_ids";
	public static final String COLUMN_MESSAGES_TS = "msgs_timestamps";
	
	// Getting All
	public static final String[] TABLE_SPLIT_MESSAGES_ALL_COLUMNS = { 
		COLUMN_ID,
		COLUMN_THREAD_ID,
		COLUMN_BODY,
		COLUMN_MESSAGES_IDS,
		COLUMN_MESSAGES_TS
	};
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table " + TABLE_SPLIT_MSGS + "(" + COLUMN_ID + " integer primary key, " + COLUMN_THREAD_ID + " integer, " + COLUMN_BODY + " text, " + COLUMN_MESSAGES_IDS + " text, " + COLUMN_MESSAGES_TS + " text);";
	
	/**
	 * Without "if not exists" this fails when split_msgs already exists, so it fits a fresh
	 * database or a prior drop, as in onUpgrade.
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
