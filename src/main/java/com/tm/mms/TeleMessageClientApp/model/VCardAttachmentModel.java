/*
 * Reads the whole attachment as UTF-8 lines. It first joins folded continuation lines onto the
 * line before them, then turns each FN, TEL, EMAIL and PHOTO line into one entry, in file order.
 * Any other property is ignored. Read failures become MmsException, and the entries are ready once
 * the constructor returns.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A vCard attachment, read into its entries: the name (FN), the phones (TEL), the e-mails (EMAIL)
 * and the photo (PHOTO, Base64). Folded lines are joined first.
 */
public class VCardAttachmentModel {
    /**
     * Filled only in the constructor, so the list getContactInfo returns is complete from the
     * start.
     */
    private final List<VCardContact> mContacts = new ArrayList<>();

    public VCardAttachmentModel(Context context, Uri uri) throws MmsException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                // Thrown inside the try and rethrown unchanged by the first catch, so this message
                // is not wrapped as a read error.
                throw new MmsException("No vCard at " + uri);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // A line starting with a space or tab continues the previous one, minus that one
                // character: "PHOTO:abc" then " def" gives "PHOTO:abcdef". A leading-space line
                // with nothing before it is kept as its own line.
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
        } catch (MmsException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing provider or an I/O error, is reported with the
            // cause attached.
            throw new MmsException("Can't read vCard " + uri, e);
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Lines without a colon, such as blank lines, have no value and are skipped.
            if (colon < 0) {
                continue;
            }
            // Everything before the first colon is the name and its parameters:
            // "TEL;TYPE=CELL:123" gives ["TEL","TYPE=CELL"], name TEL and value "123". Later
            // colons stay in the value.
            String[] params = line.substring(0, colon).split(";");
            // The name is compared upper-cased, so "tel" and "Tel" match TEL too.
            String name = params[0].toUpperCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            // Computed for every line, though only the four kept kinds use it.
            String type = typeOf(params);
            if (name.equals("FN")) {
                mContacts.add(new VCardContact(context.getString(R.string.vcard_name), value, type, false));
            } else if (name.equals("TEL")) {
                mContacts.add(new VCardContact(context.getString(R.string.vcard_phone), value, type, false));
            } else if (name.equals("EMAIL")) {
                mContacts.add(new VCardContact(context.getString(R.string.vcard_email), value, type, false));
            } else if (name.equals("PHOTO")) {
                // The key here is the literal PHOTO rather than a label; isImage marks the value
                // as Base64 picture text.
                mContacts.add(new VCardContact("PHOTO", value, type, true));
            }
        }
    }

    /** The TYPE parameter as a word ("CELL" shows as "Mobile"). */
    private static String typeOf(String[] params) {
        // Index 0 is the property name, so the search starts at the first parameter, and the first
        // recognized one wins.
        for (int i = 1; i < params.length; i++) {
            String param = params[i].toUpperCase(Locale.US);
            // Both "TYPE=CELL" and a bare "CELL" are accepted. A list such as "TYPE=WORK,VOICE"
            // matches none of the words below and ends as Other.
            String type = param.startsWith("TYPE=") ? param.substring(5) : param;
            if (type.equals("CELL")) {
                return "Mobile";
            } else if (type.equals("HOME") || type.equals("WORK")) {
                // Capitalizes the word: "HOME" becomes 'H' + "ome" = "Home", and "WORK" becomes
                // "Work".
                return type.charAt(0) + type.substring(1).toLowerCase(Locale.US);
            }
        }
        // Returned when no parameter names one of the known types, including lines with no
        // parameters at all.
        return "Other";
    }

    public List<VCardContact> getContactInfo() {
        return mContacts;
    }
}
