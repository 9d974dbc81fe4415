package com.tm.mms.TeleMessageClientApp.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableMergeContacts;

import java.util.ArrayList;

/**
 * The merged list of device and server contacts (table merge_contacts).
 */
public class MergeContactManager {
    private static final MergeContactManager _instance = new MergeContactManager();

    public static MergeContactManager getInstance() {
        return _instance;
    }

    /**
     * The merged contacts that match: selection as given; onlySms keeps rows that have a number;
     * unikName and unikNumber keep rows whose name or number contains them; useSearchType keeps
     * only contacts who use this app when the search asked for that. Through uri (the provider's
     * one-row-per-person path) each person comes once; without it every number is a row.
     */
    public Cursor mergeQuery(Context context, Uri uri, String selection, boolean onlySms, boolean sortByName,
                             String unikName, String unikNumber, boolean useSearchType) {
        StringBuilder where = new StringBuilder(TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")");
        ArrayList<String> args = new ArrayList<>();
        if (onlySms) {
            where.append(" AND IFNULL(" + TableMergeContacts.COLUMN_NUMBER + ", '') != ''");
        }
        if (!TextUtils.isEmpty(unikName)) {
            where.append(" AND " + TableMergeContacts.COLUMN_DISPLAY_NAME + " LIKE ?");
            args.add("%" + unikName + "%");
        }
        if (!TextUtils.isEmpty(unikNumber)) {
            where.append(" AND " + TableMergeContacts.COLUMN_NUMBER + " LIKE ?");
            args.add("%" + unikNumber + "%");
        }
        if (useSearchType && SearchContactsUtils.isShowOnlyIp()) {
            where.append(" AND " + TableMergeContacts.COLUMN_HAS_IP + " = 1");
        }
        String order = sortByName ? TableMergeContacts.COLUMN_DISPLAY_NAME + " COLLATE NOCASE" : null;
        String[] selectionArgs = args.toArray(new String[0]);
        if (uri != null) {
            return context.getContentResolver().query(uri, null, where.toString(), selectionArgs, order);
        }
        return TMDatabaseHelper.getInstance(context).getWritableDatabase().query(TableMergeContacts.TABLE_MERGE_CONTACTS,
                null, where.toString(), selectionArgs, null, null, order);
    }
}
