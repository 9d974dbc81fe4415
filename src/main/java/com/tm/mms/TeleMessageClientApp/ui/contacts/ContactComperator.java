/*
 * Sorts participants by name without regard to case, so "alice" comes before "Bob", and names
 * differing only in case compare equal.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import com.tm.mms.TeleMessageClientApp.data.IParticipant;

import java.util.Comparator;

/**
 * Orders participants (contacts and distribution lists) by name, ignoring case.
 */
public class ContactComperator implements Comparator<IParticipant> {
    @Override
    public int compare(IParticipant first, IParticipant second) {
        return first.getParticipantName().compareToIgnoreCase(second.getParticipantName());
    }
}
