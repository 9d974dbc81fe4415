package com.tm.mms.TeleMessageClientApp.data.database;

import android.net.Uri;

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
			public static final Uri CONTENT_URI = Uri.withAppendedPath(TMContentProvider.CONTENT_URI, "sms/inbox");
		}
	}
}
