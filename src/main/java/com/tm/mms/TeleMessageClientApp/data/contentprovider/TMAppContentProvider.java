/*
 * Serves the app's SQLCipher tables and merged-contact views to content resolvers under one
 * authority. A static UriMatcher turns each request URI into an integer code, and query, insert,
 * update, delete and getType each switch on that code. Table codes resolve to a table name used
 * against the database from the TMDatabaseHelper singleton. Query first checks the projection
 * against the table's column list, and three codes bypass tables: two build cursors through
 * MergeContactManager and one returns an EmptyCursor. Query cursors watch the request URI, and
 * successful inserts, updates and most deletes call notifyChange so those cursors see the change.
 * Any URI the matcher does not know makes every entry point throw IllegalArgumentException.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableCMAS;
import com.tm.mms.TeleMessageClientApp.data.database.TableCallback;
import com.tm.mms.TeleMessageClientApp.data.database.TableContactsInGroups;
import com.tm.mms.TeleMessageClientApp.data.database.TableDistributionData;
import com.tm.mms.TeleMessageClientApp.data.database.TableDistributionMembers;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.data.database.TableHasIpCapability;
import com.tm.mms.TeleMessageClientApp.data.database.TableMergeContacts;
import com.tm.mms.TeleMessageClientApp.data.database.TableMsgStatus;
import com.tm.mms.TeleMessageClientApp.data.database.TablePhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.database.TablePriority;
import com.tm.mms.TeleMessageClientApp.data.database.TableSplitMsgs;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreadInfo;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.apache.commons.lang.ArrayUtils;

/**
 * Provider whose entry points share only the static URIMatcher and the database singleton, so a
 * new table needs a path constant, a matcher registration and a case in query, insert, delete,
 * update, checkColumns and, if MIME lookup is wanted, getType.
 */
public class TMAppContentProvider extends ContentProvider {
    /**
     * Authority every registered path hangs off; the public content URIs below are built from it,
     * so changing it changes all of them together.
     */
    private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider.app";
    private static final String CALLBACK_BASE_PATH = "callback";
    private static final String PRIORITY_BASE_PATH = "priority";
    private static final String THREAD_INFO_BASE_PATH = "thread_info";
    private static final String CMAS_BASE_PATH = "cmas";
    private static final String SPLIT_MSGS_BASE_PATH = "split_msgs";
    private static final String TM_CONTACTS_BASE_PATH = "tm_contacts";
    private static final String TM_GROUPS_BASE_PATH = "groups";
    private static final String TM_GROUP_CONTACTS_BASE_PATH = "table_group_members";
    private static final String TM_MERGE_BASE_PATH = "mergeContacts";
    private static final String TM_MERGE_DETAILS_BASE_PATH = "allContactsFragment";
    /**
     * Differs from TM_MERGE_DETAILS_BASE_PATH only by its suffix; the matcher compares whole path
     * segments, so the two URIs get distinct codes and never collide.
     */
    private static final String TM_EMPTY_BASE_PATH = "allContactsFragment_empty";

    private static final String TM_DISTRIBUTION_DATA_PATH = "distribution_data";
    /**
     * Path for a read-only join view: only query and checkColumns handle its code, so insert,
     * update and delete reject it as an unknown URI.
     */
    public static final String TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH = "join_distribution_data_distribution_memebers_tables";
    private static final String TM_DISTRIBUTION_MEMBERS_PATH = "distribution_members";
    /**
     * The four message status path constants hold the same string, so the four content URIs built
     * from them are equal; every switch maps each of their codes to table_msg_status, so any of
     * them reaches the same table.
     */
    public static final String TM_MESSAGE_STATUS_READ_PATH = "table_msg_status";
    public static final String TM_MESSAGE_STATUS_DELIVERED_PATH = "table_msg_status";
    public static final String TM_MESSAGE_STATUS_SENT_PATH = "table_msg_status";
    public static final String TM_MESSAGE_STATUS_ALL_PATH = "table_msg_status";
    /**
     * Path of the IP capability table; the constant is public, while the matcher code that pairs
     * with it stays private.
     */
    public static final String TM_HAS_IP_CAPABILITY_PATH = "table_has_ip_capability";

