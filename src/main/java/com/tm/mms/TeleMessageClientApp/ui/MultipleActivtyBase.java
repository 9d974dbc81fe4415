/*
 * Shared base for the screens that create a group or a broadcast list. onCreate inflates
 * create_list_screen and sets up the toolbar with the subclass's title, the name hint and the
 * icon. It then attaches one TextWatcher to both the name field and the recipients editor, so any
 * edit calls updateOkButtonState. Recipients arrive either from the compose screen through
 * addContacts or from the contact picker through onActivityResult; both add to the editor rather
 * than replacing its contents.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateListInterface;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;

import java.util.ArrayList;

/**
 * The base of the screens that make a group or a broadcast list: its icon, its name, its
 * recipients (typed, or picked with the add button) and the accept action, kept up to date as
 * they change.
 */
public abstract class MultipleActivtyBase extends ActivityBase implements CreateListInterface {
    /**
     * onActivityResult matches this request code, so a contact picker must be started for result
     * with it.
     */
    private static final int PICK_CONTACTS = 18;

    protected RecipientsEditor mRecipientsEditor;
    protected EditText listName;
    protected String _draftText;
    /** The recipients that the compose screen handed over. */
    protected ArrayList<ContactData> _contactsFromCompose;

    /**
     * One watcher serves both fields; only afterTextChanged acts, re-evaluating the accept button
     * after each edit.
     */
    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateOkButtonState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_list_screen);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getStringTitle());
        listName = (EditText) findViewById(R.id.listName);
        listName.setHint(getHintString());
        mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
        // initIcon gets the saved state and runs before the watchers are attached.
        initIcon(savedInstanceState);
        // The watchers are added last, so the setup steps above never call updateOkButtonState.
        listName.addTextChangedListener(mWatcher);
        mRecipientsEditor.addTextChangedListener(mWatcher);
    }

    /** Whether the picker offers distribution lists too. */
    protected abstract boolean showDistributionList();

    /** Shows the screen's icon (R.id.groupIcon). */
    protected abstract void initIcon(Bundle savedInstanceState);

    /**
     * Empty by default; each subclass decides when accept is enabled.
     */
    @Override
    public void updateOkButtonState() {
    }

    /** Takes the recipients that the compose screen handed over ("selected_contacts"). */
    @SuppressWarnings("unchecked")
    protected void addContacts(Intent intent) {
        // Keeps the handed-over list in _contactsFromCompose as well as adding it to the editor;
        // if the extra is missing, the field stays null and the editor is unchanged.
        _contactsFromCompose = (ArrayList<ContactData>) intent.getSerializableExtra(InfoListActivity.SELECTED_CONTACTS_COMPONENT);
        if (_contactsFromCompose != null) {
            mRecipientsEditor.addRecipients(_contactsFromCompose);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data and other request codes are ignored here, though super
        // still receives them all.
        if (requestCode == PICK_CONTACTS && resultCode == RESULT_OK && data != null) {
            ArrayList<ContactData> picked = (ArrayList<ContactData>) data.getSerializableExtra(InfoListActivity.SELECTED_CONTACTS_COMPONENT);
            if (picked != null) {
                mRecipientsEditor.addRecipients(picked);
            }
        }
    }
}
