/*
 * Marks the IP token as not registered and queues the registration operation. run then wakes the
 * sync runner to pick it up.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;

/**
 * The server claims the user for this device: its registration is done again.
 */
public class ClaimUserCommand extends Command {

    public ClaimUserCommand(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        // Cleared before queuing, so whatever runs ENSURE_IP finds the token unregistered.
        PrefManager.setBooleanPref(mContext, R.string.has_reg_ip_token, false);
        // Only queued here; addOperation drops it if ENSURE_IP is already waiting.
        TaskHandlerManager.getInstance(mContext).addOperation(mContext, CommunicateWithServerService.serverOperation.ENSURE_IP);
    }
}
