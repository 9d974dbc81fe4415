/*
 * Presents a distribution list as an IParticipant that has an id and a name but no number, avatar
 * or person id. getByIds builds the lists from a join of distribution data with members, one query
 * per id. isListContainsGlobalGroupId uses the type string to tell a distribution list apart from
 * a contact with the same id.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A distribution list of the company directory: its id, its name and its members' server ids.
 */
public class GlobalGroup implements IParticipant {
    /**
     * Returned by getParticipantType and compared in isListContainsGlobalGroupId.
     */
    public static final String TYPE = "GlobalGroup";
    private final long _participantId;
    private final String _participantName;
    /**
     * getByIds fills this with the server_contact_id of each member row.
     */
    private final List<Long> _globalGroupsIds;

    public GlobalGroup(long participantId, String participantName, List<Long> globalGroupsIds) {
        _participantId = participantId;
        _participantName = participantName;
        _globalGroupsIds = globalGroupsIds;
    }

    public GlobalGroup(long participantId, String participantName) {
        // Starts with an empty, mutable member list.
        this(participantId, participantName, new ArrayList<Long>());
    }

    /** The distribution lists with these ids, with their members. */
    public static ArrayList<GlobalGroup> getByIds(Context context, List<String> ids) {
        ArrayList<GlobalGroup> groups = new ArrayList<>();
        for (String id : ids) {
            // One query per id. The joined rows repeat the list's name, so a list with no members
            // still yields a GlobalGroup.
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                    TMAppContentProvider.TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI,
                    new String[]{"distribution_name", "server_contact_id"}, "distribution_data._id = ?", new String[]{id}, null);
            if (c == null) {
                // A failed query skips that id without error, so the result can be shorter than
                // ids.
                continue;
            }
            if (c.moveToFirst()) {
                List<Long> members = new ArrayList<>();
                do {
                    // Null member ids are skipped; a join row without a member adds nothing to the
                    // list.
                    if (!c.isNull(1)) {
                        members.add(c.getLong(1));
                    }
                } while (c.moveToNext());
                // Returns to the first row to read the name, which every joined row repeats.
                c.moveToFirst();
                // Each id must be numeric text, because parseLong throws on anything else.
                groups.add(new GlobalGroup(Long.parseLong(id), c.getString(0), members));
            }
            c.close();
        }
        return groups;
    }

    public static boolean isListContainsGlobalGroupId(ArrayList<IParticipant> list, GlobalGroup group) {
        for (IParticipant participant : list) {
            // Both the type and the id must match; a contact with the same id does not count.
            if (TYPE.equals(participant.getParticipantType()) && participant.getParticipantId() == group.getParticipantId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getParticipantId() {
        return _participantId;
    }

    @Override
    public String getParticipantName() {
        return _participantName;
    }

    @Override
    public String getParticipantNumber() {
        return "";
    }

    @Override
    public String getParticipantType() {
        return TYPE;
    }

    @Override
    public boolean existsInDatabase() {
        return false;
    }

    @Override
    public Drawable getAvatar(Drawable defaultValue) {
        return defaultValue;
    }

    @Override
    public long getParticipantPersonId() {
        return 0;
    }

    public List<Long> getGlobalGroupsIds() {
        return _globalGroupsIds;
    }
}
