/*
 * Starts one group-image request per group and, as each answer arrives on the main thread, puts
 * the returned bytes on that group and passes it to GroupOperationUtils.setAvatar. The same
 * instance listens to every request, so each answer's group is taken back from its request.
 * Answers may come in any order, and a failed request is only logged.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupImageRequest;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;

import java.util.List;

/**
 * Fetches the new pictures of groups from the server and stores each as its group's avatar, with
 * the "changed the icon" label when asked.
 */
public class GroupAvatarManager implements ITMRequest {
    private static final String TAG = "GroupAvatarManager";
    private final Context mContext;
    private final List<NewGroupObj> mGroups;
    private final boolean mNeedLabel;

    /** newGroups: whether the groups were just made (kept for the caller's sake; the fetch is the same). */
    public GroupAvatarManager(Context context, List<NewGroupObj> groups, boolean newGroups, boolean needLabel) {
        mContext = context;
        mGroups = groups;
        mNeedLabel = needLabel;
    }

    /**
     * All requests are started at once, without waiting for earlier ones to finish.
     */
    public void executeGroupAvatarRequest() {
        for (NewGroupObj group : mGroups) {
            TMNetworkManager.getInstance().getGroupImageRequest(mContext, this, group);
        }
    }

    @Override
    public void onSuccess(TMRequest request, Object result) {
        NewGroupObj group = ((TMGetGroupImageRequest) request).getGroup();
        // The cast relies on this request's result being the image bytes.
        group.setImage((byte[]) result);
        GroupOperationUtils.setAvatar(mContext, group, mNeedLabel);
    }

    @Override
    public void onFailure(TMRequest request, Object error) {
        Log.e(TAG, "group picture not fetched: " + error);
    }
}
