/*
 * Wraps ContentResolver query, insert, update and delete so that an SQLiteException is logged
 * rather than thrown. In that case query and insert give null, and update and delete give 0. The
 * plain methods first pass the Uri through UriChooser.getUri, which may send platform sms, mms and
 * mms-sms Uris to the app's own provider. The Fixed variants skip that step. Only SQLiteException
 * is caught; any other exception still reaches the caller.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Every call of the app on a content provider. The message calls go to the store UriChooser picks;
 * a database error is logged and gives null or 0, so a caller is not ended by it.
 */
public final class SqliteWrapper {
    private static final String TAG = "SqliteWrapper";

    /**
     * No instances; every member is static.
     */
    private SqliteWrapper() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        try {
            // A null result can mean a caught database error or the resolver's own null. Callers
            // must check for null before using the cursor.
            return resolver.query(UriChooser.getUri(uri), projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when query: " + e);
            return null;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            // Returns the new row's Uri, or null on a database error.
            return resolver.insert(UriChooser.getUri(uri), values);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when insert: " + e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                             String where, String[] selectionArgs) {
        try {
            // Returns the number of rows changed. A failure also gives 0, so a caller cannot tell
            // a failure from a where clause that matched nothing.
            return resolver.update(UriChooser.getUri(uri), values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when update: " + e);
            return 0;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        try {
            // The redirected Uri decides which store loses the rows. The same platform Uri can
            // delete from the app's store or from the platform's, depending on UriChooser's
            // settings at the time of the call.
            return resolver.delete(UriChooser.getUri(uri), where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when delete: " + e);
            return 0;
        }
    }

    /** Like delete, on the Uri exactly as given. */
    public static int deleteFixed(Context context, ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        try {
            // Sends the delete to whichever provider the Uri names. Even a platform sms Uri, which
            // delete might redirect, goes to the platform here.
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when delete: " + e);
            return 0;
        }
    }

    /** Like query, on the Uri exactly as given. */
    public static Cursor queryFixed(Context context, ContentResolver resolver, Uri uri, String[] projection,
                                    String selection, String[] selectionArgs, String sortOrder) {
        try {
            // No redirection, so a platform Uri is always read from the platform provider.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when query: " + e);
            return null;
        }
    }

    /** Like insert, on the Uri exactly as given. */
    public static Uri insertFixed(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when insert: " + e);
            return null;
        }
    }

    /** Like update, on the Uri exactly as given. */
    public static int updateFixed(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                                  String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when update: " + e);
            return 0;
        }
    }
}
