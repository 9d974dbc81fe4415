/*
 * Opens one shared encrypted database through PasswordDatabaseHelper and builds its tables by
 * calling every table class's onCreate in turn. It also imports rows left behind in older storage
 * files. Callers reach it only through getInstance, so the whole process shares one helper.
 * moveFileInformationIntoDB calls getWritableDatabase itself and then walks STORAGE_FILES in
 * order, using one transaction per file.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.ContentValues;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.TMFileManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;

/**
 * The encrypted app database: contacts, groups, distribution lists, thread settings and the other
 * tables that TMAppContentProvider serves.
 */
public class TMDatabaseHelper extends PasswordDatabaseHelper {
	private static final String TAG = "TMDatabaseHelper";
	private static final String DATABASE_NAME = "tm_app.db";
	private static final int DATABASE_VERSION = 1;

	/** Each storage file of TMFileManager and the table its rows move into. */
	private static final String[][] STORAGE_FILES = {
			{TMFileManager.SPLIT_FILE_NAME, TableSplitMsgs.TABLE_SPLIT_MSGS},
			{TMFileManager.THREADS_FILE_NAME, TableThreadInfo.TABLE_THREADS_INFO},
			{TMFileManager.CALLBACK_FILE_NAME, TableCallback.TABLE_CALLBACK},
			{TMFileManager.GROUP_FILE_NAME, TableGroup.TABLE_GROUP},
			{TMFileManager.CMAS_FILE_NAME, TableCMAS.TABLE_CMAS},
			{TMFileManager.PRIORITY_FILE_NAME, TablePriority.TABLE_PRIORITY}};

	/**
	 * Single instance, created lazily under the class lock in getInstance.
	 */
	private static TMDatabaseHelper _instance;

	private TMDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	public static synchronized TMDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			// Keeps the application context rather than the caller's, so this long-lived singleton
			// never holds an Activity or Service alive.
			_instance = new TMDatabaseHelper(context.getApplicationContext());
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each call issues a plain create table, so this works only on a database that has none of
		// these tables yet.
		TableCallback.onCreate(db);
		TablePriority.onCreate(db);
		TableThreadInfo.onCreate(db);
		TableCMAS.onCreate(db);
		TableSplitMsgs.onCreate(db);
		TableTMContacts.onCreate(db);
		TableGroup.onCreate(db);
		TableContactsInGroups.onCreate(db);
		TableDistributionData.onCreate(db);
		TableDistributionMembers.onCreate(db);
		TableMsgStatus.onCreate(db);
		TableHasIpCapability.onCreate(db);
		TablePhoneIDCache.onCreate(db);
		TableMergeContacts.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Moves the storage files of older versions into their tables: each line of a file is one
	 * row, a JSON object of column names and values. A file is removed once its rows are in; a
	 * file that is not there is skipped, so a fresh install does nothing.
	 */
	public void moveFileInformationIntoDB(Context context) {
		SQLiteDatabase db = getWritableDatabase();
		for (String[] storage : STORAGE_FILES) {
			File file = new File(context.getFilesDir(), storage[0]);
			if (!file.exists()) {
				continue;
			}
			// One transaction per file: either every row of the file goes in, or, if any line
			// fails to read or parse, none do.
			db.beginTransaction();
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().isEmpty()) {
						continue;
					}
					// A line that is not a JSON object throws JSONException, which stops the
					// import of this file.
					JSONObject row = new JSONObject(line);
					ContentValues values = new ContentValues();
					for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
						String key = keys.next();
						Object value = row.get(key);
						// Every value is stored in its string form, and SQLite's column affinity
						// turns numeric text back into numbers in integer columns. JSON null
						// becomes SQL NULL, which overrides a column default. Example:
						// {"thread_id":7,"category":null} read from the CMAS file stores thread_id
						// 7 and category NULL, not 0.
						values.put(key, value == JSONObject.NULL ? null : value.toString());
					}
					db.insert(storage[1], null, values);
				}
				// Reached only when every line was read. Without this call, endTransaction rolls
				// back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, "moveFileInformationIntoDB: " + storage[0] + " " + e);
				// Skips the delete below, so a failed file stays on disk and is retried on the
				// next call. The finally block still ends the transaction first, rolling it back.
				continue;
			} finally {
				db.endTransaction();
			}
			// Deleted only after a committed import, so a second call never inserts the same rows
			// again.
			file.delete();
		}
	}
}
