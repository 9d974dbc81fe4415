package com.tm.mms.TeleMessageClientApp.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContactDetailsTest extends AppTest {

    @Test
    public void aCompanyContactsDetailsKeepTheLockOfItsChat() {
        ContentValues bob = new ContentValues();
        bob.put("display_name", "Bob Brown");
        bob.put("mobile", "+15550102");
        bob.put("contact_type", 1);
        bob.put("contact_has_application", 1);
        bob.put("local_raw_id", 2L);
        SqliteWrapper.insert(app, app.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, bob);
        Intent open = new Intent(app, ContactDetailsActivity.class)
                .putExtra("num", "+15550102").putExtra("isDbContact", false).putExtra("serverContactId", 2L);

        ActivityController<ContactDetailsActivity> first = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup();
        ContactDetailsActivity details = first.get();
        assertEquals("Bob Brown", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
        ListView numbers = details.findViewById(R.id.phone_list);
        assertTrue(numbers.getAdapter().getCount() > 1);
        Switch lock = details.findViewById(R.id.lock_chat_toggle_button);
        assertFalse(lock.isChecked());
        lock.setChecked(true);
        first.pause().stop().destroy();

        ContactDetailsActivity again = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.lock_chat_toggle_button)).isChecked());
    }
}
