/*
 * Adapts a contact's numbers and e-mail addresses to rows of phone_list_item, each with the label
 * of the same position from a parallel list of kind names. A number of a company contact is
 * blanked when the server's mobile flag hides numbers. Every row that is not an e-mail address
 * opens the conversation with that number through CommonUtils.startMessaging.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

/**
 * A contact's numbers and e-mail addresses, each under its kind; a tap on a number opens its
 * conversation. Numbers of a company contact show only when the server lets the user see them.
 */
public class PhoneListAdapter extends ArrayAdapter<String> {
    /**
     * Kept parallel to the numbers by position. When this list is shorter, the extra rows get an
     * empty label rather than an exception.
     */
    private final ArrayList<String> mTypeNames;
    private final Contact.ContactType mContactType;

    public PhoneListAdapter(Context context, ArrayList<String> numbers, ArrayList<String> typeNames, Contact.ContactType contactType) {
        super(context, R.layout.phone_list_item, numbers);
        mTypeNames = typeNames;
        mContactType = contactType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every field and the click listener below are set
        // again on each call.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.phone_list_item, parent, false);
        final String number = getItem(position);
        // Only SERVER_MOBILE_CONTACT numbers can be hidden, and e-mail addresses never are. For
        // example, a company contact's "+15550100" shows as "" when getMobileFlag is false. The
        // label still shows and the tap still works.
        boolean hidden = mContactType == Contact.ContactType.SERVER_MOBILE_CONTACT && !CommonUtils.isValidEmail(number)
                && !CommonUtils.getMobileFlag(getContext());
        ((TextView) view.findViewById(R.id.phone_type)).setText(position < mTypeNames.size() ? mTypeNames.get(position) : "");
        ((TextView) view.findViewById(R.id.phone_number)).setText(hidden ? "" : number);
        // Setting null matters: without it, a recycled row that had held a number would keep that
        // number's listener on an e-mail row.
        view.setOnClickListener(CommonUtils.isValidEmail(number) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startMessaging needs an Activity. An adapter built on another kind of context
                // does nothing on a tap.
                if (getContext() instanceof android.app.Activity) {
                    CommonUtils.startMessaging((android.app.Activity) getContext(), number);
                }
            }
        });
        return view;
    }
}
