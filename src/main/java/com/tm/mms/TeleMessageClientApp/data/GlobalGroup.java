package com.tm.mms.TeleMessageClientApp.data;

import java.util.List;

/**
 * A distribution list of the company directory: its id, its name and its members' server ids.
 */
public class GlobalGroup {
    private final long _participantId;
    private final String _participantName;
    private final List<Long> _globalGroupsIds;

    public GlobalGroup(long participantId, String participantName, List<Long> globalGroupsIds) {
        _participantId = participantId;
        _participantName = participantName;
        _globalGroupsIds = globalGroupsIds;
    }

    public long getParticipantId() {
        return _participantId;
    }

    public String getParticipantName() {
        return _participantName;
    }

    public List<Long> getGlobalGroupsIds() {
        return _globalGroupsIds;
    }
}
