/*
 * A message body text view that turns web links, phone numbers and e-mail addresses into tappable
 * links, and forwards long presses to the registered ImessageInterface. With no listener
 * registered, the long press is left unconsumed so the view's default handling still runs.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A message's text, with its links, numbers and addresses made clickable; a long press is reported
 * to the message's row.
 */
public class LinkifiedTextView extends TextView {
    private ImessageInterface mMessageInterface;
    private MessageListActionsActivity mActivity;

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mMessageInterface != null) {
                    mMessageInterface.onMessageLongClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * May be set at any time after construction; the long-press listener reads the field when the
     * press happens, so the latest one is used.
     */
    public void setMessageInterface(ImessageInterface messageInterface) {
        mMessageInterface = messageInterface;
    }

    /** The screen the text is on; its links open from there. */
    public void setActivity(MessageListActionsActivity activity) {
        mActivity = activity;
    }
}
