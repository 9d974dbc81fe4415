/*
 * The recipients of a conversation, built from address strings through Contact.get, with helpers
 * that add or remove one listener on every member.
 */
package com.tm.mms.TeleMessageClientApp.data;

import java.util.ArrayList;

/**
 * The recipients of a conversation.
 */
public class ContactList extends ArrayList<Contact> {

    public static ContactList getByNumbers(Iterable<String> numbers, boolean canBlock) {
        ContactList list = new ContactList();
        for (String number : numbers) {
            Contact contact = Contact.get(number, canBlock);
            // contains uses Contact.equals, so numbers that PhoneNumberUtils.compare finds equal
            // give one entry: the first in the input.
            if (!list.contains(contact)) {
                list.add(contact);
            }
        }
        return list;
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        // Numbers come back in list order, as each Contact stores them.
        for (int i = 0; i < size(); i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    public void addListeners(Contact.UpdateListener listener) {
        for (Contact contact : this) {
            contact.addListener(listener);
        }
    }

    public void removeListeners(Contact.UpdateListener listener) {
        for (Contact contact : this) {
            contact.removeListener(listener);
        }
    }
}
