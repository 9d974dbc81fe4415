package com.providers;

import android.net.Uri;

/**
 * The app's copy of the platform's Telephony contract: the Uris of the SMS and MMS stores and of
 * their threads. UriChooser maps them onto the store in use.
 */
public final class Telephony {

    private Telephony() {
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }
    }

    public static final class Threads {
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    }
}
