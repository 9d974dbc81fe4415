/*
 * A MatrixCursor with the merged-contacts column set and an initial capacity of zero, so column
 * lookups succeed while getCount returns 0.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.MatrixCursor;

import com.tm.mms.TeleMessageClientApp.data.database.TableMergeContacts;

/**
 * A contacts cursor with no rows, for a contacts list that has nothing to show: it has the merged
 * contacts' columns, so a list bound to it finds them.
 */
public class EmptyCursor extends MatrixCursor {
    public EmptyCursor() {
        super(TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS, 0);
    }
}
