package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches every group the user belongs to ("groups": id, name, picture id, owner, members, time)
 * and stores them as the group table and threads.
 */
public class TMGetAllGroupsRequest extends TMRequest {

    public TMGetAllGroupsRequest(Context context, ITMRequest listener, ITMNetorkManager manager) {
        super(context, listener, manager);
    }

    @Override
    protected void preRun() throws Exception {
        _postString = new JsonIPRequestBuilder(_context).getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        JSONArray groups = getJasonObject().getJSONArray("groups");
        ArrayList<NewGroupObj> list = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            list.add(group(groups.getJSONObject(i)));
        }
        GroupOperationUtils.updateGroupDb(_context, list);
    }

    /** A group as the server describes it. */
    static NewGroupObj group(JSONObject json) throws Exception {
        ArrayList<GroupMember> members = new ArrayList<>();
        JSONArray numbers = json.getJSONArray("members");
        for (int j = 0; j < numbers.length(); j++) {
            members.add(new GroupMember(numbers.getString(j)));
        }
        NewGroupObj group = new NewGroupObj(json.getLong("groupId"), json.getString("name"), null, members,
                new GroupMember(json.getString("owner")), json.getLong("time"));
        group.setImageId(json.optLong("imageId"));
        return group;
    }
}
