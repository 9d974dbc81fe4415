/*
 * Runs the plain claim after switching the app mode. It is queued and run like any other server
 * command.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;

/**
 * The server claims the user for this device in the secure (enhanced) mode: the mode is set and
 * the registration is done again.
 */
public class ClaimSecureUserCommand extends ClaimUserCommand {

    public ClaimSecureUserCommand(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        // The mode is set before the parent queues the registration, so the mode is already in
        // place when that operation runs.
        ServerSettings.getInstance(mContext).setAppMode(mContext, ServerSettings.appMode.ENHANCED);
        super.execute();
    }
}
