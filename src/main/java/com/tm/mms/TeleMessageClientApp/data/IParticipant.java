/*
 * Gives contacts and distribution lists a common view, so one participant list can hold both and
 * tell them apart by type.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.graphics.drawable.Drawable;

/**
 * A recipient of a group or broadcast: a contact, or a distribution list ("GlobalGroup").
 */
public interface IParticipant {
    String getParticipantName();

    /** Never null ("" for a distribution list). */
    String getParticipantNumber();

    /**
     * Ids of the two types can overlap, so compare the type as well as the id.
     */
    long getParticipantId();

    /** "Contact" or "GlobalGroup". */
    String getParticipantType();

    boolean existsInDatabase();

    Drawable getAvatar(Drawable defaultValue);

    long getParticipantPersonId();
}
