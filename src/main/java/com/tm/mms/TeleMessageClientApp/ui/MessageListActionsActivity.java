/*
 * Base screen for message lists that acts on single messages. lockMessage writes the locked column
 * through the content resolver on a new thread, then calls the afterMessageLocked hook.
 * copyTextMessage puts the raw body on the clipboard, and forward opens the compose screen with
 * the body as a draft. Subclasses override afterMessageLocked and showFirstDialog; the hook runs
 * on the worker thread, so any UI work in it must be posted to the main thread.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * A screen that lists messages and acts on the ones selected: star (lock), copy and forward.
 */
public class MessageListActionsActivity extends ActivityBase {

    /** Stars or unstars the message, away from the main thread; afterMessageLocked follows. */
    public void lockMessage(final MessageItem msgItem, final boolean lock) {
        // A plain thread keeps the database write off the main thread; nothing waits for it to
        // finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues(1);
                values.put("locked", lock ? 1 : 0);
                SqliteWrapper.update(MessageListActionsActivity.this, getContentResolver(), msgItem.getmMessageUri(), values, null, null);
                // Runs only after the update returns, still on the worker thread.
                afterMessageLocked();
            }
        }, "lockMessage").start();
    }

    /** Called, on a worker thread, once a message was starred or unstarred. */
    protected void afterMessageLocked() {
    }

    public void copyTextMessage(MessageItem msgItem) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The raw body may be null, unlike getmBody, which is never null.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, msgItem.getMsgBody()));
    }

    /**
     * Opens the message's text as a draft, with a multimedia message's files: to the conversation
     * given, or to recipients still to choose.
     */
    public void forward(Conversation target, MessageItem msgItem) {
        // Without a target, thread id 0 is passed, and the compose screen is left for the user to
        // choose recipients.
        Intent intent = target == null ? ComposeMessageActivity.createIntent(this, 0L)
                : ComposeMessageActivity.createIntent(this, target, 0, null);
        intent.putExtra(ComposeMessageActivityBase.DRAFT, msgItem.getMsgBody());
        if (msgItem.isMms()) {
            // Only an MMS passes its id, so the compose screen can bring over its files; an SMS
            // forwards its text alone.
            intent.putExtra(ComposeMessageActivityBase.FORWARD_MESSAGE_ID, msgItem.getMessageId());
        }
        startActivity(intent);
    }

    /** What to do with the selected messages; a screen with a selection asks it. */
    public void showFirstDialog(boolean all) {
    }
}
