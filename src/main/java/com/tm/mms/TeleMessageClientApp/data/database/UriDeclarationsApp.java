/*
 * Holds content URIs and column-name strings for content provider paths. Each nested class pairs a
 * CONTENT_URI with the column names for that path. Two of the paths take their last segment from
 * the table classes TableSplitMsgs and TableSmsSplitMsgIntel.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.net.Uri;

public final class UriDeclarationsApp 
{
	private static final String TAG = "UriDeclarationsApp";
	private static final boolean DEBUG = true;
	private static final boolean LOCAL_LOGV = DEBUG;

	/**
	 * Base authority for the callback and split_msgs URIs. The two split intel URIs write out a
	 * different authority inline, without the trailing .app segment.
	 */
	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider.app";

	public static final class TMCallback
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/callback");
		public static final String MSG_ID = "msg_id";
		public static final String MSG_TS = "timestamp";
		public static final String CALLBACK_NUMBER = "callback_number";
		public static final String THREAD_ID = "thread_id";
	}

	public static final class TMSplitMsg
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TableSplitMsgs.TABLE_SPLIT_MSGS);
		
		public static final String _ID = "_id";
		public static final String THREAD_ID = "thread_id";
		public static final String BODY = "body";
		public static final String MESSAGES_IDS = "msgs_ids";
		public static final String MESSAGES_TS = "msgs_timestamps";
	}
	
	public static final class TMSmsSPreparedplitMsgIntel
	{
		public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider/prepared_split_sms_msg_intel");
		
		public static final String _ID = "_id";
		public static final String THREAD_ID = "thread_id";
		public static final String BODY = "body";
		public static final String MESSAGES_TS = "msgs_timestamps";
		public static final String PART_INDEX = "part_index";
	}
	public static final class TMSmsSplitMsgIntel
	{
		/**
		 * The path comes from TableSmsSplitMsgIntel.TABLE_SPLIT_MSGS and ends in
		 * split_sms_msg_intel, while the prepared variant above uses a literal path and adds a
		 * part_index column.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider/" + TableSmsSplitMsgIntel.TABLE_SPLIT_MSGS);
		
		public static final String _ID = "_id";
		public static final String THREAD_ID = "thread_id";
		public static final String BODY = "body";
		public static final String MESSAGES_IDS = "msgs_ids";
		public static final String MESSAGES_TS = "msgs_timestamps";
		public static final String DATE = "date";
		public static final String UNREAD_COUNT = "unread_count";
	}

}
