/*
 * Describes the local sms table: its column name constants, a projection of all columns, and the
 * create statement with defaults such as status -1 and read 0. onCreate and onUpgrade are static
 * hooks. onUpgrade throws the table away and rebuilds it. upgardeToAutoincrement keeps the rows by
 * moving them into an AUTOINCREMENT-keyed copy of the table.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableSms {
	// Sms table
	public static final String TABLE_SMS = "sms";
	/**
	 * Names the staging table that upgardeToAutoincrement creates, fills and renames to sms; it
	 * exists between that method's first and last statements.
	 */
	public static final String TEMP_TABLE_THREADS = "temp_sms";

	// Column names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_SERVER_MSG_ID = "server_msg_id";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_PERSON = "person";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_DATE_SENT = "date_sent";
	public static final String COLUMN_PROTOCOL = "protocol";
	public static final String COLUMN_READ = "read";
	/**
	 * Status defaults to -1 in the create statement, while read, locked and the integer tm_
	 * columns default to 0. Columns with no default are null when an insert leaves them out.
	 */
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_REPLY_PATH_PRESENT = "reply_path_present";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_SERVICE_CENTER = "service_center";
	public static final String COLUMN_LOCKED = "locked";
	public static final String COLUMN_TM_MSG_TYPE = "tm_msg_type";
	/**
	 * In the create statement this column follows tm_ip_msg_status, but TABLE_SMS_ALL_COLUMNS
	 * lists it after tm_pending_status, so cursor indexes from that projection do not match table
	 * order.
	 */
	public static final String COLUMN_REPLY_TO_SERVER_MSG_ID = "reply_to_server_msg_id";
	public static final String COLUMN_TM_MSG_TYPE_OF_SENT_MSG = "tm_msg_type_of_sent_msg";
	public static final String COLUMN_TM_IP_MSG_STATUS = "tm_ip_msg_status";
	public static final String COLUMN_TM_PENDING_STATUS = "tm_pending_status";
	public static final String COLUMN_TM_SMS_UNIQ_KEY = "tm_sms_uniq_key";
	
	// Getting All
	public static final String[] TABLE_SMS_ALL_COLUMNS = { 
		COLUMN_ID,
		COLUMN_THREAD_ID,
		COLUMN_SERVER_MSG_ID,
		COLUMN_ADDRESS,
		COLUMN_PERSON,
		COLUMN_DATE,
		COLUMN_DATE_SENT,
		COLUMN_PROTOCOL,
		COLUMN_READ,
		COLUMN_STATUS,
		COLUMN_TYPE,
		COLUMN_REPLY_PATH_PRESENT,
		COLUMN_SUBJECT,
		COLUMN_BODY,
		COLUMN_SERVICE_CENTER,
		COLUMN_LOCKED,
		COLUMN_TM_MSG_TYPE,
		COLUMN_TM_MSG_TYPE_OF_SENT_MSG,
		COLUMN_TM_IP_MSG_STATUS,
		COLUMN_TM_PENDING_STATUS,
		COLUMN_REPLY_TO_SERVER_MSG_ID,
		COLUMN_TM_SMS_UNIQ_KEY
	};
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_SMS + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_THREAD_ID + " integer, " 
			+ COLUMN_SERVER_MSG_ID + " integer default 0, "
			+ COLUMN_ADDRESS + " text, "
			+ COLUMN_PERSON + " integer, "
			+ COLUMN_DATE + " integer, "
			+ COLUMN_DATE_SENT + " integer default 0, "
			+ COLUMN_PROTOCOL + " integer, "
			+ COLUMN_READ + " integer default 0, "
			+ COLUMN_STATUS + " integer default -1, "
			+ COLUMN_TYPE + " integer, " 
			+ COLUMN_REPLY_PATH_PRESENT + " integer, " 
			+ COLUMN_SUBJECT + " text, "
			+ COLUMN_BODY + " text, " 
			+ COLUMN_SERVICE_CENTER + " text, " 
			+ COLUMN_LOCKED + " integer default 0, "
			+ COLUMN_TM_MSG_TYPE + " integer default 0," 
			+ COLUMN_TM_MSG_TYPE_OF_SENT_MSG + " integer default 0,"
			+ COLUMN_TM_IP_MSG_STATUS + " integer default 0,"
			+ COLUMN_REPLY_TO_SERVER_MSG_ID + " integer default 0,"
			+ COLUMN_TM_PENDING_STATUS + " integer default 0,"
			+ COLUMN_TM_SMS_UNIQ_KEY + " text"
			+ " );";

	/**
	 * The "if not exists" clause makes a repeat call a no-op on an existing table, which keeps its
	 * rows and its current columns.
	 */
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Only the log message uses the version numbers; all sms rows are dropped before the table is
	 * recreated from DATABASE_CREATE.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableSms.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS);
		onCreate(database);
	}

	/**
	 * Rebuilds sms so that _id is INTEGER PRIMARY KEY AUTOINCREMENT, under which SQLite never
	 * hands out an id that was used before. The steps must run in this order: create temp_sms,
	 * copy, drop sms, rename, because the rename needs the sms name to be free. SELECT * copies by
	 * position, so the old table's columns must match temp_sms in count and order. Copied _id
	 * values are kept, and SQLite's sequence continues past the largest of them.
	 */
	public static void upgardeToAutoincrement(SQLiteDatabase database)
	{
    	//create new table
		database.execSQL("create table if not exists " + TEMP_TABLE_THREADS + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_THREAD_ID + " integer, " 
			+ COLUMN_SERVER_MSG_ID + " integer default 0, "
			+ COLUMN_ADDRESS + " text, "
			+ COLUMN_PERSON + " integer, "
			+ COLUMN_DATE + " integer, "
			+ COLUMN_DATE_SENT + " integer default 0, "
			+ COLUMN_PROTOCOL + " integer, "
			+ COLUMN_READ + " integer default 0, "
			+ COLUMN_STATUS + " integer default -1, "
			+ COLUMN_TYPE + " integer, " 
			+ COLUMN_REPLY_PATH_PRESENT + " integer, " 
			+ COLUMN_SUBJECT + " text, "
			+ COLUMN_BODY + " text, " 
			+ COLUMN_SERVICE_CENTER + " text, " 
			+ COLUMN_LOCKED + " integer default 0, "
			+ COLUMN_TM_MSG_TYPE + " integer default 0," 
			+ COLUMN_TM_MSG_TYPE_OF_SENT_MSG + " integer default 0,"
			+ COLUMN_TM_IP_MSG_STATUS + " integer default 0,"
			+ COLUMN_TM_PENDING_STATUS + " integer default 0,"
			+ COLUMN_TM_SMS_UNIQ_KEY + " text"
			+ " );");
		
		//copy data to the new table 
        database.execSQL("INSERT INTO " +  TEMP_TABLE_THREADS + " SELECT * FROM " + TABLE_SMS + ";");
        
        //delete non-AUTOINCREMENT table
        database.execSQL("DROP TABLE " + TABLE_SMS + " ;");
		
        //rename the temp table to sms
		database.execSQL("ALTER TABLE " + TEMP_TABLE_THREADS  +" RENAME TO " +  TABLE_SMS+ " ;");
	}	
}
