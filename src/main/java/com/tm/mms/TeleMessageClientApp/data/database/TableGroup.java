/*
 * Declares the groups table and one static helper that deletes a group. The helper goes through
 * TMAppContentProvider's Uri with a content resolver instead of a database handle, so the delete
 * passes through the provider's handling for that Uri.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Server groups: one row per group_id, which is unique, with the local thread that holds its messages.
 */
public class TableGroup {

	// Table
	public static final String TABLE_GROUP = "groups";

	// Columns Names
	public static final String COLUMN_ID = "_id";
	/**
	 * Unique: a second insert with an existing group_id fails on the constraint, so a known group
	 * has to be changed with an update, not an insert.
	 */
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_GROUP_NAME = "group_name";
	/**
	 * A blob, so the picture bytes are held in the row itself; group_picture_id sits beside it as
	 * text.
	 */
	public static final String COLUMN_GROUP_PICTURE = "group_picture";
	public static final String COLUMN_GROUP_PICTURE_ID = "group_picture_id";
	public static final String COLUMN_IS_ADMIN = "is_admin";
	public static final String COLUMN_ADMIN_NAME = "admin_name";
	/**
	 * last_update_time, create_time, is_admin and thread_id default to 0 when omitted.
	 */
	public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";
	public static final String COLUMN_CREATE_TIME = "create_time";
	public static final String COLUMN_PHONE_NUMBERS = "phone_numbers";
	public static final String COLUMN_THREAD_ID = "thread_id";

	// Getting All
	public static final String[] TABLE_GROUP_ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_GROUP_ID,
		COLUMN_GROUP_NAME,
		COLUMN_GROUP_PICTURE,
		COLUMN_GROUP_PICTURE_ID,
		COLUMN_IS_ADMIN,
		COLUMN_ADMIN_NAME,
		COLUMN_LAST_UPDATE_TIME,
		COLUMN_CREATE_TIME,
		COLUMN_PHONE_NUMBERS,
		COLUMN_THREAD_ID
	};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_GROUP + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_GROUP_ID + " integer unique, "
			+ COLUMN_GROUP_NAME + " text, "
			+ COLUMN_GROUP_PICTURE + " blob, "
			+ COLUMN_GROUP_PICTURE_ID + " text, "
			+ COLUMN_IS_ADMIN + " integer default 0, "
			+ COLUMN_ADMIN_NAME + " text, "
			+ COLUMN_LAST_UPDATE_TIME + " integer default 0, "
			+ COLUMN_CREATE_TIME + " integer default 0, "
			+ COLUMN_PHONE_NUMBERS + " text, "
			+ COLUMN_THREAD_ID + " integer default 0);";

	/** Deletes the group's row. */
	public static void deleteThreadFromGroupsTable(long groupId, Context context)
	{
		// Matches on group_id, not _id, passing the id as a bound string argument. Only groups
		// rows are targeted here, whatever the method's name says.
		SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
				COLUMN_GROUP_ID + " = ?", new String[]{Long.toString(groupId)});
	}

	public static void onCreate(SQLiteDatabase database)
	{
		// Fails if groups already exists. autoincrement keeps _id values from being reused after
		// deletes.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(TableGroup.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// All groups are dropped before onCreate rebuilds the table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
		onCreate(database);
	}
}
