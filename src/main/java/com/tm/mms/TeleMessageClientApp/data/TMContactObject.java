/*
 * Immutable contact record. The constructor replaces null texts with "" and a null server id with
 * -1, and the local ids start at -1.
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * One contact of the company directory or of the device. Its texts are never null, so that they can
 * be bound into statements.
 */
public class TMContactObject {
    private final String _firstName;
    private final String _lastName;
    private final String _email;
    private final String _mobile;
    private final long _serverContactId;
    private final boolean _hasIpCapability;
    /**
     * -1 marks that no local row is known; the constructor leaves both at that value.
     */
    private long _localContactDataId = -1;
    private long _localContactRawId = -1;

    public TMContactObject(String firstName, String lastName, String email, String mobile, Long serverContactId, boolean hasIpCapability) {
        _firstName = firstName == null ? "" : firstName;
        _lastName = lastName == null ? "" : lastName;
        _email = email == null ? "" : email;
        _mobile = mobile == null ? "" : mobile;
        // Taking a Long lets callers pass null, because assigning a null Long straight into the
        // long field would throw.
        _serverContactId = serverContactId == null ? -1 : serverContactId;
        _hasIpCapability = hasIpCapability;
    }

    public String get_firstName() {
        return _firstName;
    }

    public String get_lastName() {
        return _lastName;
    }

    public String get_email() {
        return _email;
    }

    public String get_mobile() {
        return _mobile;
    }

    public long getserverContactId() {
        return _serverContactId;
    }

    public boolean hasIpCapability() {
        return _hasIpCapability;
    }

    public long getLocalContactDataId() {
        return _localContactDataId;
    }

    public long getLocalContactRawId() {
        return _localContactRawId;
    }
}
