package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

/**
 * The new-message notification: how many received messages are unread and, when the preview
 * preference allows, who sent the newest and what it says. It goes away when none is unread.
 */
public class MessagingNotification {
    public static final String CHANNEL_ID = "com.tm.mms.TeleMessageClientApp.semsecure.notification_id";
    public static final int NOTIFICATION_ID = 123;
    private static final Uri UNREAD = Uri.parse("content://mms-sms/conversations");

    /**
     * After new messages came into these threads; the notification tells of every unread message,
     * so it is made as the one-argument form makes it. Told to notify, it plays the sound chosen for
     * the newest one's thread, else the device's default (the channels have none of their own).
     */
    public static void updateNewMessageIndicator(Context context, boolean isStatusMessage, boolean isNew, boolean notify,
                                                 ArrayList<Long> threadIds) {
        updateNewMessageIndicator(context);
        if (notify && threadIds != null && !threadIds.isEmpty()) {
            long threadId = Conversation.get(context, threadIds.get(threadIds.size() - 1), true).getThreadId();
            ThreadObj settings = ThreadsStorage.getInstance(context).getObj(threadId, null);
            String sound = settings == null ? null : settings.getSound();
            CommonUtils.makeSound(context, TextUtils.isEmpty(sound)
                    ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound));
        }
    }

    public static void updateNewMessageIndicator(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), UNREAD, new String[]{"address", "body"},
                "read = 0 AND type = 1", null, "date DESC");
        int unread = 0;
        String address = null;
        String body = null;
        if (c != null) {
            unread = c.getCount();
            if (c.moveToFirst()) {
                address = c.getString(0);
                body = c.getString(1);
            }
            c.close();
        }
        if (unread == 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        String title = unread == 1 ? context.getString(R.string.one_unread_message)
                : unread + " " + context.getString(R.string.unread_messages);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(title)
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (CommonUtils.isShowNotificationPreview(context) && address != null) {
            builder.setContentText(Contact.get(address, true).getName() + ": " + (body == null ? "" : body));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
