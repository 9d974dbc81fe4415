/*
 * Declares distribution_members with its two integer columns and create statement. There is no _id
 * column and no key, so a row is just the pair and the same pair can be stored twice.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import com.tm.mms.TeleMessageClientApp.data.Log;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The server contacts of each distribution list.
 */
public class TableDistributionMembers {

	// Table
	public static final String TABLE_DISTRIBUTION_MEMBERS = "distribution_members";

	// Columns Names
	public static final String COLUMN_DISTRIBUTION_ID = "distribution_id";
	/**
	 * No default, so an omitted value is stored as NULL.
	 */
	public static final String COLUMN_SERVER_CONTACT_ID = "server_contact_id";

	// Getting All
	public static final String[] TABLE_MESSAGE_CONF_ALL_COLUMNS = {
		COLUMN_DISTRIBUTION_ID,
		COLUMN_SERVER_CONTACT_ID
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_DISTRIBUTION_MEMBERS + "("
			+ COLUMN_DISTRIBUTION_ID + " integer, "
			+ COLUMN_SERVER_CONTACT_ID + " integer);";

	/**
	 * Fails if distribution_members already exists.
	 */
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableDistributionMembers.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Loses every membership row before onCreate recreates the table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRIBUTION_MEMBERS);
		onCreate(database);
	}
}
