/*
 * Schema for the threads table: its column names, a projection, the create statement and static
 * hooks. onCreate is idempotent through "if not exists", and onUpgrade discards all rows.
 * upgardeToAutoincrement moves existing rows through temp_threads into an AUTOINCREMENT-keyed
 * copy. The temp table's column list repeats DATABASE_CREATE, so a column change must be made in
 * both places.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableThreads {

	//Threads Table
	public static final String TABLE_THREADS = "threads";
	/**
	 * Staging table name used by upgardeToAutoincrement; the table exists from that method's first
	 * statement until the rename.
	 */
	public static final String TEMP_TABLE_THREADS = "temp_threads";


	// Columns Names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_MESSAGE_COUNT = "message_count";
	public static final String COLUMN_RECIPIENT_IDS = "recipient_ids";
	public static final String COLUMN_SNIPPET = "snippet";
	public static final String COLUMN_SNIPPET_CS = "snippet_cs";
	/**
	 * read defaults to 1, unlike most flags here, which default to 0; snippet and the id list
	 * columns are text with no default.
	 */
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ERROR = "error";
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_BROADCAST_NAME = "broadcast_name";
	public static final String COLUMN_BROADCAST_ID = "broadcast_id";
	public static final String COLUMN_HAS_ATTACHMENT = "has_attachment";
	public static final String COLUMN_TM_GLOBAL_GROUP_IDS = "global_groups_ids";
	public static final String COLUMN_TM_RECIPIENTS_ID = "tm_recipientsIds";

	// Getting All
	public static final String[] TABLE_THREADS_ALL_COLUMNS = { 
		COLUMN_ID,
		COLUMN_DATE,
		COLUMN_MESSAGE_COUNT,
		COLUMN_RECIPIENT_IDS,
		COLUMN_SNIPPET,
		COLUMN_SNIPPET_CS,
		COLUMN_READ,
		COLUMN_TYPE,
		COLUMN_ERROR,
		COLUMN_HAS_ATTACHMENT,
		COLUMN_BROADCAST_NAME,
		COLUMN_BROADCAST_ID,
		COLUMN_TM_RECIPIENTS_ID,
		COLUMN_TM_GLOBAL_GROUP_IDS
	}; 

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_THREADS + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_DATE + " integer default 0, " 
			+ COLUMN_MESSAGE_COUNT + " integer default 0, " 
			+ COLUMN_RECIPIENT_IDS + " text, " 
			+ COLUMN_SNIPPET + " text, " 
			+ COLUMN_SNIPPET_CS + " integer default 0, " 
			+ COLUMN_READ + " integer default 1, " 
			+ COLUMN_TYPE + " integer default 0, " 
			+ COLUMN_ERROR + " integer default 0, " 
			+ COLUMN_GROUP_ID + " integer default 0, " 
			+ COLUMN_BROADCAST_NAME + " text, " 
			+ COLUMN_BROADCAST_ID + " integer default 0, " 
			+ COLUMN_HAS_ATTACHMENT + " integer default 0" 
			+ "," 
			+ COLUMN_TM_RECIPIENTS_ID + " text," 
			+ COLUMN_TM_GLOBAL_GROUP_IDS + " text" 
			+ 
			");";
	
	/**
	 * Leaves an existing threads table and its rows untouched because of "if not exists".
	 */
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The versions are only logged; every thread row is dropped before the table is recreated.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableThreads.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_THREADS);
		onCreate(database);
	}

	/**
	 * Create, copy, drop and rename must run in that order, because the rename needs the threads
	 * name to be free. INSERT ... SELECT * maps columns by position, so the old table must have
	 * these same 15 columns in the same order. The kept _id values push SQLite's AUTOINCREMENT
	 * sequence past the largest copied id, and later ids are never reused.
	 */
	public static void upgardeToAutoincrement(SQLiteDatabase database)
	{
		//create new table
		String nonAutoincTableEx = "create table if not exists " + TEMP_TABLE_THREADS + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_DATE + " integer default 0, " 
			+ COLUMN_MESSAGE_COUNT + " integer default 0, " 
			+ COLUMN_RECIPIENT_IDS + " text, " 
			+ COLUMN_SNIPPET + " text, " 
			+ COLUMN_SNIPPET_CS + " integer default 0, " 
			+ COLUMN_READ + " integer default 1, " 
			+ COLUMN_TYPE + " integer default 0, " 
			+ COLUMN_ERROR + " integer default 0, " 
			+ COLUMN_GROUP_ID + " integer default 0, " 
			+ COLUMN_BROADCAST_NAME + " text, " 
			+ COLUMN_BROADCAST_ID + " integer default 0, " 
			+ COLUMN_HAS_ATTACHMENT + " integer default 0" 
			+ "," 
			+ COLUMN_TM_RECIPIENTS_ID + " text," 
			+ COLUMN_TM_GLOBAL_GROUP_IDS + " text" 
			+ ");";
		
		// The new table gets the same 15 columns as DATABASE_CREATE; only its name differs.
		database.execSQL(nonAutoincTableEx);
		
		//copy data to the new table 
		database.execSQL("INSERT INTO " +  TEMP_TABLE_THREADS + " SELECT * FROM " + TABLE_THREADS + ";");

		//delete non-AUTOINCREMENT table
		database.execSQL("DROP TABLE " + TABLE_THREADS + " ;");

		//ALTER TABLE temp_threads RENAME TO threads
		database.execSQL("ALTER TABLE " + TEMP_TABLE_THREADS  +" RENAME TO " +  TABLE_THREADS+ " ;");
	}
}
