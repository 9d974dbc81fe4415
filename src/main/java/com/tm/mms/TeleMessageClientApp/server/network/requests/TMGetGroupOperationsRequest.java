package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches what happened in the user's groups since the last time ("operations": type, groupId,
 * time, by, and members, name or imageId as the type has them) and applies each as
 * GroupOperationUtils does. The result is true when nothing more is waiting.
 */
public class TMGetGroupOperationsRequest extends TMRequest {

    public TMGetGroupOperationsRequest(Context context, ITMRequest listener, ITMNetorkManager manager) {
        super(context, listener, manager);
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(PrefManager.getLongPref(_context, R.string.get_group_op_last_date, 0));
        _postString = builder.getRequest().toString();
    }

    private static ArrayList<Contact> contacts(JSONArray numbers) throws Exception {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            contacts.add(Contact.get(numbers.getString(i), true));
        }
        return contacts;
    }

    @Override
    protected void postRun() throws Exception {
        JSONObject answer = getJasonObject();
        JSONArray operations = answer.getJSONArray("operations");
        for (int i = 0; i < operations.length(); i++) {
            JSONObject op = operations.getJSONObject(i);
            long groupId = op.getLong("groupId");
            long time = op.getLong("time");
            String by = op.getString("by");
            switch (op.getInt("type")) {
                case GroupOperationUtils.ADD_MEMBER:
                    GroupOperationUtils.addContacts(_context, contacts(op.getJSONArray("members")), groupId, time, true, Contact.get(by, true));
                    break;
                case GroupOperationUtils.REMOVE_MEMBER:
                    GroupOperationUtils.removeContacts(_context, contacts(op.getJSONArray("members")), groupId, time, true, Contact.get(by, true));
                    break;
                case GroupOperationUtils.EXIT_AND_DEL:
                    ArrayList<Contact> left = new ArrayList<>();
                    left.add(Contact.get(by, true));
                    GroupOperationUtils.removeContacts(_context, left, groupId, time, true, null);
                    break;
                case GroupOperationUtils.SET_NAME:
                    GroupOperationUtils.updateGroupName(_context, groupId, op.getString("name"), time, Contact.get(by, true).getName(), true);
                    break;
                case GroupOperationUtils.SET_AVATAR:
                    GroupOperationUtils.updateAvatarManager(_context, groupId, time, op.getLong("imageId"), new GroupMember(by), true);
                    break;
                case GroupOperationUtils.CREATE_GROUP:
                    ArrayList<NewGroupObj> created = new ArrayList<>();
                    created.add(TMGetAllGroupsRequest.group(op));
                    GroupOperationUtils.updateGroupDb(_context, created);
                    break;
                default:
                    break;
            }
        }
        PrefManager.setLongPref(_context, R.string.get_group_op_last_date, answer.getLong("timeStamp"));
        _messageData = operations.length() == 0;
    }
}