    /**
     * UriMatcher code for the phone id cache table
     **/
    private static final int TM_PHONE_CACHE = 19;
    private static final String TM_PHONE_ID_PATH = "phone_cache_id";
    /**
     * MIME type string for the phone id cache; getType answers that code with the bare path
     * instead of this constant.
     */
    public static final String TM_PHONE_ID_TYPE = "vnd.android.cursor.item/phone_cache_id";
    /**
     * Matcher codes must be distinct within this class, since each switch below uses them as case
     * labels; 11 to 23 are taken, with each name bound to one path in the static block.
     */
    private static final int TM_HAS_IP_CAPABILITY_DIR = 18;
    private static final int TM_MESSAGE_STATUS_DELIVERED = 15;
    private static final int TM_MESSAGE_STATUS_READ = 14;
    private static final int TM_MESSAGE_STATUS_SENT = 16;
    private static final int TM_MESSAGE_STATUS_ALL = 17;
    private static final int TM_DIST_DATA_JOIN_DIST_MEMBERS = 13;
    private static final int TM_DISTRIBUTION_DATA = 12;
    private static final int TM_DISTRIBUTION_MEMBERS = 11;
    // used for the UriMatcher
    private static final int CALLBACK_DIR = 1;
    private static final int PRIORITY_DIR = 2;
    private static final int THREAD_INFO_DIR = 3;
    private static final int CMAS_DIR = 4;
    private static final int SPLIT_MSGS_DIR = 5;
    private static final int TM_CONTACTS_DIR = 6;
    private static final int TM_GROUP_DIR = 7;
    private static final int TM_GROUP_CONTACTS_DIR = 8;
    /**
     * Code for the merged-contacts cursor built by MergeContactManager rather than read from a
     * single table.
     */
    private static final int TM_MERGE_CONTACTS_CURSOR = 9;

    /**
     * UriMatcher constant id
     **/
    private static final int TM_MERGE_CONTACTS_DETAILS_CURSOR = 10;

    /**
     * UriMatcher constants
     **/
    private static final int MERGE_CONTACTS_DIR = 20;
    /**
     * Code for the temporary merge table; reads, writes and column checks all use the same column
     * list as merge_contacts.
     */
    private static final int MERGE_TEMP_DIR = 21;
    /**
     * Code that reads merge_contacts grouped by group_id, giving one row per group.
     */
    private static final int MERGE_CONTACTS_DIR_UNIK = 22;
    private static final int TM_EMPTY_DETAILS_CURSOR = 23;
    private static final String MERGE_CONTACTS_BASE_PATH = "merge_contacts";
    private static final String MERGE_TEMP_BASE_PATH = "merge_contacts_temp";
    /**
     * Path for the grouped merge_contacts read; MERGE_CONTACTS_UNIK_URI built from it is also
     * passed to MergeContactManager by the merged-contacts query.
     */
    private static final String MERGE_CONTACTS_UNIK_PATH = "unik_name";
    /**
     * MIME type constants
     **/
    public static final String CALLBACK_ITEM_TYPE = "vnd.android.cursor.item/callback";
    public static final String PRIORITY_ITEM_TYPE = "vnd.android.cursor.item/priority";
    public static final String THREAD_INFO_ITEM_TYPE = "vnd.android.cursor.item/thread_info";
    public static final String CMAS_ITEM_TYPE = "vnd.android.cursor.item/cmas";
    public static final String SPLIT_MSGS_ITEM_TYPE = "vnd.android.cursor.item/split_msgs";
    public static final String TM_CONTACTS_ITEM_TYPE = "vnd.android.cursor.item/tm_contacts";
    public static final String TM_GROUPS_ITEM_TYPE = "vnd.android.cursor.item/groups";
    public static final String TM_GROUP_CONTACTS_ITEM_TYPE = "vnd.android.cursor.item/table_group_members";

    public static final String TM_DISTRIBUTION_ITEM_TYPE = "vnd.android.cursor.item/distribution_members";
    public static final String TM_DISTRIBUTION_DATA_ITEM_TYPE = "vnd.android.cursor.item/distribution_data";

    public static final String MERGE_CONTACTS_ITEM_TYPE = "vnd.android.cursor.item/merge_contacts";
    public static final String MERGE_TEMP_ITEM_TYPE = "vnd.android.cursor.item/merge_contacts_temp";
    public static final String MERGE_CONTACTS_UNIK_TYPE = "vnd.android.cursor.item/unik_name";

