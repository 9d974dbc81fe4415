/*
 * Schema for tm_contacts, whose rows hold names, mobile, email, display name, a type code and two
 * local id columns, plus static hooks that create the table and rebuild it empty.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class TableTMContacts 
{
	public static final String TABLE_TM_CONTACTS = "tm_contacts";
	
	/**
	 * These are the values stored in contact_type. The column has no default, so a row written
	 * without a type holds null rather than 1, 2 or 3.
	 */
	public static final int TM_CONTACT_TYPE_SERVER = 1;
	public static final int TM_CONTACT_TYPE_LOCAL_DB = 2;
	public static final int TM_CONTACT_TYPE_GROUP_CONTACT = 3;
	
	// Columns Names
	public static final String TM_CONTACT_ID = "_id";
	public static final String TM_CONTACT_FIRST_NAME = "first_name";
	public static final String TM_CONTACT_LAST_NAME = "last_name";
	public static final String TM_CONTACT_MOBILE = "mobile";
	public static final String TM_CONTACT_EMAIL = "email";
	public static final String TM_CONTACT_DISPLAY_NAME = "display_name";
	public static final String TM_CONTACT_TYPE = "contact_type";
	/**
	 * When an insert leaves them out, both local id columns default to -1 and
	 * contact_has_application defaults to 1.
	 */
	public static final String TM_LOCAL_DATADB_ID = "local_raw_id";
	public static final String TM_LOCAL_RAWDB_ID = "local_data_id";
	public static final String TM_HAS_IP_CAPABILITIES = "contact_has_application";
	public static final String TM_NORMAL_MOBILE_NUMBER = "tm_noraml_mobile_number";

	
	// maps the raw contact id to a tm contact
	public static final String TM_UNIQUE = "local_raw_id";
	
	/**
	 * TM_UNIQUE names the same column as TM_LOCAL_DATADB_ID. This projection lists
	 * TM_LOCAL_RAWDB_ID before TM_LOCAL_DATADB_ID, the same order as DATABASE_CREATE, so cursor
	 * indexes follow that order.
	 */
	public static final String[] TABLE_TM_CONTACTS_ALL_COLUMNS = 
		{ 
			TM_CONTACT_ID, TM_CONTACT_FIRST_NAME, TM_CONTACT_LAST_NAME, TM_CONTACT_MOBILE, TM_CONTACT_EMAIL, 
			TM_CONTACT_DISPLAY_NAME, TM_CONTACT_TYPE, TM_LOCAL_RAWDB_ID, TM_LOCAL_DATADB_ID, TM_HAS_IP_CAPABILITIES, TM_NORMAL_MOBILE_NUMBER
		};	
	
	private static final String DATABASE_CREATE = "create table " + TABLE_TM_CONTACTS + "(" + 
			TM_CONTACT_ID + " integer primary key, " + TM_CONTACT_FIRST_NAME + " text, " + TM_CONTACT_LAST_NAME + 
			" text, " + TM_CONTACT_MOBILE + " text, " + TM_CONTACT_EMAIL + " text, " + TM_CONTACT_DISPLAY_NAME + " text, " +
			TM_CONTACT_TYPE + " integer, " + TM_LOCAL_RAWDB_ID + " integer default -1, " + TM_LOCAL_DATADB_ID + 
			" integer default -1, " + TM_HAS_IP_CAPABILITIES + " integer default 1," + TM_NORMAL_MOBILE_NUMBER+" text);";	
	
	/**
	 * Fails if tm_contacts already exists, since the statement has no "if not exists".
	 */
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		Log.w(TableAddr.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TM_CONTACTS);
		onCreate(database);
	}		
}
