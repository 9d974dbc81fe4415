/*
 * Keeps the recipients as the field's own text, every entry followed by ", ", and remembers in a
 * map which entry names are distribution lists. Every reader splits the current text afresh
 * through entries(), so what the user deleted or typed by hand is what counts, and the map only
 * tells a list name from a number. addRecipients and handleReplaceTextToTiles rewrite the text in
 * that form with the cursor at the end. The getters turn the entries into numbers, list ids,
 * contacts or ContactData.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recipients of a new message or list: numbers typed or picked, and distribution lists, as one
 * comma separated text ("tiles"). A distribution list stands under its name.
 */
public class RecipientsEditor extends EditText {
    /**
     * Follows every entry, the last one too, so further typing starts a new entry.
     */
    private static final String SEPARATOR = ", ";
    /** The distribution lists among the recipients: name to id. */
    private final Map<String, String> mGlobalGroups = new LinkedHashMap<>();

    public RecipientsEditor(Context context) {
        super(context);
    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Splits on commas and semicolons, trims and drops blanks: "111, 222;; 333 " gives 111, 222
     * and 333.
     */
    private List<String> entries() {
        List<String> entries = new ArrayList<>();
        for (String entry : getText().toString().split("[,;]")) {
            if (!TextUtils.isEmpty(entry.trim())) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    /** Adds picked recipients after those there. */
    public void addRecipients(List<ContactData> recipients) {
        StringBuilder text = new StringBuilder();
        for (String entry : entries()) {
            text.append(entry).append(SEPARATOR);
        }
        // A list name is appended without a duplicate check. A number is skipped if the text as it
        // was before this call holds it, because the field is rewritten only after the loop.
        for (ContactData recipient : recipients) {
            if (recipient.getContactType() == ContactData.GLOBAL_GROUP_CONTACT) {
                mGlobalGroups.put(recipient.getName(), Long.toString(recipient.getGroupId()));
                text.append(recipient.getName()).append(SEPARATOR);
            } else if (!entries().contains(recipient.getNumber())) {
                text.append(recipient.getNumber()).append(SEPARATOR);
            }
        }
        setText(text);
        setSelection(length());
    }

    /** Ends what is being typed as a recipient of its own. */
    public void handleReplaceTextToTiles() {
        // Rebuilding the text turns a half-typed "111, 22" into "111, 22, ", so 22 becomes an
        // entry of its own.
        StringBuilder text = new StringBuilder();
        for (String entry : entries()) {
            text.append(entry).append(SEPARATOR);
        }
        setText(text);
        setSelection(length());
    }

    /** The numbers (or e-mail addresses) among the recipients. */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (String entry : entries()) {
            // Any entry whose text is a known list name counts as a list, not a number.
            if (!mGlobalGroups.containsKey(entry)) {
                numbers.add(entry);
            }
        }
        return numbers;
    }

    /** The ids of the distribution lists among the recipients. */
    public List<String> getGlobalGroupsIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (String entry : entries()) {
            if (mGlobalGroups.containsKey(entry)) {
                ids.add(mGlobalGroups.get(entry));
            }
        }
        return ids;
    }

    /**
     * The recipients' contacts; with onlyAuthorized, when this user sends app-to-app only, just
     * those who use the app.
     */
    public List<Contact> getAuthorizedContacts(boolean onlyAuthorized) {
        boolean ipOnly = CommonUtils.getInstance(getContext()).onlyIpMessaing();
        List<Contact> contacts = new ArrayList<>();
        for (String number : getNumbers()) {
            Contact contact = Contact.get(number, true);
            // A contact is dropped only when onlyAuthorized and the IP-only setting both hold and
            // isTmContact says no.
            if (!onlyAuthorized || !ipOnly || CommonUtils.isTmContact(getContext(), contact)) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /** AUTHORIZED when every number is of someone who uses the app. */
    public CommonUtils.ContactStatus getContactStatus() {
        // With no numbers the loop never runs and AUTHORIZED is returned; distribution lists are
        // not checked.
        for (String number : getNumbers()) {
            if (!CommonUtils.isTmContact(getContext(), Contact.get(number, true))) {
                return CommonUtils.ContactStatus.NOT_AUTHORIZED_IP;
            }
        }
        return CommonUtils.ContactStatus.AUTHORIZED;
    }

    /** The recipients as the contact screens hand them on. */
    public ArrayList<ContactData> getRecipientsAsContactsData() {
        ArrayList<ContactData> data = new ArrayList<>();
        for (Contact contact : getAuthorizedContacts(false)) {
            data.add(new ContactData(contact.getName(), contact.getNumber(), contact.getRecipientId(), ContactData.DEVICE_SYNCED_CONTACT));
        }
        // Lists follow the contacts in the order they were first added. The id string came from
        // Long.toString, so parsing gives the same value back, used as both recipient and group
        // id.
        for (Map.Entry<String, String> list : mGlobalGroups.entrySet()) {
            if (entries().contains(list.getKey())) {
                long id = Long.parseLong(list.getValue());
                data.add(new ContactData(list.getKey(), "", id, id, ContactData.GLOBAL_GROUP_CONTACT));
            }
        }
        return data;
    }
}
