/*
 * Schema for thread_info, whose rows attach hide, mute, sound, number, lock and block values to a
 * thread id and a native thread id, keyed by an autoincrement _id, with static hooks that create
 * the table and rebuild it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableThreadInfo 
{
	public static final String TABLE_THREADS_INFO = "thread_info";
	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * thread_id is not unique in the schema, so nothing here stops two rows for the same thread;
	 * _id is the only key.
	 */
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_NATIVE_THREAD_ID = "native_thread_id";
	public static final String COLUMN_HIDE = "thread_hide";
	public static final String COLUMN_MUTE = "thread_mute";
	public static final String COLUMN_SOUND = "thread_sound";
	public static final String COLUMN_NUMBER = "thread_number";
	/**
	 * New rows start locked (1), while mute, hide, block_number and native_thread_id start at 0
	 * when an insert leaves them out.
	 */
	public static final String COLUMN_THREAD_LOCKED = "thread_locked";
	public static final String COLUMN_BLOCK_NUMBER = "block_number";

	// Getting All
	public static final String[] TABLE_THREAD_INFO_ALL_COLUMNS = { 
		COLUMN_THREAD_ID,
		COLUMN_NATIVE_THREAD_ID,
		COLUMN_SOUND,
		COLUMN_MUTE,
		COLUMN_NUMBER,
		COLUMN_HIDE,
		COLUMN_THREAD_LOCKED,
		COLUMN_BLOCK_NUMBER
	}; 

	private static final String DATABASE_CREATE = "create table " + TABLE_THREADS_INFO + "("
			+ COLUMN_ID + " integer primary key autoincrement , " 
			+ COLUMN_THREAD_ID + " integer , " 
			+ COLUMN_NATIVE_THREAD_ID + " integer default 0, " 
			+ COLUMN_THREAD_LOCKED + " integer default 1, " 
			+ COLUMN_SOUND + " TEXT, " 
			+ COLUMN_MUTE + " integer default 0,  "  
			+ COLUMN_HIDE + " integer default 0,  "  
			+ COLUMN_BLOCK_NUMBER + " integer default 0,  "  
			+ COLUMN_NUMBER + " TEXT"
			+ " );";
	/**
	 * Fails when thread_info already exists, as the statement has no "if not exists".
	 */
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_THREADS_INFO);
		onCreate(database);
	}
}