    /**
     * Root URI of the authority; no path is registered for it, so the matcher returns NO_MATCH for
     * it.
     */
    private static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/");
    // Base URIs for data
    public static final Uri CALLBACK_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + CALLBACK_BASE_PATH);
    public static final Uri PRIORITY_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + PRIORITY_BASE_PATH);
    public static final Uri THREAD_INFO_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + THREAD_INFO_BASE_PATH);
    public static final Uri CMAS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + CMAS_BASE_PATH);
    public static final Uri SPLIT_MSGS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + SPLIT_MSGS_BASE_PATH);
    public static final Uri TM_CONTACTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_CONTACTS_BASE_PATH);

    public static final Uri MERGE_CONTACTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + MERGE_CONTACTS_BASE_PATH);
    public static final Uri MERGE_CONTACTS_UNIK_URI = Uri.parse("content://"
            + AUTHORITY + "/" + MERGE_CONTACTS_UNIK_PATH);

    public static final Uri MERGE_TEMP_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + MERGE_TEMP_BASE_PATH);

    public static final Uri TM_PHONE_ID_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_PHONE_ID_PATH);

    public static final Uri TM_GROUPS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_GROUPS_BASE_PATH);
    public static final Uri TM_GROUP_CONTACTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_GROUP_CONTACTS_BASE_PATH);
    public static final Uri TM_MERGE_CONTACTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_MERGE_BASE_PATH);

    public static final Uri TM_MERGE_DETAILS_CONTACTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_MERGE_DETAILS_BASE_PATH);

    public static final Uri TM_EMPTY_CONTACTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_EMPTY_BASE_PATH);


    /**
     * Distribution URIs: members and data are full tables, while the join URI is query-only.
     */
    public static final Uri TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_DISTRIBUTION_MEMBERS_PATH);
    public static final Uri TM_DISTRIBUTION_DATA_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_DISTRIBUTION_DATA_PATH);
    public static final Uri TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH);
    /**
     * These four URIs compare equal because their paths are the same string.
     */
    public static final Uri TM_MESSAGE_STATUS_READ_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_MESSAGE_STATUS_READ_PATH);
    public static final Uri TM_MESSAGE_STATUS_DELIVERED_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_MESSAGE_STATUS_DELIVERED_PATH);
    public static final Uri TM_MESSAGE_STATUS_SENT_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_MESSAGE_STATUS_SENT_PATH);
    public static final Uri TM_MESSAGE_STATUS_PATH_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_MESSAGE_STATUS_ALL_PATH);
    /**
     * URI for the IP capability table, handled by query, insert, update, delete and getType.
     */
    public static final Uri TM_HAS_IP_CAPABILITY_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TM_HAS_IP_CAPABILITY_PATH);
    /**
     * Log tag, the simple class name, used by insert for its success and failure messages.
     */
    private static String TAG = TMAppContentProvider.class.getSimpleName();
    /**
     * Root matcher; a URI that fits no registered path yields NO_MATCH, which falls to the default
     * case of every switch and throws.
     */
    private static final UriMatcher URIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Registrations use fixed paths with no wildcard segment, so an item URI such as
        // .../callback/42 (the form insert returns) does not match any code.
        URIMatcher.addURI(AUTHORITY, CALLBACK_BASE_PATH, CALLBACK_DIR);
        URIMatcher.addURI(AUTHORITY, PRIORITY_BASE_PATH, PRIORITY_DIR);
        URIMatcher.addURI(AUTHORITY, THREAD_INFO_BASE_PATH, THREAD_INFO_DIR);
        URIMatcher.addURI(AUTHORITY, CMAS_BASE_PATH, CMAS_DIR);
        URIMatcher.addURI(AUTHORITY, SPLIT_MSGS_BASE_PATH, SPLIT_MSGS_DIR);
        URIMatcher.addURI(AUTHORITY, TM_CONTACTS_BASE_PATH, TM_CONTACTS_DIR);

        URIMatcher.addURI(AUTHORITY, TM_GROUPS_BASE_PATH, TM_GROUP_DIR);
        URIMatcher.addURI(AUTHORITY, TM_GROUP_CONTACTS_BASE_PATH, TM_GROUP_CONTACTS_DIR);
        URIMatcher.addURI(AUTHORITY, TM_MERGE_BASE_PATH, TM_MERGE_CONTACTS_CURSOR);

        URIMatcher.addURI(AUTHORITY, TM_MERGE_DETAILS_BASE_PATH, TM_MERGE_CONTACTS_DETAILS_CURSOR);

        URIMatcher.addURI(AUTHORITY, TM_DISTRIBUTION_MEMBERS_PATH, TM_DISTRIBUTION_MEMBERS);

        URIMatcher.addURI(AUTHORITY, TM_DISTRIBUTION_DATA_PATH, TM_DISTRIBUTION_DATA);

        URIMatcher.addURI(AUTHORITY, TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH, TM_DIST_DATA_JOIN_DIST_MEMBERS);

        // These four calls register one identical path; the message status switches treat all four
        // codes the same way, so the code that is matched does not change which table is used.
        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_READ_PATH, TM_MESSAGE_STATUS_READ);

        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_DELIVERED_PATH, TM_MESSAGE_STATUS_DELIVERED);

        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_SENT_PATH, TM_MESSAGE_STATUS_SENT);

        URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_ALL_PATH, TM_MESSAGE_STATUS_ALL);

        URIMatcher.addURI(AUTHORITY, TM_HAS_IP_CAPABILITY_PATH, TM_HAS_IP_CAPABILITY_DIR);

        URIMatcher.addURI(AUTHORITY, TM_PHONE_ID_PATH, TM_PHONE_CACHE);

        URIMatcher.addURI(AUTHORITY, MERGE_CONTACTS_BASE_PATH, MERGE_CONTACTS_DIR);

        URIMatcher.addURI(AUTHORITY, MERGE_TEMP_BASE_PATH, MERGE_TEMP_DIR);

        URIMatcher.addURI(AUTHORITY, MERGE_CONTACTS_UNIK_PATH, MERGE_CONTACTS_DIR_UNIK);

        // Empty-cursor path registered last; its code is handled only by query and by
        // checkColumns, which accepts it without checking columns.
        URIMatcher.addURI(AUTHORITY, TM_EMPTY_BASE_PATH, TM_EMPTY_DETAILS_CURSOR);

    }

    /**
     * Only sets up the app's Log helper with the provider context; the database is opened lazily
     * by each data call through TMDatabaseHelper.getInstance.
     */
    @Override
    public boolean onCreate() {

        Log.createInstance(getContext());
        return false;
    }

    /**
     * Gets data according to the uri data type.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String _selection, String[] selectionArgs, String sortOrder) {
        // Uisng SQLiteQueryBuilder
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Validation runs before any branch, so an unknown URI or a projection column missing from
        // the table's list throws before the database is touched; the merge and empty codes skip
        // the column check.
        checkColumns(uri, projection);

        Cursor cursor = null;
        // Keeps the caller's selection text; the merged-contact branches pass it to
        // MergeContactManager as its query string rather than as a SQL WHERE clause.
        String originalQueryString = _selection;
        int uriType = URIMatcher.match(uri);
        // Stays null except for the grouped merge_contacts code, and picks which of the two query
        // calls below runs.
        String groupByValue = null;

        /**
         * Handle uris for merged contacts table
         */
        if (uriType == TM_MERGE_CONTACTS_CURSOR) {
            // selectionArgs are read by position here: [0] parsed as an int type, [1] a name, [2]
            // a number; e.g. {"2","x"} gives wantedType 2, unikName "x" and unikNumber null.
            int wantedType = 0;
            String unikName = null;
            String unikNumber = null;
            if (selectionArgs != null && selectionArgs.length > 0) {
                // Integer.valueOf throws NumberFormatException if the first argument is not an
                // integer string, so callers must always send a numeric first element.
                wantedType = Integer.valueOf(selectionArgs[0]);
                if (selectionArgs.length > 1) {
                    unikName = selectionArgs[1];
                }
                if (selectionArgs.length > 2) {
                    unikNumber = selectionArgs[2];
                }
            }
            // Runs before mergeQuery with the parsed type; wantedType stays 0 when no
            // selectionArgs are given.
            SearchContactsUtils.shouldShowOnlyIp(getContext(), wantedType);
            MergeContactManager mergeContactManager = MergeContactManager.getInstance();
            // Builds the merged cursor through the MergeContactManager singleton, passing
            // MERGE_CONTACTS_UNIK_URI, the raw selection text and the optional name and number;
            // the boolean arguments are fixed for this code.
            cursor = mergeContactManager.mergeQuery(getContext(),
                    MERGE_CONTACTS_UNIK_URI,
                    originalQueryString,
                    false,
                    true,
                    unikName,
                    unikNumber,
                    true);
        } else if (uriType == TM_MERGE_CONTACTS_DETAILS_CURSOR) {
            // The local is named isDialerQuery but holds FlavorConfig's isDefaultSms result for
            // this context.
            boolean isDialerQuery = FlavorConfig.instance().isDefaultSms(getContext());
            boolean needShowSms;
            // True only when isDefaultSms is false and at least one holds:
            // WebRtcHelper.isDialerQuery(), no voice call flag, or no enterprise number. E.g.
            // isDefaultSms false, isDialerQuery false, voice flag true, enterprise number missing
            // gives true.
            needShowSms = !isDialerQuery
                    && (WebRtcHelper.isDialerQuery()
                    || !WebRtcHelper.isDialerQuery() && !CommonUtils.getVoiceCallFlag(getContext())
                    || !WebRtcHelper.isDialerQuery() && !CommonUtils.hasEnterpriseNumber(getContext()));
            String unikName = null;
            String unikNumber = null;
            // Same positional layout as the merged-contacts branch: [1] name and [2] number, with
            // [0] required to parse as an integer when present.
            if (selectionArgs != null && selectionArgs.length > 0) {
                Integer showOnlyIpInt = Integer.valueOf(selectionArgs[0]);
                if (selectionArgs.length > 1) {
                    unikName = selectionArgs[1];
                }
                if (selectionArgs.length > 2) {
                    unikNumber = selectionArgs[2];
                }
            }
            boolean onlySms = needShowSms;
            // Any non-empty projection forces onlySms to true whatever needShowSms computed; a
            // null or empty projection keeps the computed value.
            if (projection != null && projection.length > 0) {
                onlySms = true;
            }
            MergeContactManager mergeContactManager = MergeContactManager.getInstance();
            // Unlike the branch above, this passes a null URI and false as the last flag, with
            // onlySms as the fourth argument.
            cursor = mergeContactManager.mergeQuery(getContext(),
                    null,
                    originalQueryString,
                    onlySms,
                    true,
                    unikName,
                    unikNumber,
                    false);
        } else if (uriType == TM_EMPTY_DETAILS_CURSOR) {
            // Fixed empty result for the empty-details path; no database access and no column
            // check.
            cursor = new EmptyCursor();
        } else {
            String tableName;

            // Maps each table code to its table name; the merge cursor codes never get here, and
            // codes without a case, such as the root URI, throw.
            switch (uriType) {
                case CALLBACK_DIR:
                    tableName = "callback";
                    break;
                case PRIORITY_DIR:
                    tableName = "priority";
                    break;
                case THREAD_INFO_DIR:
                    tableName = "thread_info";
                    break;
                case CMAS_DIR:
                    tableName = "cmas";
                    break;
                case SPLIT_MSGS_DIR:
                    tableName = "split_msgs";
                    break;
                case TM_CONTACTS_DIR:
                    tableName = "tm_contacts";
                    break;
                case TM_GROUP_DIR:
                    tableName = "groups";
                    break;
                case TM_GROUP_CONTACTS_DIR:
                    tableName = "table_group_members";
                    break;
                case TM_DISTRIBUTION_MEMBERS:
                    tableName = "distribution_members";
                    break;
                case TM_DISTRIBUTION_DATA:
                    tableName = "distribution_data";
                    break;
                case TM_DIST_DATA_JOIN_DIST_MEMBERS:
                    // Join source string: the left join keeps every distribution_data row, and
                    // member columns come back null for a distribution with no members.
                    tableName = "distribution_data LEFT JOIN distribution_members ON distribution_data._id = distribution_members.distribution_id";
                    break;
                case TM_MESSAGE_STATUS_READ:
                    tableName = "table_msg_status";
                    break;
                case TM_MESSAGE_STATUS_DELIVERED:
                    tableName = "table_msg_status";
                    break;
                case TM_MESSAGE_STATUS_SENT:
                    tableName = "table_msg_status";
                    break;
                case TM_MESSAGE_STATUS_ALL:
                    tableName = "table_msg_status";
                    break;
                case TM_HAS_IP_CAPABILITY_DIR:
                    tableName = "table_has_ip_capability";
                    break;
                case TM_PHONE_CACHE:
                    tableName = "phone_cache_id";
                    break;
                case MERGE_CONTACTS_DIR_UNIK:
                    tableName = "merge_contacts";
                    // Groups rows by group_id so each group appears once in the result.
                    groupByValue = "group_id";
                    break;
                case MERGE_CONTACTS_DIR:
                    tableName = "merge_contacts";
                    break;
                case MERGE_TEMP_DIR:
                    tableName = "merge_contacts_temp";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // The table string may be a whole join expression, as for the distribution join code,
            // since the builder uses it as the FROM clause.
            queryBuilder.setTables(tableName);

            // Reads go through the writable handle from the shared helper, the same one insert,
            // update and delete use.
            SQLiteDatabase db = TMDatabaseHelper.getInstance(this.getContext())
                    .getWritableDatabase();
            if (groupByValue == null) {
                // groupByValue is null on this path, so no GROUP BY is applied; caller selection,
                // args and sort order pass straight through.
                cursor = queryBuilder.query(db, projection, _selection, selectionArgs,
                        groupByValue, null, sortOrder);
            } else {
                String groupBy;
                String GROUP_BY_ADVANCE = "MIN(_id)";
                String[] columns = new String[TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS.length + 1];
                for (int i = 0; i < TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS.length; i++) {
                    columns[i] = TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS[i];
                }
                groupBy = groupByValue;
                columns[columns.length - 1] = GROUP_BY_ADVANCE;

                // Grouped read for the unik code: caller projection, selection and sort order,
                // with GROUP BY group_id and no HAVING clause.
                cursor = queryBuilder.query(db, projection, _selection, selectionArgs,
                        groupBy, null, sortOrder);
            }
        }
        // A null cursor is returned as is, without registration.
        if (cursor != null) {
            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Gets data type to be processed according to the given uri.
     */
    @Override
    public String getType(Uri uri) {

        // Callback returns its item MIME constant; the other listed codes return their bare path
        // string, e.g. PRIORITY_DIR gives "priority".
        String result;
        switch (URIMatcher.match(uri)) {
            case CALLBACK_DIR:
                result = CALLBACK_ITEM_TYPE;
                break;
            case PRIORITY_DIR:
                result = PRIORITY_BASE_PATH;
                break;
            case THREAD_INFO_DIR:
                result = THREAD_INFO_BASE_PATH;
                break;
            case CMAS_DIR:
                result = CMAS_BASE_PATH;
                break;
            case SPLIT_MSGS_DIR:
                result = SPLIT_MSGS_BASE_PATH;
                break;
            case TM_CONTACTS_DIR:
                result = TM_CONTACTS_BASE_PATH;
                break;
            case TM_GROUP_DIR:
                result = TM_GROUPS_BASE_PATH;
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                result = TM_HAS_IP_CAPABILITY_PATH;
                break;
            case TM_PHONE_CACHE:
                result = TM_PHONE_ID_PATH;
                break;
            case MERGE_CONTACTS_DIR_UNIK:
                result = MERGE_CONTACTS_UNIK_PATH;
                break;
            case MERGE_CONTACTS_DIR:
                result = MERGE_CONTACTS_BASE_PATH;
                break;
            case MERGE_TEMP_DIR:
                result = MERGE_TEMP_BASE_PATH;
                break;
            case TM_GROUP_CONTACTS_DIR:
                result = TM_GROUP_CONTACTS_BASE_PATH;
                break;
            // Distribution, message status, merge cursor and empty codes have no case here, so
            // asking their type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return result;
    }

    private String concatenateSelection(String selection, String _selection) {
        if (TextUtils.isEmpty(selection) && TextUtils.isEmpty(_selection))
            return "";
        if (TextUtils.isEmpty(selection))
            return _selection;
        else if (TextUtils.isEmpty(_selection))
            return selection;
        else
            return "((" + selection + ") AND (" + _selection + "))";
    }

    /**
     * Inserts data to database
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null if the insert fails, so callers must check for null instead of expecting a
        // URI.
        Uri result = null;

        SQLiteDatabase db = TMDatabaseHelper.getInstance(this.getContext())
                .getWritableDatabase();

        String tableName;
        // Only writable tables have cases; the join, merge cursor, empty and unik codes fall to
        // default and throw.
        switch (URIMatcher.match(uri)) {
            case CALLBACK_DIR:
                tableName = "callback";
                break;
            case PRIORITY_DIR:
                tableName = "priority";
                break;
            case THREAD_INFO_DIR:
                tableName = "thread_info";
                break;
            case CMAS_DIR:
                tableName = "cmas";
                break;
            case SPLIT_MSGS_DIR:
                tableName = "split_msgs";
                break;
            case TM_CONTACTS_DIR:
                tableName = "tm_contacts";
                break;
            case TM_GROUP_DIR:
                tableName = "groups";
                break;
            case TM_GROUP_CONTACTS_DIR:
                tableName = "table_group_members";
                break;
            case TM_MESSAGE_STATUS_READ:
                tableName = "table_msg_status";
                break;
            case TM_DISTRIBUTION_MEMBERS:
                tableName = "distribution_members";
                break;
            case TM_DISTRIBUTION_DATA:
                tableName = "distribution_data";
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
                tableName = "table_msg_status";
                break;
            case TM_MESSAGE_STATUS_SENT:
                tableName = "table_msg_status";
                break;
            case TM_MESSAGE_STATUS_ALL:
                tableName = "table_msg_status";
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                tableName = "table_has_ip_capability";
                break;
            case TM_PHONE_CACHE:
                tableName = "phone_cache_id";
                break;
            case MERGE_CONTACTS_DIR:
                tableName = "merge_contacts";
                break;
            case MERGE_TEMP_DIR:
                tableName = "merge_contacts_temp";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The null column hack means an empty ContentValues is passed to the database as is; the
        // database call gives -1 on failure, which the check below catches.
        long _id = db.insert(tableName, null, values);

        // Row ids of zero or less count as failure; the error log then prints the full values.
        if (_id > 0) {
            // Builds the new row's URI by appending the id, e.g. .../callback plus id 42 gives
            // .../callback/42; the matcher has no pattern for that form, so it only serves as an
            // identifier and notification target.
            result = Uri.parse(uri.toString() + "/" + _id);

            // 2 = verbose log level
            if (Log.isLoggable(TAG, 2))
                Log.d(TAG, "insert " + uri + " succeeded");

            // Notifies on the new row's URI rather than the table URI; failures send no
            // notification.
            getContext().getContentResolver().notifyChange(result, null);
        } else {
            /* insertion failed */
            Log.e(TAG, "insert: failed! " + values.toString());
        }

        //noinspection ConstantConditions
        return result;
    }

    /**
     * Deletes data from database
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The where clause and its args pass straight to the database; a null selection removes
        // every row of the chosen table.
        SQLiteDatabase db = TMDatabaseHelper.getInstance(this.getContext())
                .getWritableDatabase();

        int numRows;
        // Deletes notify observers by default, even when no rows were removed.
        boolean notify = true;
        switch (URIMatcher.match(uri)) {
            case CALLBACK_DIR:
                numRows = db.delete("callback", selection,
                        selectionArgs);
                break;
            case PRIORITY_DIR:
                numRows = db.delete("priority", selection,
                        selectionArgs);
                break;
            case THREAD_INFO_DIR:
                numRows = db.delete("thread_info",
                        selection, selectionArgs);
                break;
            case CMAS_DIR:
                numRows = db.delete("cmas", selection,
                        selectionArgs);
                break;
            case SPLIT_MSGS_DIR:
                numRows = db.delete("split_msgs",
                        selection, selectionArgs);
                break;
            case TM_CONTACTS_DIR:
                numRows = db.delete("tm_contacts", selection,
                        selectionArgs);
                // Deleting from tm_contacts is the one case that sends no change notification, so
                // cursors on that URI are not re-queried by the delete itself.
                notify = false;
                break;
            case TM_GROUP_DIR:
                numRows = db.delete("groups", selection,
                        selectionArgs);
                break;
            case TM_GROUP_CONTACTS_DIR:
                numRows = db.delete("table_group_members", selection,
                        selectionArgs);
                break;
            case TM_DISTRIBUTION_MEMBERS:
                numRows = db.delete("distribution_members", selection,
                        selectionArgs);
                break;
            case TM_DISTRIBUTION_DATA:
                numRows = db.delete("distribution_data", selection,
                        selectionArgs);
                break;
            case TM_MESSAGE_STATUS_READ:
                numRows = db.delete("table_msg_status", selection,
                        selectionArgs);
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
                numRows = db.delete("table_msg_status", selection,
                        selectionArgs);
                break;
            case TM_MESSAGE_STATUS_SENT:
                numRows = db.delete("table_msg_status", selection,
                        selectionArgs);
                break;
            case TM_MESSAGE_STATUS_ALL:
                numRows = db.delete("table_msg_status", selection,
                        selectionArgs);
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                numRows = db.delete("table_has_ip_capability", selection,
                        selectionArgs);
                break;
            case TM_PHONE_CACHE:
                numRows = db.delete("phone_cache_id", selection,
                        selectionArgs);
                break;
            case MERGE_CONTACTS_DIR:
                numRows = db.delete("merge_contacts", selection,
                        selectionArgs);
                break;
            case MERGE_TEMP_DIR:
                numRows = db.delete("merge_contacts_temp", selection,
                        selectionArgs);
                break;
            default:
                // Join, merge cursor, empty and unik codes cannot be deleted through and throw
                // here.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notification goes to the request URI, whatever count was returned.
        if (notify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // Count reported by the database for the matched table and where clause.
        return numRows;
    }

    /**
     * Updates the table data according to the uri data type.
     */
    @Override
    public int update(Uri uri, ContentValues values, String s, String[] strings) {
        // The parameter s is the where clause and strings its args, both passed unchanged; a null
        // s updates every row of the table.
        SQLiteDatabase db = TMDatabaseHelper.getInstance(this.getContext())
                .getWritableDatabase();

        int numRows;
        // Same writable table set as insert and delete; read-only and cursor-only codes throw.
        switch (URIMatcher.match(uri)) {
            case CALLBACK_DIR:
                numRows = db.update("callback", values, s,
                        strings);
                break;
            case PRIORITY_DIR:
                numRows = db.update("priority", values, s,
                        strings);
                break;
            case THREAD_INFO_DIR:
                numRows = db.update("thread_info",
                        values, s, strings);
                break;
            case CMAS_DIR:
                numRows = db.update("cmas", values, s, strings);
                break;
            case SPLIT_MSGS_DIR:
                numRows = db.update("split_msgs",
                        values, s, strings);
                break;
            case TM_CONTACTS_DIR:
                numRows = db.update("tm_contacts", values, s,
                        strings);
                break;
            case TM_GROUP_DIR:
                numRows = db.update("groups", values, s,
                        strings);
                break;
            case TM_GROUP_CONTACTS_DIR:
                numRows = db.update("table_group_members", values, s,
                        strings);
                break;
            case TM_MESSAGE_STATUS_READ:
                numRows = db.update("table_msg_status", values, s,
                        strings);
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
                numRows = db.update("table_msg_status", values, s,
                        strings);
                break;
            case TM_MESSAGE_STATUS_SENT:
                numRows = db.update("table_msg_status", values, s,
                        strings);
                break;
            case TM_MESSAGE_STATUS_ALL:
                numRows = db.update("table_msg_status", values, s,
                        strings);
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                numRows = db.update("table_has_ip_capability", values, s,
                        strings);
                break;
            case TM_PHONE_CACHE:
                numRows = db.update("phone_cache_id", values, s,
                        strings);
                break;
            case MERGE_CONTACTS_DIR:
                numRows = db.update("merge_contacts", values, s,
                        strings);
                break;
            case MERGE_TEMP_DIR:
                numRows = db.update("merge_contacts_temp", values, s,
                        strings);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Always notifies, even when zero rows changed, and unlike delete this includes
        // tm_contacts.
        getContext().getContentResolver().notifyChange(uri, null);
        return numRows;
    }

    /**
     * Chooses the allowed column list for the matched code and defers to the set check below; the
     * two merge cursor codes and the empty code are accepted with any projection.
     */
    private void checkColumns(Uri uri, String[] projection) {
        switch (URIMatcher.match(uri)) {
            case CALLBACK_DIR:
                checkColumns(TableCallback.TABLE_CALLBACK_ALL_COLUMNS, projection);
                break;
            case PRIORITY_DIR:
                checkColumns(TablePriority.TABLE_PRIORITY_ALL_COLUMNS, projection);
                break;
            case THREAD_INFO_DIR:
                checkColumns(TableThreadInfo.TABLE_THREAD_INFO_ALL_COLUMNS, projection);
                break;
            case CMAS_DIR:
                checkColumns(TableCMAS.TABLE_CMAS_ALL_COLUMNS, projection);
                break;
            case SPLIT_MSGS_DIR:
                checkColumns(TableSplitMsgs.TABLE_SPLIT_MESSAGES_ALL_COLUMNS, projection);
                break;
            case TM_CONTACTS_DIR:
                checkColumns(TableTMContacts.TABLE_TM_CONTACTS_ALL_COLUMNS, projection);
                break;
            case TM_GROUP_DIR:
                checkColumns(TableGroup.TABLE_GROUP_ALL_COLUMNS, projection);
                break;
            case TM_GROUP_CONTACTS_DIR:
                checkColumns(TableContactsInGroups.TABLE_TM_GROUP_CONTACTS_ALL_COLUMNS, projection);
                break;
            case TM_DISTRIBUTION_DATA:
                checkColumns(TableDistributionData.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
                break;
            case TM_DISTRIBUTION_MEMBERS:
                checkColumns(TableDistributionMembers.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
                break;
            case TM_DIST_DATA_JOIN_DIST_MEMBERS:
                // The join accepts the union of both tables' column lists, which ArrayUtils.addAll
                // joins into one array cast back to String[].
                checkColumns((String[]) ArrayUtils.addAll(TableDistributionData.TABLE_MESSAGE_CONF_ALL_COLUMNS, TableDistributionMembers.TABLE_MESSAGE_CONF_ALL_COLUMNS), projection);
                break;
            case TM_MESSAGE_STATUS_READ:
                checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
                checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
                break;
            case TM_MESSAGE_STATUS_SENT:
                checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
                break;
            case TM_MESSAGE_STATUS_ALL:
                checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
                break;
            case TM_HAS_IP_CAPABILITY_DIR:
                checkColumns(TableHasIpCapability.TABLE_HAS_IP_CAPABILITY_ALL_COLUMNS, projection);
                break;
            case TM_PHONE_CACHE:
                // The phone id cache checks against TABLE_PHONE_CAHCE_COLUMNS, its own list.
                checkColumns(TablePhoneIDCache.TABLE_PHONE_CAHCE_COLUMNS, projection);
                break;
            case MERGE_CONTACTS_DIR_UNIK:
                checkColumns(TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS, projection);
                break;
            case MERGE_CONTACTS_DIR:
                checkColumns(TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS, projection);
                break;
            case MERGE_TEMP_DIR:
                // The temp table is checked against the merge_contacts column list.
                checkColumns(TableMergeContacts.TABLE_MERGE_CONTACTS_ALL_COLUMNS, projection);
                break;
            case TM_MERGE_CONTACTS_CURSOR:
                break;
            case TM_MERGE_CONTACTS_DETAILS_CURSOR:
                break;
            case TM_EMPTY_DETAILS_CURSOR:
                break;
            default:
                // Same throw as the query switch, so an unknown URI fails here first, before query
                // reaches its own switch.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Throws unless every requested column is in the available list; a null projection always
     * passes.
     */
    private void checkColumns(String[] availableColumns,
                              String[] requestedColumns) {
        if (requestedColumns != null) {

            // Both arrays become sets, so duplicate or reordered names do not matter:
            // {"_id","_id"} against {"_id","name"} passes.
            HashSet<String> requestedColumnsSet = new HashSet<>(
                    Arrays.asList(requestedColumns));
            HashSet<String> availableColumnsSet = new HashSet<>(
                    Arrays.asList(availableColumns));

            // Names must match exactly: a qualified or aliased name such as "t._id" fails unless
            // that exact string is in the available list.
            boolean containsAllColums = availableColumnsSet
                    .containsAll(requestedColumnsSet);

            // E.g. requesting {"_id","x"} where "x" is not listed throws, and the message does not
            // say which column was rejected.
            if (!containsAllColums) {
                throw new IllegalArgumentException(
                        "Unknown columns in projection");
            }
        }
    }
}
