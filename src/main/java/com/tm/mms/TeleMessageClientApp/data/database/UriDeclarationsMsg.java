/*
 * Builds each Uri once, at class load, by appending a path to TMContentProvider.CONTENT_URI, so
 * all of them sit under that one provider. Readers of the thread list take MESSAGES_PROJECTION as
 * their column set.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.net.Uri;

import com.providers.Telephony;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;

/**
 * The Uris of the app's own message store (TMContentProvider).
 */
public class UriDeclarationsMsg {

	public static final class TMSms
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(TMContentProvider.CONTENT_URI, "sms");

		public static final class Inbox
		{
			/**
			 * Path sms/inbox, a child of the sms path above.
			 */
			public static final Uri CONTENT_URI = Uri.withAppendedPath(TMContentProvider.CONTENT_URI, "sms/inbox");
		}
	}

	public static final class TMMms
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(TMContentProvider.CONTENT_URI, "mms");

		/** Whether the address is an e-mail address rather than a number. */
		public static boolean isEmailAddress(String address)
		{
			// Delegates wholly to Telephony.Mms.isEmailAddress, so the answer is whatever that
			// returns for the string.
			return Telephony.Mms.isEmailAddress(address);
		}
	}

	/**
	 * The projection mixes sms columns (body, type, status) with mms ones (sub, m_type, msg_box,
	 * st, m_size) in a single column list.
	 */
	public static final class TMThreads
	{
		/** The thread list (the threads table). */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(TMContentProvider.CONTENT_URI, "complete_thread");
		/** The columns of a conversation's message list. */
		public static final String[] MESSAGES_PROJECTION = {"transport_type", "_id", "thread_id", "address", "body", "date",
				"date_sent", "read", "type", "status", "locked", "server_msg_id", "tm_msg_type", "tm_ip_msg_status",
				"tm_pending_status", "reply_to_server_msg_id", "sub", "m_type", "msg_box", "st", "m_size"};
	}
}
