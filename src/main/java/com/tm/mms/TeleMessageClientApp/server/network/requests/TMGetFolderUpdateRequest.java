package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches what became of the user's messages on the server's side since the last time
 * ("messages": a server id and READ or DELETE) and does the same to them here. The result is true
 * when nothing more is waiting.
 */
public class TMGetFolderUpdateRequest extends TMRequest {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");

    public TMGetFolderUpdateRequest(Context context, ITMRequest listener, ITMNetorkManager manager) {
        super(context, listener, manager);
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(PrefManager.getLongPref(_context, R.string.get_message_folder_last_date, 0));
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        JSONObject answer = getJasonObject();
        JSONArray messages = answer.getJSONArray("messages");
        ContentValues read = new ContentValues(1);
        read.put("read", 1);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String[] id = {Long.toString(message.getLong("id"))};
            for (Uri store : new Uri[]{SMS, MMS}) {
                Uri uri = CommonUtils.appendIPParameter(store);
                if ("DELETE".equals(message.getString("op"))) {
                    SqliteWrapper.delete(_context, _context.getContentResolver(), uri, "server_msg_id = ?", id);
                } else {
                    SqliteWrapper.update(_context, _context.getContentResolver(), uri, read, "server_msg_id = ?", id);
                }
            }
        }
        PrefManager.setLongPref(_context, R.string.get_message_folder_last_date, answer.getLong("timeStamp"));
        if (messages.length() > 0) {
            CommonUtils.sendObserverEvent(_context);
        }
        _messageData = messages.length() == 0;
    }
}
