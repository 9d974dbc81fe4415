/*
 * Keeps one plain, unencrypted platform SQLite helper, which is opened as soon as getInstance
 * first builds it.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database kept without encryption, for what must be readable before the password is known.
 * It holds no table yet; getInstance creates it.
 */
public class TMNonSecureDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "tm_non_secure.db";
	private static final int DATABASE_VERSION = 1;

	private static TMNonSecureDatabaseHelper _instance;

	private TMNonSecureDatabaseHelper(Context context) {
		// A null factory means the platform's default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized TMNonSecureDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new TMNonSecureDatabaseHelper(context.getApplicationContext());
			// Opening here makes the database file exist from the first getInstance call, since
			// the open helper creates nothing until a database is requested.
			_instance.getWritableDatabase();
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
