/*
 * Builds its rows once in onCreate. load reads the contacts table and, in broadcast state, the
 * distribution lists into two parallel lists, and the labels shown come from the first. Browse
 * state answers a tap by opening ContactDetailsActivity. The pick states use a multiple-choice
 * list whose checked positions are read when accept is chosen and returned through setResult.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The company's contacts (and, for a broadcast list, its distribution lists) to browse or to pick
 * from. Extra "state": STATE_BROWSE opens a contact's details on a tap; 3 (a group) and 4 (a
 * broadcast list) let several be checked and hand them back as "selected_contacts", leaving out
 * "numbersToExclude" and "globalGroupsToExclude".
 */
public class AddContactsActivity extends ActivityBase {
    public static final int STATE_BROWSE = 1;
    /**
     * The only state in which distribution lists are offered; state 3 and browse show contacts
     * only.
     */
    private static final int STATE_BROADCAST = 4;

    private final List<ContactData> mContacts = new ArrayList<>();
    /** The server id of each of mContacts (0 for a distribution list). */
    private final List<Long> mServerIds = new ArrayList<>();
    private ListView mList;
    private int mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_picker);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // mState is set before load, which reads it to decide on distribution lists.
        mState = getIntent().getIntExtra("state", STATE_BROWSE);
        getSupportActionBar().setTitle(mState == STATE_BROWSE ? R.string.my_contacts : R.string.add_contact);

        String[] numbers = getIntent().getStringArrayExtra("numbersToExclude");
        String[] lists = getIntent().getStringArrayExtra("globalGroupsToExclude");
        // Missing exclusion extras become empty lists, so load needs no null checks.
        load(numbers == null ? new ArrayList<String>() : Arrays.asList(numbers),
                lists == null ? new ArrayList<String>() : Arrays.asList(lists));

        List<String> labels = new ArrayList<>();
        for (ContactData contact : mContacts) {
            // A distribution list has an empty number, so its row shows the name alone; a contact
            // shows its name, a line break and its number.
            labels.add(contact.getNumber().isEmpty() ? contact.getName() : contact.getName() + "\n" + contact.getNumber());
        }
        mList = (ListView) findViewById(R.id.contacts_list);
        mList.setEmptyView(findViewById(R.id.contacts_empty));
        if (mState == STATE_BROWSE) {
            mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ContactData contact = mContacts.get(position);
                    startActivity(new Intent(AddContactsActivity.this, ContactDetailsActivity.class)
                            .putExtra("num", contact.getNumber())
                            .putExtra("isDbContact", false)
                            .putExtra("serverContactId", mServerIds.get(position)));
                }
            });
        } else {
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        }
    }

    /** The company's contacts by name, then (for a broadcast list) its distribution lists, less the excluded. */
    private void load(List<String> excludedNumbers, List<String> excludedLists) {
        Cursor c = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                new String[]{"display_name", "mobile", "contact_has_application", "local_raw_id"},
                "contact_type = 1 AND mobile IS NOT NULL AND mobile != ''", null, "display_name COLLATE NOCASE");
        if (c != null) {
            while (c.moveToNext()) {
                // Exclusion compares the number strings exactly, so the same number written
                // another way is still listed.
                if (!excludedNumbers.contains(c.getString(1))) {
                    mContacts.add(new ContactData(c.getString(0), c.getString(1), 0,
                            c.getInt(2) == 1 ? ContactData.SERVER_TM_CONTACT : ContactData.SERVER_CONTACT));
                    // local_raw_id is kept as its absolute value, so -57 is stored as 57.
                    mServerIds.add(Math.abs(c.getLong(3)));
                }
            }
            c.close();
        }
        if (mState != STATE_BROADCAST) {
            return;
        }
        c = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI,
                new String[]{"_id", "distribution_name"}, null, null, "distribution_name COLLATE NOCASE");
        if (c != null) {
            while (c.moveToNext()) {
                // A list is excluded by its _id read as a string, and that id becomes both the
                // recipient and the group id of the entry.
                if (!excludedLists.contains(c.getString(0))) {
                    mContacts.add(new ContactData(c.getString(1), "", c.getLong(0), c.getLong(0), ContactData.GLOBAL_GROUP_CONTACT));
                    mServerIds.add(0L);
                }
            }
            c.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The accept item exists only in the pick states, so its branch in onOptionsItemSelected
        // never runs while browsing.
        if (mState != STATE_BROWSE) {
            getMenuInflater().inflate(R.menu.new_list_menu, menu);
            menu.findItem(R.id.contactlist_accept).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contactlist_accept) {
            ArrayList<ContactData> selected = new ArrayList<>();
            SparseBooleanArray checked = mList.getCheckedItemPositions();
            // get returns false for a position never checked, and the loop keeps the selection in
            // list order.
            for (int i = 0; i < mContacts.size(); i++) {
                if (checked.get(i)) {
                    selected.add(mContacts.get(i));
                }
            }
            // ContactData is Serializable, which lets the whole selection travel as one extra.
            setResult(RESULT_OK, new Intent().putExtra(InfoListActivity.SELECTED_CONTACTS_COMPONENT, selected));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
