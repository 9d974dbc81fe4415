package com.tm.mms.TeleMessageClientApp.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;

/**
 * The details of a contact card received in a message: its name, numbers and e-mails.
 */
public class AttachedContactDetailsActivityBase extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView details = new TextView(this);
        StringBuilder text = new StringBuilder();
        try {
            Uri uri = Uri.parse(getIntent().getStringExtra(ChatListItemBase.VCARD_ATTACHMENT_URI_KEY));
            for (VCardContact contact : new VCardAttachmentModel(this, uri).getContactInfo()) {
                if (!contact.isImage()) {
                    text.append(contact.getKey()).append(": ").append(contact.getValue()).append('\n');
                }
            }
        } catch (MmsException e) {
            finish();
            return;
        }
        details.setText(text);
        setContentView(details);
    }
}
