/*
 * Shows who is in one distribution list. onCreate reads the list by its "id" extra, looks up each
 * of the list's server ids among the company contacts, and turns each match into a "name\nnumber"
 * row of a plain list. The toolbar title is the "name" extra. All of this runs once, on the main
 * thread, before the list is shown.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The members of a distribution list (extras "id" and "name"), as the company's contacts name them.
 */
public class DistributionInfoList extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_picker);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));

        List<String> members = new ArrayList<>();
        // getByIds takes ids as strings, so the long extra is converted. With no "id" extra, the
        // lookup is for "0". Only the first group returned is used, even if there are more.
        List<GlobalGroup> lists = GlobalGroup.getByIds(this, Collections.singletonList(Long.toString(getIntent().getLongExtra("id", 0))));
        if (!lists.isEmpty()) {
            for (long serverId : lists.get(0).getGlobalGroupsIds()) {
                // This runs one query per member. Company rows have contact_type 1. abs() lets a
                // row whose local_raw_id is stored negative still match the positive server id. A
                // member with no matching row adds nothing, so the list can be shorter than the
                // group.
                Cursor c = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
                        new String[]{"display_name", "mobile"}, "contact_type = 1 AND abs(local_raw_id) = ?",
                        new String[]{Long.toString(serverId)}, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Only the first matching row counts. Column 0 is display_name and column
                        // 1 is mobile, so each row reads as the name above the number.
                        members.add(c.getString(0) + "\n" + c.getString(1));
                    }
                    c.close();
                }
            }
        }
        ListView list = (ListView) findViewById(R.id.contacts_list);
        // The empty view shows in place of the list when no member matched, or when the group was
        // not found.
        list.setEmptyView(findViewById(R.id.contacts_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, members));
    }
}
