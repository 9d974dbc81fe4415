/*
 * Keeps one encrypted SQLiteDatabase per helper. getSQLinfo loads the native libraries and opens
 * the database with the given password only when none is open, otherwise returning the open one.
 * The no-argument getWritableDatabase goes through getSQLinfo with the stored password, so a
 * password passed while the database is open is ignored.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * An encrypted database opened once with its password (getSQLinfo) and kept open; the app's
 * database and the message store both are one.
 */
public abstract class PasswordDatabaseHelper extends SQLiteOpenHelper {
	private final Context mContext;
	private SQLiteDatabase mDatabase;
	private String mPassword = "";

	protected PasswordDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		mContext = context;
	}

	/**
	 * Opens the database with the password, creating it on first use, and keeps it open.
	 */
	public synchronized SQLiteDatabase getSQLinfo(String password) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			SQLiteDatabase.loadLibs(mContext);
			// Stored so that getWritableDatabase can reopen with the same password after a close.
			mPassword = password;
			mDatabase = getWritableDatabase(password);
		}
		return mDatabase;
	}

	/** The database opened by getSQLinfo, opened with the last password when it is not yet. */
	public SQLiteDatabase getWritableDatabase() {
		return getSQLinfo(mPassword);
	}
}
