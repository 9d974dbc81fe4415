/*
 * Drives the new-group screen on top of MultipleActivtyBase. The go flag, recomputed by
 * updateOkButtonState, decides through onPrepareOptionsMenu whether the accept item shows.
 * Accepting runs createGroup, which sends the name and members and is its own ITMRequest callback.
 * onSuccess opens the group's conversation and finishes, while onFailure shows a toast and makes
 * accept available again. addContacts opens the picker in state 3 with the numbers already chosen
 * left out.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultipleActivtyBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A new group: its name and its members go to the server, which makes it; the group's
 * conversation opens then.
 */
public class CreateNewList extends MultipleActivtyBase implements CreateListInterface, ITMRequest {
    /**
     * Starts false, so the accept item stays hidden until both a name and a recipient are entered.
     */
    private boolean go = false;

    @Override
    protected boolean showDistributionList() {
        return false;
    }

    @Override
    protected void initIcon(Bundle savedInstanceState) {
        ImageView icon = (ImageView) findViewById(R.id.groupIcon);
        icon.setImageResource(R.drawable.ic_chat_group);
        icon.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.contactlist_accept).setVisible(go);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contactlist_accept) {
            createGroup();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so none goes on to the base class.
        return true;
    }

    /** Asks the server for the group: "subject" and "groupMembers" ("n1;n2;..."). */
    private void createGroup() {
        // Hiding accept before the request keeps a second tap from sending another while this one
        // is out; onFailure brings it back.
        go = false;
        invalidateOptionsMenu();
        // Makes a half-typed last entry count as a member.
        mRecipientsEditor.handleReplaceTextToTiles();
        StringBuilder members = new StringBuilder();
        for (Contact contact : mRecipientsEditor.getAuthorizedContacts(true)) {
            // The user's own number is left out, and members are joined with a trailing ';', so
            // 111 and 222 give "111;222;".
            if (!CommonUtils.isEqualToMyNum(contact.getNumber())) {
                members.append(contact.getNumber()).append(';');
            }
        }
        Map<String, Object> details = new HashMap<>();
        details.put("subject", listName.getText().toString().trim());
        details.put("groupMembers", members.toString());
        TMNetworkManager.getInstance().createGroupRequest(this, this, details);
    }

    @Override
    public void onSuccess(TMRequest request, Object result) {
        List<NewGroupObj> groups = CommonUtils.uncheckedCast(result);
        // An empty result takes the failure path, as there is no group id to open.
        if (groups.isEmpty()) {
            onFailure(request, result);
            return;
        }
        long threadId = GroupOperationUtils.getThreadIdByGroupId(this, groups.get(0).getGroupId());
        startActivity(ComposeMessageActivity.createIntent(this, Conversation.get(this, threadId, true), 206, null));
        finish();
    }

    @Override
    public void onFailure(TMRequest request, Object error) {
        CommonUtils.makeToast(this, null, R.string.group_not_created);
        // go was cleared in createGroup, so this recomputation finds a change and shows accept
        // again while the name and numbers are still there.
        updateOkButtonState();
    }

    @Override
    public void updateOkButtonState() {
        boolean before = go;
        // Only numbers count; distribution lists never make accept available.
        go = !TextUtils.isEmpty(listName.getText().toString().trim()) && !mRecipientsEditor.getNumbers().isEmpty();
        if (before != go) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void addContacts(View view) {
        List<String> numbersToExclude = new ArrayList<>();
        // The user's own number and those already entered are excluded, so the picker does not
        // offer them again.
        numbersToExclude.add(CommonUtils.getMyNum());
        numbersToExclude.addAll(mRecipientsEditor.getNumbers());
        Intent intent = new Intent(this, AddContactsActivity.class);
        // State 3 leaves distribution lists out of the picker, in keeping with getState.
        intent.putExtra("state", 3);
        intent.putExtra("numbersToExclude", numbersToExclude.toArray(new String[0]));
        startActivityForResult(intent, 18);
    }

    @Override
    public String getStringTitle() {
        return getString(R.string.create_group);
    }

    @Override
    public String getHintString() {
        return getString(R.string.group_hint);
    }

    @Override
    public int getState() {
        return 3;
    }

    @Override
    public boolean isNeedDiscovery() {
        return false;
    }

    @Override
    public boolean isNeedOnlyIpQuery() {
        return true;
    }
}
