/*
 * Immutable holder for one vCard entry, filled once by the constructor and only read afterwards.
 * Text entries carry a localized label in mKey. Photo entries carry the literal key PHOTO, and
 * mIsImage tells the view to decode mValue as a picture instead of showing it as text.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

/**
 * One entry of a vCard: its label (name, phone, e-mail, as the screen shows them), value and type
 * (such as "Mobile"); a photo entry holds the picture as Base64 text.
 */
public class VCardContact {
    private final String mKey;
    private final String mValue;
    private final String mType;
    private final boolean mIsImage;

    public VCardContact(String key, String value, String type, boolean isImage) {
        mKey = key;
        mValue = value;
        mType = type;
        mIsImage = isImage;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public String getType() {
        return mType;
    }

    public boolean isImage() {
        return mIsImage;
    }
}
